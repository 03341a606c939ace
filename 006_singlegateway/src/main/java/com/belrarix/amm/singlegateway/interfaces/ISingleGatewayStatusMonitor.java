/*
 * Receives status text, reconnect start (with whether the transport id is reset) and reconnect
 * success, and telegram receive and transmit events.
 */
package com.belrarix.amm.singlegateway.interfaces;

import com.belrarix.amm.telegram.SmartAMMTelegram;

public interface ISingleGatewayStatusMonitor {
	public void statusUpdate(String message);
	public void reconnectStarted(boolean doResetTransportId);
	public void reconnectSuccess();
	public void rxTelegramEvent(SmartAMMTelegram telegram);
	public void txTelegramEvent(SmartAMMTelegram telegram);
}
