/*
 * Drives the UART gateway through a socat pseudo-terminal pair made fresh for each test: the
 * gateway opens one end, and the test's Device writes framed bytes on the other and reads what the
 * gateway writes. The gateway is built either directly or from command-line options, exactly as
 * main parses them. A Client on the gateway's listener port sends and receives transports, and a
 * frame monitor or status monitor queue records what the UART sees. Each test uses its own
 * listener port and stops the gateway at the end, so a failure in one test does not block the
 * next.
 */
package com.belrarix.amm.singlegateway;

import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.GATEWAY_ID;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.announce;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.encode;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.find;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.framing;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.gateway;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.message;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.printed;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.servesAClient;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.startOnUart;
import static com.belrarix.amm.singlegateway.SingleGatewayTestSupport.version;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Client;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Device;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Ptys;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Framing;
import com.belrarix.amm.singlegateway.filters.AMMTelegramDecoder;
import com.belrarix.amm.singlegateway.filters.AMMTelegramEncoder;
import com.belrarix.amm.singlegateway.filters.ExtKMPConstants;
import com.belrarix.amm.singlegateway.filters.ExtKMPDecoder;
import com.belrarix.amm.singlegateway.filters.ExtKMPEncoder;
import com.belrarix.amm.singlegateway.filters.GenericUartFramingDecoder;
import com.belrarix.amm.singlegateway.filters.GenericUartFramingEncoder;
import com.belrarix.amm.singlegateway.filters.StxLenEtxFramingDecoder;
import com.belrarix.amm.singlegateway.filters.StxLenEtxFramingEncoder;
import com.belrarix.amm.singlegateway.filters.ZigBeeModemEncoder;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayStatusMonitor;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.uartconnection.UartAckFrame;
import com.belrarix.amm.singlegateway.uartconnection.UartConnectionManager;
import com.belrarix.amm.singlegateway.uartconnection.UartDataFrame;
import com.belrarix.amm.singlegateway.uartconnection.UartFramingMode;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.ProtocolPartSessionRepos;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.amm.resources.TransportStatus;
import com.belrarix.protocol.echelon.MEPAppLayer;
import com.belrarix.protocol.echelon.MEPAppLayerType;
import com.belrarix.protocol.echelon.MEPPhyLayer;
import com.belrarix.protocol.echelon.MEPRequestFrame;
import com.belrarix.protocol.echelon.MEPTableReadResponse;
import com.belrarix.protocol.echelon.resources.EchelonKeys;
import com.belrarix.protocol.echelon.resources.MEPRequestCode;
import com.belrarix.protocol.echelon.resources.MEPTableId;

public class UartGatewayTest {
	@Rule
	public final Ptys pty = new Ptys();

	/**
	 * framing calls its suppliers on every frame and unframe, so each call gets a fresh encoder
	 * and decoder and no decoder state carries over between awaits.
	 */
	private static final Framing STX_LEN_ETX = framing(StxLenEtxFramingEncoder::new, StxLenEtxFramingDecoder::new);

	@Test
	public void helpListsTheOptionsAndNothingStartsWithoutComPort() throws Exception {
		// Both argument sets must print the usage and return, because printed runs main on the
		// test thread; without -com nothing is started that would block.
		for (String[] args : new String[][] { { "-help" }, { "-framingmode", "SmartAMM", "-listenerport", "65299" } }) {
			String help = printed(false, () -> UartGatewayMain.main(args));
			for (String option : new String[] { "usage: UartGateway", "-help", "-com <port>", "-baudrate <baud>", "-framingmode <framingmode>", "-disableAck",
					"-listenerport <listener>", "-remoteServer <address>", "-remoteServerPort <port>", "valid modes: UartFraming," }) {
				assertTrue(option + " in " + help, help.contains(option));
			}
			// Each enum constant is checked, so any new framing mode must also appear in the help
			// text.
			for (UartFramingMode mode : UartFramingMode.values()) {
				assertTrue(mode + " in " + help, help.contains(mode.name()));
			}
		}
	}

