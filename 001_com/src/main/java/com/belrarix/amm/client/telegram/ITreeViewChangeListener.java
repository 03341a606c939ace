package com.belrarix.amm.client.telegram;

import com.belrarix.protocol.IProtocolPart;

/**
 * Interface for user interface objects which can change the telegram tree view.
 * Implementing this makes communication with classes responsivet to changes more
 * scaleable.
 */
public interface ITreeViewChangeListener {
    /**
     * Send changes to the tree view to elements which can visualize the change.
     * @param selectedNode - The node of the Telegram Tree which has been selected
     * @param path - the path leading to the selected part of the telegram
     * @param description - the description of the selected message part
     */
    public void telegramChanged(IProtocolPart selectedNode, Object[] path, String description);
}
