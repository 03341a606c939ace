/*
 * Runs SmartAMMMessageQueueClient and GenericMessageQueueClient against a HeadEndServer started in
 * each test. It checks that telegrams the server takes in from a gateway reach a queue subscriber
 * only while it is subscribed. It also checks that the connection listener hears of a disconnect
 * exactly once, both for an explicit disconnect and for a server that goes away.
 */
package com.belrarix.amm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.stubs.headend.HeadEndServer;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.amm.transport.address.TcpEndpointAddress;

/** The JMS client's queue subscription and its disconnects, against the head-end stand-in. */
public class SmartAMMMessageQueueClientTest {
	private static final String GATEWAY = "0015BC001A000123";

	/** Counts the disconnects reported to the listener */
	private static class Disconnects implements IConnectionListener {
		/**
		 * An AtomicInteger, since disconnected may be called on a client thread while the test
		 * thread reads the count.
		 */
		final AtomicInteger count = new AtomicInteger();

		public void connected(boolean success) { }
		public void disconnected() { count.incrementAndGet(); }
		public void online(boolean status) { }
	}

	private static SmartAMMTelegram telegram(String payloadHex) {
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		telegram.payload(Tools.hexStringToByteArray(payloadHex));
		return telegram;
	}

	@Test(timeout = 60000)
	public void aQueueIsLeftAndAnExplicitDisconnectReported() throws Exception {
		HeadEndServer server = new HeadEndServer(0);
		server.start();
		server.register(GATEWAY, new TcpEndpointAddress(InetAddress.getByName("127.0.0.1"), 61001), telegram -> { });
		Disconnects disconnects = new Disconnects();
		// with the online check and five reconnect attempts
		SmartAMMMessageQueueClient client = new SmartAMMMessageQueueClient(5);
		client.setConnectionListener(disconnects);
		try {
			assertTrue(client.connect(server.getBrokerUri(), HeadEndServer.COMMAND_QUEUE));
			BlockingQueue<String> inbound = new LinkedBlockingQueue<String>();
			client.subscribeToQueue(HeadEndServer.INBOUND_QUEUE).setMessageListener(new IMessageListener() {
				public void message(SmartAMMTransport transport) { inbound.add(Tools.toHexString(transport.getTelegram().payload())); }
				public void statusUpdate(SmartAMMTransport transport, String correlationId) { }
			});
			// A telegram the server takes in from the gateway reaches the inbound-queue listener
			// as the hex of its payload.
			server.receive(GATEWAY, telegram("AA"));
			assertEquals("AA", inbound.poll(10, TimeUnit.SECONDS));

			assertTrue(client.unsubscribeQueue(HeadEndServer.INBOUND_QUEUE));
			server.receive(GATEWAY, telegram("BB"));
			// After unsubscribing, BB must not arrive within one second.
			assertNull(inbound.poll(1, TimeUnit.SECONDS));

			client.disconnect(false);
			// An explicit disconnect(false) is reported to the listener as exactly one disconnect.
			assertEquals(1, disconnects.count.get());
		} finally {
			server.stop();
		}
	}

	@Test(timeout = 60000)
	public void aClientThatDoesNotReconnectReportsTheLostServerOnce() throws Exception {
		HeadEndServer server = new HeadEndServer(0);
		server.start();
		Disconnects disconnects = new Disconnects();
		// the server checked every 200 ms, no reconnect attempts
		GenericMessageQueueClient<SmartAMMTransport> client = new GenericMessageQueueClient<SmartAMMTransport>(200, 100, 0, disconnects,
				null, null, null, server.getBrokerUri(), HeadEndServer.COMMAND_QUEUE);
		assertTrue(client.connect());
		server.stop();
		// Waits up to 100 * 100 ms = 10 seconds for the first report of the lost server, leaving
		// the loop as soon as it arrives.
		for (int i = 0; i < 100 && disconnects.count.get() == 0; i++) {
			Thread.sleep(100);
		}
		// Two more seconds cover about ten further 200 ms checks, so a report repeated on each
		// check would push the count past 1.
		Thread.sleep(2000);
		assertEquals(1, disconnects.count.get());
	}
}
