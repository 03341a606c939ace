/*
 * Contract for payload editors: setParam receives the selected item type, getPayload builds the
 * part to send.
 */
package com.belrarix.amm.client.gui.tools.configuration;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;

public interface IConfPayloadPanel {
    public void setParam(ConfigurationItemType cmd);
    public IProtocolPart getPayload();
    
}