	@Test
	public void gatewayOnAUartServesAClient() throws Exception {
		SingleGatewayServer server = new SingleGatewayServer(65200, 0, ConnectionAddressFormat.Unix_COMport, pty.gateway);
		// Built directly rather than from options, with the server told the pty path as a Unix COM
		// port address; StxLenEtx telegrams here are version 3.
		UartGatewayMain gateway = new UartGatewayMain(new UartConnectionManager(pty.gateway, 9600, UartFramingMode.StxLenEtx, false, server), server);
		servesAClient(pty.device, gateway, 65200, 3, STX_LEN_ETX, (device, client) -> {
			// an ACK from the device ends an ACK-required telegram as Delivered
			client.send(new GenericTelegramTransportVer01(GATEWAY_ID, new SmartAMMTelegramProtocol(message("0E", true))));
			// await clears the bytes it has read, and the telegram it returns supplies the
			// matching ACK through getAck.
			SmartAMMTelegram toAck = device.await(bytes -> find(STX_LEN_ETX.unframe(bytes), "0E"), 5000);
			assertNotNull(client.nextTransport(TransportStatus.Transmitted, 5000));
			device.write(STX_LEN_ETX.frame(toAck.getAck()));
			assertNotNull(client.nextTransport(TransportStatus.Delivered, 5000));

			// without an ACK it ends as DeliveryTimeout after 5 s
			client.send(new GenericTelegramTransportVer01(GATEWAY_ID, new SmartAMMTelegramProtocol(message("0F", true))));
			assertNotNull(client.nextTransport(TransportStatus.Transmitted, 5000));
			// The wait of 8 s leaves room beyond the gateway's delivery timeout before the test
			// gives up.
			assertNotNull(client.nextTransport(TransportStatus.DeliveryTimeout, 8000));
		});
	}

	@Test
	public void unknownFramingModeKeepsStxLenEtx() throws Exception {
		// A one-element array lets the lambda hand out the gateway, since a lambda can capture
		// only effectively final locals.
		UartGatewayMain[] gateway = new UartGatewayMain[1];
		String error = printed(true, () -> gateway[0] = gateway("-com", pty.gateway, "-framingmode", "Bogus", "-listenerport", "65201"));
		assertTrue(error, error.contains("Error: Invalid framingmode option. Using default: StxLenEtx."));
		// Because of the fallback, version 3 and STX_LEN_ETX framing must work here.
		servesAClient(pty.device, gateway[0], 65201, 3, STX_LEN_ETX, (device, client) -> {
		});
	}

	@Test
	public void uartFramingServesAClient() throws Exception {
		// UartFraming carries version 4 telegrams; the empty Then means only servesAClient's
		// checks run.
		servesAClient(pty.device, gateway("-com", pty.gateway, "-framingmode", "UartFraming", "-listenerport", "65202"), 65202, 4,
				framing(GenericUartFramingEncoder::new, GenericUartFramingDecoder::new), (device, client) -> {
		});
	}

	@Test
	public void smartAmmServesAClient() throws Exception {
		servesAClient(pty.device, gateway("-com", pty.gateway, "-framingmode", "SmartAMM", "-listenerport", "65203"), 65203, 4,
				framing(AMMTelegramEncoder::new, AMMTelegramDecoder::new), (device, client) -> {
		});
	}

	@Test
	public void extKmpServesAClientAndAcks() throws Exception {
		// Both ExtKMP tests share one body and differ only in -disableAck and their port.
		extKmpServesAClient(65204, true);
	}

	@Test
	public void extKmpWithDisableAckSendsNoAcks() throws Exception {
		extKmpServesAClient(65205, false);
	}

