/*
 * Starts a single-gateway server on port 65302 with its TCP gateway manager on 61302, turns on
 * gateway simulator support and connects the ServerConnectionWrapper singleton to 61302 in
 * GatewaySimulator mode. A Client on the server port plays the server side: it sends its opening
 * messages, repeating one until a reply of type 0x82 arrives, and then a Message telegram is
 * checked in both directions, wrapper to server and server to wrapper. Listener keeps each
 * callback's data in its own blocking queue, so assertions poll with a timeout. Each step relies
 * on the connection made before it, and the wrapper is shut down and the gateway stopped at the
 * end.
 */
package com.belrarix.amm.client.serverAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.belrarix.amm.client.ConnectionInfo;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Client;
import com.belrarix.amm.singlegateway.TcpGatewayMain;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.tcpconnection.TcpConnectionManager;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;
import com.belrarix.protocol.amm.resources.TransportStatus;

public class ServerConnectionWrapperSimulatorTest {

	/** Collects what the wrapper hands its listeners. */
	private static class Listener implements IGenericTransportReceiver, IRemoteHostListener {
		/**
		 * Callbacks add without filtering, so a reader has to skip entries it is not looking for.
		 */
		final BlockingQueue<List<RemoteHostInfo>> hostLists = new LinkedBlockingQueue<List<RemoteHostInfo>>();
		final BlockingQueue<GenericTelegramTransportVer01> received = new LinkedBlockingQueue<GenericTelegramTransportVer01>();
		final BlockingQueue<GenericTelegramTransportVer01> statusUpdates = new LinkedBlockingQueue<GenericTelegramTransportVer01>();

		@Override
		public void receive(IGenericTelegramTransport transport) {
			// The casts expect the wrapper to hand over GenericTelegramTransportVer01 objects;
			// anything else throws ClassCastException.
			received.add((GenericTelegramTransportVer01) transport);
		}

		@Override
		public void receiveStatusUpdate(IGenericTelegramTransport transport) {
			statusUpdates.add((GenericTelegramTransportVer01) transport);
		}

		@Override
		public void receiveRemoteHostList(List<RemoteHostInfo> remoteHostList) {
			hostLists.add(remoteHostList);
		}

		@Override
		public void remoteHostSubscriptionUpdated(List<RemoteHostInfo> remoteHostList) {
		}
	}

	@Test
	public void wrapperConnectsThroughTheGatewaySimulator() throws Exception {
		SingleGatewayServer server = new SingleGatewayServer(65302, 0);
		TcpGatewayMain tcpGateway = new TcpGatewayMain(new TcpConnectionManager(61302, server), server);
		tcpGateway.start();
		// Set before getInstance and setConnectionInfo, so the wrapper can choose simulator mode
		// for this info.
		ServerConnectionWrapper.supportGatewaySimulator(true);
		ServerConnectionWrapper wrapper = ServerConnectionWrapper.getInstance();
		Listener listener = new Listener();
		wrapper.addRemoteHostListener(listener);
		wrapper.addTransportListener(listener);
		ConnectionInfo info = new ConnectionInfo();
		info.setName("simulated gateway");
		info.setHost("localhost");
		info.setPort(61302);
		// The simulated gateway id is what the mode check below expects to select
		// GatewaySimulator.
		info.setSimulatedGatewayId(SingleGatewayTestSupport.GATEWAY_ID);
		// The client closes when the try block ends, before the finally block shuts the wrapper
		// down.
		try (Client client = new Client(65302)) {
			assertTrue(wrapper.setConnectionInfo(info));
			assertEquals(ServerConnectionWrapper.ServerConnectionMode.GatewaySimulator, wrapper.getServerConnectionMode());
			// Up to 50 tries with 100 ms pauses, about five seconds, giving the freshly started
			// gateway time to accept.
			for (int attempt = 0; attempt < 50 && !wrapper.connect(); attempt++) {
				Thread.sleep(100);
			}
			assertTrue(wrapper.isConnected());

			// the remote host list holds the simulated gateway alone
			assertTrue(wrapper.requestRemoteHostIdList());
			// Waits up to five seconds for the reply to the request above.
			List<RemoteHostInfo> hosts = listener.hostLists.poll(5, TimeUnit.SECONDS);
			assertEquals(1, hosts.size());
			assertEquals(SingleGatewayTestSupport.GATEWAY_ID, hosts.get(0).getRemoteHostId());
			assertEquals(RemoteHostStatus.Connected, hosts.get(0).getRemoteHostStatus());

			client.send(1, Tools.stringToBytes("tester\0"));
			client.send(3, new byte[0]);
			// Up to 20 rounds: each checks for a 0x82 reply without waiting, then sends a type 2
			// message and pauses 100 ms.
			for (int i = 0; i < 20 && client.next(0x82, 0) == null; i++) {
				client.send(2, new byte[0]);
				Thread.sleep(100);
			}

			// a telegram transmitted goes out through the simulator to the server
			SmartAMMTelegram up = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
			up.sourceSAP(92);
			up.destinationSAP(196);
			up.payload(Tools.hexStringToByteArray("0A0B"));
			assertTrue(wrapper.transmit(new GenericTelegramTransportVer01(SingleGatewayTestSupport.GATEWAY_ID, new SmartAMMTelegramProtocol(up))));
			GenericTelegramTransportVer01 transmitted;
			// Skips status updates of other telegram types until the Message one; a null after
			// five seconds ends the loop and the check after it fails.
			do {
				// the simulator's Id telegram was reported first
				transmitted = listener.statusUpdates.poll(5, TimeUnit.SECONDS);
			} while (transmitted != null && transmitted.getSmartAMMTelegram().getType() != SmartAMMTelegram.TelegramType.Message);
			assertEquals(TransportStatus.Transmitted, transmitted.getStatus());
			assertEquals("0A0B", transmitted.getSmartAMMTelegram().getSinglePayload().getToHexString());
			GenericTelegramTransportVer01 atServer;
			// The client waits up to 5000 ms per Received transport, skipping any that are not a
			// Message.
			do {
				// the gateway's Id telegram may come first
				atServer = client.nextTransport(TransportStatus.Received, 5000);
			} while (atServer != null && atServer.getSmartAMMTelegram().getType() != SmartAMMTelegram.TelegramType.Message);
			assertEquals("0A0B", atServer.getSmartAMMTelegram().getSinglePayload().getToHexString());

			// a telegram the server sends to the gateway reaches the wrapper's listeners as received
			client.send(new GenericTelegramTransportVer01(SingleGatewayTestSupport.GATEWAY_ID,
					new SmartAMMTelegramProtocol(SingleGatewayTestSupport.message("0C0D", false))));
			// Waits up to five seconds for the telegram the server addressed to the same gateway
			// id to arrive as received.
			GenericTelegramTransportVer01 received = listener.received.poll(5, TimeUnit.SECONDS);
			assertNotNull(received);
			assertEquals(TransportStatus.Received, received.getStatus());
			assertEquals("0C0D", received.getSmartAMMTelegram().getSinglePayload().getToHexString());
		} finally {
			// Runs even when an assertion fails, after the client has closed.
			wrapper.shutdown();
			tcpGateway.stop();
		}
	}
}
