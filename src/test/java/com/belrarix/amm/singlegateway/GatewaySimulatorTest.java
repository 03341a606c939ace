/*
 * Runs a TCP gateway and a simulated gateway on loopback, then checks through a server client that
 * the host list shows the simulated gateway connected once it starts and disconnected once it
 * stops. The client announces itself, subscribes, and polls the host list until the wanted status
 * appears.
 */
package com.belrarix.amm.singlegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.List;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Client;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.tcpconnection.TcpConnectionManager;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.amm.test.resources.EUI64GwSimAddress;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;

public class GatewaySimulatorTest {

	/**
	 * The host list frame starts with its command byte, so parsing begins after it; only the first
	 * host is returned, or null for an empty list.
	 */
	private static RemoteHostInfo host(byte[] hostList) throws Exception {
		List<IProtocolPart> hosts = ProtocolPartTools.setMultipleProtocolPartFields(Tools.toHexString(hostList, 1), RemoteHostInfo.class);
		return hosts.isEmpty() ? null : (RemoteHostInfo) hosts.get(0);
	}

	@Test
	public void simulatedGatewayConnectsToTheTcpGateway() throws Exception {
		// The client dials 65101 and the simulator dials 61101; the other tests use other ports.
		SingleGatewayServer server = new SingleGatewayServer(65101, 0);
		TcpGatewayMain tcpGateway = new TcpGatewayMain(new TcpConnectionManager(61101, server), server);
		tcpGateway.start();
		GatewaySimulator simulator = new GatewaySimulator(EUI64GwSimAddress.unmarshall(SingleGatewayTestSupport.GATEWAY_ID, true),
				InetAddress.getLoopbackAddress(), 61101);
		try (Client client = new Client(65101)) {
			// start is retried up to 50 times, 100 ms apart, until the simulator reports online,
			// since the gateway may not take it at the first try.
			for (int attempt = 0; attempt < 50 && !simulator.online(); attempt++) {
				simulator.start();
				Thread.sleep(100);
			}
			assertTrue(simulator.online());
			client.send(1, Tools.stringToBytes("tester\0"));
			client.send(3, new byte[0]);
			RemoteHostInfo connected = null;
			// The status can lag the connection, so the list is requested again, up to five times
			// with up to 2 s per reply.
			for (int i = 0; i < 5 && (connected == null || connected.getRemoteHostStatus() != RemoteHostStatus.Connected); i++) {
				client.send(2, new byte[0]);
				connected = host(client.next(0x82, 2000));
			}
			assertNotNull(connected);
			assertEquals(SingleGatewayTestSupport.GATEWAY_ID, connected.getRemoteHostId());
			assertEquals(RemoteHostStatus.Connected, connected.getRemoteHostStatus());

			// After stop, the same polling must see the host turn Disconnected.
			simulator.stop();
			RemoteHostInfo disconnected = null;
			for (int i = 0; i < 5 && (disconnected == null || disconnected.getRemoteHostStatus() != RemoteHostStatus.Disconnected); i++) {
				client.send(2, new byte[0]);
				disconnected = host(client.next(0x82, 2000));
			}
			assertEquals(RemoteHostStatus.Disconnected, disconnected.getRemoteHostStatus());
		} finally {
			simulator.kill();
			tcpGateway.stop();
		}
	}
}