	/**
	 * ExtKMP frames both ways; with ACKs on, the gateway ACKs each request frame of the device and
	 * answers a KMP GetRegisters request for the meter number (register 51) with 12345678.
	 */
	private void extKmpServesAClient(int port, boolean acks) throws Exception {
		ExtKMPEncoder deviceEncoder = new ExtKMPEncoder();
		// One encoder is shared on purpose: its sequence number advances with each frame.
		// servesAClient writes the announce and the 0C0D message first, so the 0E message is the
		// third request frame, which the ACK below expects.
		Framing extKmp = framing(() -> deviceEncoder, () -> new ExtKMPDecoder(null));
		UartGatewayMain gateway = acks ? gateway("-com", pty.gateway, "-framingmode", "ExtKMP", "-listenerport", Integer.toString(port))
				: gateway("-com", pty.gateway, "-framingmode", "ExtKMP", "-listenerport", Integer.toString(port), "-disableAck");
		servesAClient(pty.device, gateway, port, 4, extKmp, (device, client) -> {
			// the third request frame of the device's encoder carries sequence number 44
			device.write(extKmp.frame(version(4, message("0E", false))));
			// A fresh encoder renders the expected ACK, so it is compared as hex, independent of
			// the device's encoder.
			String ack = Tools.toHexString(encode(new ExtKMPEncoder(), new UartAckFrame(44)));
			byte[] getMeterNumber = Tools.hexStringToByteArray("3F10010033");
			byte[] request = new byte[getMeterNumber.length + 2];
			System.arraycopy(getMeterNumber, 0, request, 0, getMeterNumber.length);
			// The CRC-16 over the request bytes fills the two bytes after them.
			Tools.insertIntAsBytes(ChecksumUtility.computeCrc16(0, getMeterNumber, 0, getMeterNumber.length), request, getMeterNumber.length, 2, true);
			// Framed by hand, byte-stuffed between the delimiters shown, so deviceEncoder's
			// sequence number is not advanced by it.
			device.write(Tools.hexStringToByteArray("80" + Tools.toHexString(ExtKMPConstants.byteStuff(request)) + "0D"));
			String reply = Tools.toHexString(encode(new ExtKMPEncoder(), new UartDataFrame(Tools.hexStringToByteArray("3F1000330004" + "0000BC614E"))));

			// The parser answers only once both the ACK and the reply have appeared. With
			// -disableAck it must not see both within 1.5 s, so await times out with null.
			String answers = device.await(bytes -> Tools.toHexString(bytes).contains(ack) && Tools.toHexString(bytes).contains(reply) ? "both" : null,
					acks ? 5000 : 1500);
			assertEquals(acks ? "both" : null, answers);
			// The 0E message reaches the client in both modes; acks change only what goes back on
			// the UART.
			assertNotNull(client.nextTransport(TransportStatus.Received, 5000));
		});
	}

