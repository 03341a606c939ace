/*
 * Declares the gateway proxy contract: transport receiving, message transmitting and device
 * registration through the extended interfaces, plus address, inter-PAN delivery, close and modem
 * access.
 */
package com.belrarix.amm.gateway;

import com.belrarix.amm.IMessageTransmitter;
import com.belrarix.amm.ITransportReceiver;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.IZigBeeDeviceRegister;
import com.belrarix.zigbee.modem.IZigBeeModemProxy;

public interface IGatewayProxy extends ITransportReceiver, IMessageTransmitter, IZigBeeDeviceRegister
{

	EUI64Address getAddress();

	void interPANReceive(EUI64Address address, SmartAMMTransport msg);

	void close();

	IZigBeeModemProxy getModem();

}
