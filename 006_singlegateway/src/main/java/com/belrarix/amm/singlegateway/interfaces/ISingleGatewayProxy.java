/*
 * Gateway proxy contract that also receives telegrams: start and stop with boolean results, plug
 * in the transmitter for outgoing telegrams, update the gateway id (EUI-64 or string) and
 * connection address, and report disconnection.
 */
package com.belrarix.amm.singlegateway.interfaces;

import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.zigbee.EUI64Address;

public interface ISingleGatewayProxy extends ITelegramReceiver {
	public boolean start();	
	public boolean stop();
	public boolean isRunning();
	public void setTelegramTransmitter(ITelegramTransmitter transmitter);
	public void updateGatewayId(EUI64Address gatewayEui);
	public void updateGatewayId(String gatewayIdentity);
	public void updateGatewayConnectionAddress(ConnectionAddressFormat addressFormat, String connectionAddress);
	public void gatewayDisconnected();
}
