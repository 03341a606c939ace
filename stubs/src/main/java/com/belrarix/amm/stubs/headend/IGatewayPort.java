/*
 * Stand-in for the gateway side of the AMM head-end server, a host outside this project that the
 * gateways connect to. Gateways (a test-side gateway, or com.belrarix.amm.test.GatewaySimulator
 * over TCP through TcpGatewayPort) plug into HeadEndServer through this interface.
 */
package com.belrarix.amm.stubs.headend;

import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;

/**
 * What the head-end offers its gateways: a gateway registers, receives the telegrams that clients
 * address to it, and hands in the telegrams it sends.
 */
public interface IGatewayPort {

	/**
	 * A gateway that receives the telegrams clients address to it.
	 */
	interface IGateway {
		void transmit(SmartAMMTelegram telegram);
	}

	/**
	 * The gateway is online under its remote host id and reached at the address (may be null).
	 */
	void register(String remoteHostId, AbstractNetworkAddress<?> address, IGateway gateway);

	/**
	 * The gateway is offline; the head-end still knows it.
	 */
	void unregister(String remoteHostId);

	/**
	 * A telegram the gateway sends, to be pushed to the clients.
	 */
	void receive(String remoteHostId, SmartAMMTelegram telegram);
}
