/*
 * Starts a head-end server on port 62102, a TCP gateway port on 61502 and a gateway simulator
 * connecting to it, then drives the ServerConnectionWrapper singleton in ActiveMQ mode and checks
 * the exact sequence of listener callbacks. One Recorder turns each callback the test cares about
 * into a text line in a blocking queue, so assertions compare strings in arrival order and wait at
 * most ten seconds per event. The steps depend on their order: connect, poll the host list until
 * the gateway is Connected, add a second host, subscribe to the gateway, send a telegram, stop the
 * simulator and send again. The finally block detaches the Recorder from the shared wrapper and
 * stops every started service.
 */
package com.belrarix.amm.client.serverAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrarix.amm.client.ConnectionInfo;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.stubs.headend.HeadEndServer;
import com.belrarix.amm.stubs.headend.TcpGatewayPort;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.test.resources.EUI64GwSimAddress;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.amm.transport.address.TcpEndpointAddress;
import com.belrarix.protocol.amm.RemoteHostInfo;

/**
 * ServerConnectionWrapper in ActiveMQ mode against the head-end stand-in, with the gateway
 * simulator connected to its gateway port: host list, added host, a host going offline and the
 * status of a telegram sent to it reach the listeners.
 */
public class ServerConnectionWrapperActiveMqTest {
	private static final String GATEWAY = "0015BC001A000123";
	private static final String ADDED = "0015BC001A000456";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Turns each callback into a line, in the order they arrive */
	private static class Recorder implements IServerConnectionListener, IRemoteHostListener, IGenericTransportReceiver {
		/**
		 * Unbounded; an unexpected extra event still takes a slot and shifts every later next() by
		 * one.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		String next() throws InterruptedException {
			// Gives null after ten seconds without an event, which then fails the assertEquals
			// that follows.
			return events.poll(10, TimeUnit.SECONDS);
		}

		/** @return the head-end's status of a sent telegram, after the client's own Transmission */
		String headEndStatus() throws InterruptedException {
			String status = next();
			// Skips one leading Transmission status. Example: Transmission then Transmitted gives
			// Transmitted; a queue starting with Transmitted gives it at once.
			return "status Transmission".equals(status) ? next() : status;
		}

		private static String hosts(List<RemoteHostInfo> hosts) {
			StringBuilder text = new StringBuilder();
			for (RemoteHostInfo host : hosts) {
				text.append(" [").append(host.getRemoteHostId()).append(' ').append(host.getRemoteHostStatus()).append(' ')
						.append(host.getConnectionAddress()).append(']');
			}
			return text.toString();
		}

		/**
		 * Callbacks that add nothing keep the queue to the events the test asserts.
		 */
		public void serverConnectionInfoChanged(ConnectionInfo oldServer, ConnectionInfo newServer) { }
		public void disconnectedFromServer(ConnectionInfo info) { events.add("disconnected"); }
		public void connectedToServer(ConnectionInfo info) { events.add("connected " + info.getAddress()); }
		public void connectToServerFailed(ConnectionInfo info, ServerProxyException ex) { events.add("failed"); }
		public void serverOffline(ConnectionInfo info) { }
		public void serverOnline(ConnectionInfo info) { }
		public void receiveRemoteHostList(List<RemoteHostInfo> list) { events.add("list" + hosts(list)); }
		public void remoteHostSubscriptionUpdated(List<RemoteHostInfo> list) { events.add("subscribed" + hosts(list)); }
		public void receive(IGenericTelegramTransport transport) { }
		public void receiveStatusUpdate(IGenericTelegramTransport transport) { events.add("status " + transport.getStatusString()); }
	}

	/** A telegram to the gateway, as the Telegram Transmitter sends it */
	private static SmartAMMTransport telegram() {
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		telegram.payload(new byte[] { 0x0A, 0x0B });
		return new SmartAMMTransport(GATEWAY, telegram);
	}

