package com.belrarix.amm.test;

import java.net.InetAddress;

import com.belrarix.amm.telegram.SmartAMMTelegram;

/**
 * Told what a {@link GatewaySimulator} sends, receives and how its connection to the server goes.
 */
public interface IGatewaySimulatorStatusListener {

	public void txTelegram(SmartAMMTelegram telegram, boolean success);

	public void rxTelegram(SmartAMMTelegram telegram);

	public void connectedToServer(InetAddress serverIp, int serverPort);

	public void disconnectedFromServer(InetAddress serverIp, int serverPort);
}
