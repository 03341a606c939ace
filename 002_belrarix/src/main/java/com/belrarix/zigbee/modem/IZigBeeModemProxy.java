/*
 * Modem proxy contract that sends and receives gateway telegrams and registers devices. It also
 * exposes a trust center, takes ZDO/ZDP and InterPAN handlers, and switches indirect-cache bypass.
 */
package com.belrarix.zigbee.modem;

import com.belrarix.amm.IMessageReceiver;
import com.belrarix.amm.IMessageTransmitter;
import com.belrarix.zigbee.IZigBeeDeviceRegister;
import com.belrarix.zigbee.trustcenter.TrustCenterProxy;

public interface IZigBeeModemProxy extends IMessageReceiver, IMessageTransmitter, IZigBeeDeviceRegister{
	
	public TrustCenterProxy getTrustCenter();
	public void setZDOZDPMessageHandler(IZDOZDPMessageHandler handler);
	public void setInterPANMessageHandler(IInterPANMessageHandler handler);
	public void setBypassIndirectCache(boolean enable);
	
}
