/*
 * Callback for incoming ZDO/ZDP data indications and ZDO/ZDP responses.
 */
package com.belrarix.zigbee.modem;

import com.belrarix.zigbee.modem.msg.ZDOZDPDataInMessage;
import com.belrarix.zigbee.modem.msg.ZDOZDPResponseMessage;

public interface IZDOZDPMessageHandler {
	public void receive(ZDOZDPDataInMessage msg);
	public void receive(ZDOZDPResponseMessage msg);
}
