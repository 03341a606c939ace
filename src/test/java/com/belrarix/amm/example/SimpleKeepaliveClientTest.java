/*
 * Starts a HeadEndServer and runs SimpleKeepaliveClient's main on its own thread against the
 * broker URI. It checks from the captured console that a telegram the server receives from a
 * registered gateway gets printed. It then checks that stopping the server ends main with a
 * Disconnected line.
 */
package com.belrarix.amm.example;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.belrarix.amm.stubs.headend.HeadEndServer;
import com.belrarix.amm.telegram.SmartAMMTelegram;

/**
 * SimpleKeepaliveClient receives what the head-end stand-in pushes on queue "inbound".
 */
public class SimpleKeepaliveClientTest {
	private static final String GATEWAY = "0015BC001A000123";

	@Test(timeout = 30000)
	public void printsGatewayTelegramFromInboundAndReportsBrokerLoss() throws Exception {
		HeadEndServer server = new HeadEndServer(0);
		server.start();
		server.register(GATEWAY, null, telegram -> { });

		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// main runs on its own thread so the test can drive the server while main blocks, and
			// can then check that main returns.
			Thread main = new Thread(() -> SimpleKeepaliveClient.main(new String[] { server.getBrokerUri() }));
			main.start();
			SimpleMessageReceivingClientTest.waitFor(out, "connected(true)", 10000);

			SmartAMMTelegram telegram = new SmartAMMTelegram();
			telegram.sourceSAP(0x58);
			telegram.payload(new byte[] { 0x12, 0x34 });
			server.receive(GATEWAY, telegram);
			SimpleMessageReceivingClientTest.waitFor(out, "Got message: Status: Received, Remote ID: " + GATEWAY, 10000);
			// A wait of 0 checks the output once, without polling.
			SimpleMessageReceivingClientTest.waitFor(out, "Payload: 1234", 0);

			// with the online check off, only the connection's exception tells the client
			server.stop();
			main.join(10000);
			assertFalse(main.isAlive());
			SimpleMessageReceivingClientTest.waitFor(out, "Disconnected!", 0);
		} finally {
			System.setOut(console);
		}
	}
}