	@Test(timeout = 30000)
	public void hostListAddedHostOfflineGatewayAndTelegramStatusReachTheListeners() throws Exception {
		// Settings go to a file in the temporary folder before the wrapper is first used.
		UserSettings.setSettingsFileName(null, new File(folder.getRoot(), "settings.xml").getPath(), false);
		HeadEndServer server = new HeadEndServer(62102);
		server.start();
		TcpGatewayPort gateways = new TcpGatewayPort(server, 61502);
		gateways.start();
		GatewaySimulator simulator = new GatewaySimulator(EUI64GwSimAddress.unmarshall(GATEWAY, true), InetAddress.getLoopbackAddress(), 61502);
		simulator.start();
		// The simulator must be online before going on; its local port then builds the address the
		// head-end is expected to report.
		assertTrue(simulator.online());
		String gatewayAddress = "127.0.0.1:" + simulator.getSessionLocalAddress().getPort();

		Recorder r = new Recorder();
		ServerConnectionWrapper wrapper = ServerConnectionWrapper.getInstance();
		wrapper.addConnectionListener(r);
		wrapper.addRemoteHostListener(r);
		wrapper.addTransportListener(r);
		try {
			ConnectionInfo info = new ConnectionInfo();
			info.setHost("localhost");
			info.setPort(62102);
			info.setQueue("client");
			assertTrue(wrapper.setConnectionInfo(info));
			// Host, port and queue alone make setConnectionInfo pick ActiveMQ mode here.
			assertEquals(ServerConnectionWrapper.ServerConnectionMode.ActiveMQ, wrapper.getServerConnectionMode());
			assertTrue(wrapper.connect());
			assertEquals("connected tcp://localhost:62102", r.next());

			String online = "list [" + GATEWAY + " Connected " + gatewayAddress + "]";
			// Up to 20 requests, each waiting up to ten seconds for its reply, until the list
			// shows the gateway as Connected at the simulator's address.
			String list = null;
			// the gateway is online once the head-end has its Id telegram
			for (int i = 0; i < 20 && !online.equals(list); i++) {
				assertTrue(wrapper.requestRemoteHostIdList());
				list = r.next();
			}
			assertEquals(online, list);

			// the added host's reply makes the wrapper ask for the list again
			assertTrue(wrapper.addRemoteHostSession(ADDED, new TcpEndpointAddress(InetAddress.getByName("127.0.0.2"), 61001)));
			// The new host follows the gateway in the list, Disconnected at the given address.
			assertEquals(online + " [" + ADDED + " Disconnected 127.0.0.2:61001]", r.next());

			assertTrue(wrapper.requestRemoteHostSubscribe(GATEWAY));
			// Subscribing yields two updates: first status Unknown with an empty address, then
			// Connected with the gateway's address.
			assertEquals("subscribed [" + GATEWAY + " Unknown ]", r.next());
			assertEquals("subscribed [" + GATEWAY + " Connected " + gatewayAddress + "]", r.next());
			// the head-end's answer to a sent telegram keeps its status
			assertTrue(wrapper.transmit(telegram()));
			// Transmitted is expected while the simulator is still connected.
			assertEquals("status Transmitted", r.headEndStatus());
			simulator.stop();
			// Stopping the simulator shows the subscribed gateway as Disconnected while it keeps
			// its last address.
			assertEquals("subscribed [" + GATEWAY + " Disconnected " + gatewayAddress + "]", r.next());
			assertTrue(wrapper.transmit(telegram()));
			// With the gateway gone the head-end answers DestinationNotFound.
			assertEquals("status DestinationNotFound", r.headEndStatus());
		} finally {
			// Listeners are removed first, so shutting the services down reports nothing to this
			// Recorder.
			wrapper.removeTransportListener(r);
			wrapper.removeRemoteHostListener(r);
			wrapper.removeConnectionListener(r);
			wrapper.disconnect();
			simulator.kill();
			gateways.stop();
			server.stop();
		}
	}
}
