/*
 * Sends protocol payloads, exposes the gateway's EUI-64 identity and closes the connection, each
 * with a boolean result where one is declared.
 */
package com.belrarix.amm.singlegateway.interfaces;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.zigbee.EUI64Address;

public interface ITelegramTransmitter {
	public boolean transmitTelegram(IProtocolPart payload);
	public EUI64Address getGatewayId();
	public boolean closeConnection();
}
