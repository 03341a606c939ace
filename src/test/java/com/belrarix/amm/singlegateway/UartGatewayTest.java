package com.belrarix.amm.singlegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Client;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Device;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.uartconnection.UartConnectionManager;
import com.belrarix.amm.singlegateway.uartconnection.UartFramingMode;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;
import com.belrarix.protocol.amm.resources.TransportStatus;

public class UartGatewayTest {
	private static final List<Process> processes = new ArrayList<Process>();
	private static String[] pty;

	@BeforeClass
	public static void startPtys() throws Exception {
		pty = SingleGatewayTestSupport.ptyPair(processes);
	}

	@AfterClass
	public static void stopPtys() {
		processes.forEach(Process::destroy);
	}

	private static String frame(SmartAMMTelegram telegram) {
		byte[] bytes = telegram.getBytes();
		return "02" + Tools.toHexByte(bytes.length) + Tools.toHexString(bytes) + "03";
	}

	@Test
	public void gatewayOnAUartServesAClient() throws Exception {
		SingleGatewayServer server = new SingleGatewayServer(65100, 0, ConnectionAddressFormat.Unix_COMport, pty[0]);
		UartGatewayMain gateway = new UartGatewayMain(new UartConnectionManager(pty[0], 9600, UartFramingMode.StxLenEtx, false, server), server);
		try (Device device = new Device(pty[1])) {
			gateway.start();
			// the gateway asks for the announce; the device's Id telegram tells the server its id
			assertTrue(device.await("0600135C12005D03", 5000).contains("0600135C12005D03"));
			device.write(Tools.hexStringToByteArray(frame(SingleGatewayTestSupport.announce())));

			try (Client client = new Client(65100)) {
				client.send(1, Tools.stringToBytes("tester\0"));
				client.send(2, new byte[0]);
				byte[] hostList = client.next(0x82, 5000);
				RemoteHostInfo host = (RemoteHostInfo) ProtocolPartTools.setMultipleProtocolPartFields(
						Tools.toHexString(hostList, 1), RemoteHostInfo.class).get(0);
				assertEquals(SingleGatewayTestSupport.GATEWAY_ID, host.getRemoteHostId());
				assertEquals(RemoteHostStatus.Connected, host.getRemoteHostStatus());
				client.send(3, new byte[0]);

				// the client's telegram arrives framed on the UART
				client.send(new GenericTelegramTransportVer01(SingleGatewayTestSupport.GATEWAY_ID,
						new SmartAMMTelegramProtocol(SingleGatewayTestSupport.message("0A0B", false))));
				String onUart = device.await("0A0B03", 5000);
				assertTrue(onUart, onUart.contains("5CC002") && onUart.endsWith("0A0B03"));
				assertNotNull(client.nextTransport(TransportStatus.Transmitted, 5000));

				// the device's telegram reaches the client
				device.write(Tools.hexStringToByteArray(frame(SingleGatewayTestSupport.message("0C0D", false))));
				GenericTelegramTransportVer01 received = client.nextTransport(TransportStatus.Received, 5000);
				assertEquals("0C0D", received.getSmartAMMTelegram().getSinglePayload().getToHexString());

				// an ACK from the device ends an ACK-required telegram as Delivered
				client.send(new GenericTelegramTransportVer01(SingleGatewayTestSupport.GATEWAY_ID,
						new SmartAMMTelegramProtocol(SingleGatewayTestSupport.message("0E", true))));
				String sent = device.await("0E03", 5000);
				SmartAMMTelegram toAck = new SmartAMMTelegram();
				SmartAMMTelegram.populateTelegramFromBytes(toAck, Tools.hexStringToByteArray(sent.substring(4, sent.length() - 2)));
				assertNotNull(client.nextTransport(TransportStatus.Transmitted, 5000));
				device.write(Tools.hexStringToByteArray(frame(toAck.getAck())));
				assertNotNull(client.nextTransport(TransportStatus.Delivered, 5000));

				// without an ACK it ends as DeliveryTimeout after 5 s
				client.send(new GenericTelegramTransportVer01(SingleGatewayTestSupport.GATEWAY_ID,
						new SmartAMMTelegramProtocol(SingleGatewayTestSupport.message("0F", true))));
				assertNotNull(client.nextTransport(TransportStatus.Transmitted, 5000));
				assertNotNull(client.nextTransport(TransportStatus.DeliveryTimeout, 8000));
			}
		} finally {
			gateway.stop();
		}
	}
}
