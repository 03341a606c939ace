/*
 * Checks that AsyncServerConnector delivers connection, subscription, remote-host list, add-host
 * and host status replies to its listeners, against a HeadEndServer running in the test. A single
 * Recorder serves as all three listeners and queues one line per callback. The test therefore
 * asserts the replies one after another, in the order the calls were made.
 */
package com.belrarix.amm.client;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.belrarix.amm.stubs.headend.HeadEndServer;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;
import com.belrarix.amm.transport.address.TcpEndpointAddress;

/**
 * The remote host calls 001's ServerConnection makes through AsyncServerConnector, against
 * the head-end stand-in.
 */
public class AsyncServerConnectorTest {
	private static final String GATEWAY = "0015BC001A000123";
	private static final String ADDED = "0015BC001A000456";

	/** Turns each callback into a line, in the order they arrive */
	private static class Recorder implements IConnectionListener, ICommandReplyListener, IRemoteHostMonitorListener {
		/**
		 * Callbacks are queued as they arrive. next waits up to 10 seconds and returns null on
		 * timeout, so a missing reply fails an assertEquals rather than running into the 60-second
		 * test timeout.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		String next() throws InterruptedException {
			return events.poll(10, TimeUnit.SECONDS);
		}

		public void connected(boolean success) { events.add("connected " + success); }
		/**
		 * disconnected and online add nothing, so they never put extra lines between the expected
		 * replies.
		 */
		public void disconnected() { }
		public void online(boolean status) { }
		public void remoteHostsListReply(List<String> ids, List<Boolean> online, List<AbstractNetworkAddress<?>> addresses, String id) {
			events.add("list " + ids + " " + online + " " + addresses);
		}
		public void subscriptionReply(boolean success, String id) { events.add("subscribed " + success); }
		public void monitorRemoteHostReply(boolean success, String id) { events.add("monitoring " + success); }
		public void addRemoteHostReply(boolean success, String id) { events.add("added " + success); }
		public void onRemoteHostOnline(String remoteHostId, AbstractNetworkAddress<?> address) {
			events.add("online " + remoteHostId + " " + address);
		}
		public void onRemoteHostOffline(String remoteHostId, AbstractNetworkAddress<?> address) {
			events.add("offline " + remoteHostId + " " + address);
		}
	}

	@Test(timeout = 60000)
	public void remoteHostListAddedHostAndStatusReachTheListeners() throws Exception {
		HeadEndServer server = new HeadEndServer(0);
		server.start();
		TcpEndpointAddress gatewayAddress = new TcpEndpointAddress(InetAddress.getByName("127.0.0.1"), 61001);
		TcpEndpointAddress addedAddress = new TcpEndpointAddress(InetAddress.getByName("127.0.0.2"), 61001);
		server.register(GATEWAY, gatewayAddress, telegram -> { });

		Recorder r = new Recorder();
		AsyncServerConnector connector = new AsyncServerConnector();
		connector.connectionListener(r);
		connector.commandReplyListener(r);
		connector.setRemoteHostMonitorListener(r);
		try {
			connector.connect(server.getBrokerUri(), "client");
			assertEquals("connected true", r.next());
			connector.subscribe(GATEWAY);
			assertEquals("subscribed true", r.next());

			connector.getRemoteHostIdList();
			assertEquals("list [" + GATEWAY + "] [true] [127.0.0.1:61001]", r.next());
			connector.addRemoteHost(ADDED, addedAddress);
			assertEquals("added true", r.next());
			// An empty id is refused, so the second list holds GATEWAY online and ADDED offline,
			// in the order they were added, each with its own address.
			connector.addRemoteHost("", addedAddress);
			assertEquals("added false", r.next());
			connector.getRemoteHostIdList();
			assertEquals("list [" + GATEWAY + ", " + ADDED + "] [true, false] [127.0.0.1:61001, 127.0.0.2:61001]", r.next());

			connector.getRemoteHostStatusUpdate(GATEWAY);
			assertEquals("online " + GATEWAY + " 127.0.0.1:61001", r.next());
			// The online event answers the status request. Unregistering the gateway on the server
			// then yields an offline event with the same address, without any further call from
			// the test.
			server.unregister(GATEWAY);
			assertEquals("offline " + GATEWAY + " 127.0.0.1:61001", r.next());
		} finally {
			// Runs in finally, so a failed assertion still leaves the connection closed and the
			// server stopped.
			connector.disconnect();
			server.stop();
		}
	}
}
