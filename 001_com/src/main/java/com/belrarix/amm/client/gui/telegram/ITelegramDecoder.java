package com.belrarix.amm.client.gui.telegram;

import com.belrarix.amm.client.telegram.ITreeViewChangeListener;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;

/**
 * A window that shows a telegram decoded and lets the user edit it.
 */
public interface ITelegramDecoder {

	public void setEditable(boolean editable);

	/**
	 * @param changeListener told of each edit of the telegram
	 */
	public void setChangeListener(ITreeViewChangeListener changeListener);

	/**
	 * @return whether the hex could be decoded
	 */
	public boolean displayTelegram(String hex);

	public void displayProtocolPart(IProtocolPart protocolPart) throws ProtocolPartException;

	public void enableGUI(boolean enable);

	public void setVisible(boolean visible);
}
