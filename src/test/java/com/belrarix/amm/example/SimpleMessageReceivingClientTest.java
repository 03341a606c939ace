/*
 * Runs SimpleMessageReceivingClient's main against a HeadEndServer whose registered gateway
 * records and acknowledges each telegram. It checks the client's printed status, message and ack
 * lines and what reached the gateway, then stops the server and expects main to end with
 * Disconnected.
 */
package com.belrarix.amm.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.belrarix.amm.stubs.headend.HeadEndServer;
import com.belrarix.amm.telegram.SmartAMMTelegram;

/**
 * SimpleMessageReceivingClient against the head-end stand-in, with a gateway that acks.
 */
public class SimpleMessageReceivingClientTest {
	private static final String GATEWAY = "C707000D00BC1500";

	/**
	 * Polls the captured output every 50 ms until the text shows up or millis have passed, then
	 * asserts on it with the whole output in the failure message. With millis 0 it checks once
	 * without sleeping. SimpleKeepaliveClientTest uses it as well.
	 */
	static void waitFor(ByteArrayOutputStream out, String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!out.toString().contains(text) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("No \"" + text + "\" in:\n" + out, out.toString().contains(text));
	}

	@Test(timeout = 90000)
	public void printsStatusAndGatewayTelegramAndReportsBrokerLoss() throws Exception {
		HeadEndServer server = new HeadEndServer(0);
		server.start();
		List<SmartAMMTelegram> atGateway = new CopyOnWriteArrayList<SmartAMMTelegram>();
		server.register(GATEWAY, null, telegram -> {
			atGateway.add(telegram);
			// The ack goes back through the server as a telegram from the gateway.
			server.receive(GATEWAY, telegram.getAck());
		});

		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Thread main = new Thread(() -> SimpleMessageReceivingClient.main(new String[] { server.getBrokerUri() }));
			main.start();
			waitFor(out, "Got message: Status: Received, Remote ID: " + GATEWAY, 10000);
			assertTrue(out.toString().contains("Got status update: Status: Transmitted, Remote ID: " + GATEWAY));
			assertTrue(out.toString().contains("Type: Ack"));
			assertEquals(1, atGateway.size());
			assertEquals(0xC0, atGateway.get(0).sourceSAP());
			assertTrue(atGateway.get(0).ackRequired());

			// the client pings every 5 s, then tries 5 reconnects 5 s apart before it gives up
			server.stop();
			// 60 s covers the ping and reconnect period described above, and the whole test is
			// limited to 90 s.
			main.join(60000);
			assertFalse(main.isAlive());
			assertTrue(out.toString().contains("Disconnected!"));
			// The gateway still saw only the one telegram.
			assertEquals(1, atGateway.size());
		} finally {
			System.setOut(console);
		}
	}
}
