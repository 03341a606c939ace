package com.belrarix.amm.singlegateway;

import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.decode;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.encode;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.find;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.framing;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.gateway;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.message;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.servesAClient;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.startOnUart;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Device;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Ptys;
import com.belrarix.amm.singlegateway.filters.AMMTelegramDecoder;
import com.belrarix.amm.singlegateway.filters.AMMTelegramEncoder;
import com.belrarix.amm.singlegateway.filters.ZigBeeModemDecoder;
import com.belrarix.amm.singlegateway.filters.ZigBeeModemEncoder;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.tcpconnection.TcpConnectionManager;

/**
 * The UART gateway in remote-proxy mode (-remoteServer): its telegrams go to a server over TCP as
 * raw SmartAMM telegrams, and the server's come back to the UART.
 */
public class RemoteServerProxyTest {
	@Rule
	public final Ptys pty = new Ptys();

	@Test
	public void uartGatewayServesTheClientOfATcpGateway() throws Exception {
		// as 005's GatewayConnectionManager starts the TCP gateway type, on ports of the test's own
		SingleGatewayServer server = new SingleGatewayServer(65210, 0);
		TcpGatewayMain tcpGateway = new TcpGatewayMain(new TcpConnectionManager(65211, server), server);
		tcpGateway.start();
		try {
			for (int wait = 0; wait < 100 && !(tcpGateway.getTcpConnectionManager().isRunning() && server.isListenerPortSet()); wait++) {
				Thread.sleep(50);
			}
			UartGatewayMain uartGateway = gateway("-com", pty.gateway, "-framingmode", "SmartAMM", "-remoteServer", "localhost", "-remoteServerPort", "65211");
			servesAClient(pty.device, uartGateway, 65210, 4, framing(AMMTelegramEncoder::new, AMMTelegramDecoder::new), (device, client) -> {
			});
		} finally {
			tcpGateway.stop();
		}
	}

	@Test
	public void zigBeeModemPayloadsPassThroughTheProxy() throws Exception {
		// a ZigBee modem sends no Id telegram, so only a remote server that needs no gateway id sees
		// its messages: here the test's own, reading and writing raw telegrams
		try (ServerSocket listener = new ServerSocket(65212); Device device = new Device(pty.device)) {
			listener.setSoTimeout(10000);
			UartGatewayMain gateway = gateway("-com", pty.gateway, "-framingmode", "ZigBeeModem", "-remoteServer", "localhost", "-remoteServerPort", "65212");
			try {
				startOnUart(gateway);
				try (Socket socket = listener.accept(); Device server = new Device(socket.getOutputStream(), socket.getInputStream())) {
					// the modem's frame reaches the server as a Message telegram carrying its payload
					device.write(encode(new ZigBeeModemEncoder(), message("0C0D", false)));
					assertNotNull(server.await(bytes -> find(decode(new AMMTelegramDecoder(), bytes), "0C0D"), 5000));

					// a Message telegram of the server goes out as a modem frame of its payload; an
					// Ack is not sent to a modem
					server.write(message("0E", true).getAck().getBytes());
					server.write(message("0A0B", false).getBytes());
					String frame = device.await(bytes -> find(decode(new ZigBeeModemDecoder(), bytes), "0A0B") != null ? Tools.toHexString(bytes) : null, 5000);
					assertNotNull(frame);
					assertTrue(frame, frame.startsWith("02020A0B"));
				}
			} finally {
				gateway.stop();
			}
		}
	}
}