	@Test
	public void mepFramesAreCheckedAndPassBothWays() throws Exception {
		String meter = "0011223344556677";
		// The key session must exist before the gateway starts; finally asks the session
		// repository to garbage-collect afterwards.
		new EchelonKeys(meter, Tools.hexStringToByteArray("000102030405060708090A0B0C0D0E0F")).setupSession();
		UartGatewayMain gateway = gateway("-com", pty.gateway, "-framingmode", "MEP", "-listenerport", "65206");
		try (Device device = new Device(pty.device)) {
			gateway.start();
			try (Client client = new Client(65206)) {
				// the key session's serial number is the gateway's id
				client.subscribeTo(meter);

				// a request with a wrong digest is dropped, a signed one reaches the client
				MEPRequestFrame read = new MEPRequestFrame();
				read.setRequestCode(MEPRequestCode.PartialTableRead);
				read.setTableId(MEPTableId.MT50);
				read.setCount(8);
				MEPAppLayer request = new MEPAppLayer();
				request.setType(MEPAppLayerType.isRequest);
				request.setPayload(read);
				byte[] signed = Tools.hexStringToByteArray(ProtocolPartSerializer.marshall(request.generateMEPPhyLayer()));
				byte[] forged = signed.clone();
				// One bit of the last byte is flipped, so the frame no longer matches its digest.
				forged[forged.length - 1] ^= 1;
				device.write(forged);
				// The forged frame goes first, so the single Received below proves it was dropped
				// and not merely delayed.
				device.write(signed);
				GenericTelegramTransportVer01 received = client.nextTransport(TransportStatus.Received, 5000);
				assertEquals(TelegramType.MEP_APP, received.getTelegramType());
				// The client gets the application layer, not the physical frame that wrapped it on
				// the UART.
				assertEquals(request.getToHexString(), received.getSinglePayload().getToHexString());
				// No second Received may follow within 1 s, which rules out the forged frame
				// arriving late.
				assertNull(client.nextTransport(TransportStatus.Received, 1000));

				// the client's response goes out on the UART signed with the session's key
				MEPTableReadResponse data = new MEPTableReadResponse();
				data.setPayload(DefaultProtocolPart.raw(Tools.hexStringToByteArray("1122")));
				MEPAppLayer response = new MEPAppLayer();
				response.setType(MEPAppLayerType.isResponse);
				response.setPayload(data);
				client.send(new GenericTelegramTransportVer01(meter, response));
				// The gateway has to sign the outgoing response; the parse uses the same key
				// session context, and the digest is checked next.
				MEPPhyLayer sent = device.await(bytes -> (MEPPhyLayer) ProtocolPartSerializer.unmarshall(Tools.toHexString(bytes), MEPPhyLayer.class,
						EchelonKeys.getKeySessionContext(), false), 5000);
				assertTrue(sent.getTrailer().isDigestValid());
				assertEquals(data.getToHexString(), sent.getSinglePayload().getToHexString());
				assertNotNull(client.nextTransport(TransportStatus.Transmitted, 5000));

				// the client's request reaches the meter signed; the meter's signed answer, received
				// on the UART as the request was, reaches the client as a table read response
				client.send(new GenericTelegramTransportVer01(meter, request));
				MEPPhyLayer asked = device.await(bytes -> (MEPPhyLayer) ProtocolPartSerializer.unmarshall(Tools.toHexString(bytes), MEPPhyLayer.class,
						EchelonKeys.getKeySessionContext(), true), 5000);
				assertTrue(asked.getTrailer().isDigestValid());
				assertEquals(8, ((MEPRequestFrame) asked.getSinglePayload()).getCount());
				// The meter's answer is signed the same way the device's earlier request was.
				device.write(Tools.hexStringToByteArray(ProtocolPartSerializer.marshall(response.generateMEPPhyLayer())));
				MEPAppLayer answer = (MEPAppLayer) client.nextTransport(TransportStatus.Received, 5000).getSinglePayload();
				assertEquals(data.getToHexString(), ((MEPTableReadResponse) answer.getSinglePayload()).getToHexString());
			}
		} finally {
			gateway.stop();
			ProtocolPartSessionRepos.getRepos().garbageCollect(0, 0L, false);
		}
	}

	@Test
	public void frameMonitorGetsEachUartFrame() throws Exception {
		BlockingQueue<IGenericTelegramTransport> frames = new LinkedBlockingQueue<IGenericTelegramTransport>();
		UartGatewayMain gateway = gateway("-com", pty.gateway, "-listenerport", "65207");
		// Listener and monitor are set before start, so the frames sent at startup are recorded
		// too.
		gateway.getUartConnectionManager().setFrameMonitorListener(frames::add);
		gateway.getUartConnectionManager().setupFrameMonitor("monitor", true);
		try (Device device = new Device(pty.device)) {
			gateway.start();
			// the two announce requests the gateway sends, then the device's announce
			assertFrame(frames.poll(5, TimeUnit.SECONDS), TransportStatus.Transmitted, TelegramType.SmartAMM_v3_UartFrame, "020600135C12005D03");
			assertFrame(frames.poll(5, TimeUnit.SECONDS), TransportStatus.Transmitted, TelegramType.SmartAMM_v3_UartFrame, "02070014");
			device.write(STX_LEN_ETX.frame(announce()));
			// The received frame must match the framed announce in full.
			assertFrame(frames.poll(5, TimeUnit.SECONDS), TransportStatus.Received, TelegramType.SmartAMM_v3_UartFrame, Tools.toHexString(STX_LEN_ETX.frame(announce())));
		} finally {
			gateway.stop();
		}
	}

