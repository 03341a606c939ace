/*
 * Callback that receives incoming InterPAN data messages.
 */
package com.belrarix.zigbee.modem;

import com.belrarix.zigbee.modem.interpan.InterPANDataInMessage;

public interface IInterPANMessageHandler {

	public abstract void receive(InterPANDataInMessage msg);

}