	@Test
	public void mbusFramesGoOnlyToTheFrameMonitor() throws Exception {
		BlockingQueue<IGenericTelegramTransport> frames = new LinkedBlockingQueue<IGenericTelegramTransport>();
		UartGatewayMain gateway = gateway("-com", pty.gateway, "-framingmode", "MBus", "-listenerport", "65208");
		gateway.getUartConnectionManager().setFrameMonitorListener(frames::add);
		// Same monitor setup as above, but in MBus mode.
		gateway.getUartConnectionManager().setupFrameMonitor("meter", true);
		// EN 13757-2: after a stray stop byte, a long frame (68 L L 68 C A CI data CS 16), the single
		// character E5 and a short frame (10 C A CS 16)
		String[] mbus = { "68050568080172" + "0A0B" + "9016", "E5", "105B015C16" };
		try (Device device = new Device(pty.device)) {
			startOnUart(gateway);
			// The stray byte comes first, so the gateway has to resynchronise before the long
			// frame.
			device.write(Tools.hexStringToByteArray("16" + mbus[0] + mbus[1] + mbus[2]));
			// Each of the three frames must arrive as its own Received MBus entry, in the order
			// written.
			for (String frame : mbus) {
				assertFrame(frames.poll(5, TimeUnit.SECONDS), TransportStatus.Received, TelegramType.MBus, frame);
			}
			// nothing is sent on an M-Bus line, not even the announce request
			assertNull(device.await(bytes -> bytes.length > 0 ? bytes : null, 1000));
		} finally {
			gateway.stop();
		}
	}

	@Test
	public void zigBeeModemFramesWithoutGatewayIdKeepTheUartUp() throws Exception {
		BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		UartGatewayMain gateway = gateway("-com", pty.gateway, "-framingmode", "ZigBeeModem", "-listenerport", "65209");
		// Status messages and received telegrams share one queue, so any error status before the
		// telegram would fail the type check below.
		gateway.getUartConnectionManager().setUartStatusMonitor(new ISingleGatewayStatusMonitor() {
			@Override
			public void statusUpdate(String message) {
				events.add(message);
			}

			@Override
			public void reconnectStarted(boolean doResetTransportId) {
			}

			@Override
			public void reconnectSuccess() {
			}

			@Override
			public void rxTelegramEvent(SmartAMMTelegram telegram) {
				events.add(telegram);
			}

			@Override
			public void txTelegramEvent(SmartAMMTelegram telegram) {
			}
		});
		try (Device device = new Device(pty.device)) {
			startOnUart(gateway);
			// a modem has no gateway id; its frame is received without a UART error and restart
			device.write(encode(new ZigBeeModemEncoder(), message("0C0D", false)));
			Object event = events.poll(5, TimeUnit.SECONDS);
			assertTrue(String.valueOf(event), event instanceof SmartAMMTelegram);
			assertEquals("0C0D", Tools.toHexString(((SmartAMMTelegram) event).payload()));
			// No further event within 1 s means no status message and no UART restart followed the
			// frame.
			assertNull(events.poll(1, TimeUnit.SECONDS));
		} finally {
			gateway.stop();
		}
	}

	/**
	 * The frame is cast to the concrete transport to read its status, type and raw bytes; matching
	 * only a prefix keeps each expectation to the bytes that matter.
	 */
	private static void assertFrame(IGenericTelegramTransport frame, TransportStatus status, TelegramType type, String hexStart) {
		assertNotNull("frame " + hexStart, frame);
		GenericTelegramTransportVer01 transport = (GenericTelegramTransportVer01) frame;
		assertEquals(status, transport.getStatus());
		assertEquals(type, transport.getTelegramType());
		assertTrue(Tools.toHexString(transport.getTelegramBytes()), Tools.toHexString(transport.getTelegramBytes()).startsWith(hexStart));
	}
}
