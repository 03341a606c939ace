/*
 * Runs sample scripts against peers played by the test: a UDIN-44 box behind a linked pair of
 * socat pseudo-terminals, a UDP peer, a head-end server reached over ActiveMQ, and a gateway
 * simulator behind the program's TCP gateway. startPtys runs once before all tests. It registers
 * the first terminal as an RXTX serial port and as the scripts' port, while the box is played on
 * the second. withSimulatedGateway and modem are shared with CodedStepsTest, and
 * withSimulatedGateway publishes its simulator in a static field while its job runs. connect waits
 * until the gateway connection manager reports a usable connection before a script starts.
 */
package com.belrarix.amm.client.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrarix.amm.client.ConnectionInfo;
import com.belrarix.amm.client.scripting.ISequenceRunner.SequenceRunEvent;
import com.belrarix.amm.client.serverAPI.IGenericTransportReceiver;
import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.crypto.CryptoResult;
import com.belrarix.amm.crypto.TelegramCryptoManager;
import com.belrarix.amm.sequenceexecutertool.GatewayConnectionManager;
import com.belrarix.amm.sequenceexecutertool.GatewayConnectionSettings;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport;
import com.belrarix.amm.singlegateway.TcpGatewayMain;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.tcpconnection.TcpConnectionManager;
import com.belrarix.amm.stubs.headend.HeadEndServer;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.telegram.SmartAMMTelegram.TelegramType;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.amm.test.resources.EUI64GwSimAddress;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation.EncryptionSerializationReq;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.zigbee.modem.ZigBeeModemMessageFactory;

/**
 * The sample scripts against the devices they talk to, played by the test (a
 * UDIN-44 box on a pseudo-terminal, a UDP peer, the head-end stand-in, a gateway simulator).
 */
public class ScriptDevicesTest {
	private static final List<Process> processes = new ArrayList<Process>();
	private static String[] pty = new String[2];

	@BeforeClass
	public static void startPtys() throws Exception {
		// With -d -d, socat reports a "PTY is" line for each of its two ends. Lines are read until
		// both device paths are known.
		Process socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").redirectErrorStream(true).start();
		processes.add(socat);
		BufferedReader out = new BufferedReader(new InputStreamReader(socat.getInputStream()));
		for (int i = 0; i < 2;) {
			String line = out.readLine();
			if (line.contains("PTY is ")) {
				// The offset 7 is the length of "PTY is ", so the rest of the line is the device
				// path.
				pty[i++] = line.substring(line.indexOf("PTY is ") + 7).trim();
			}
		}
		String known = System.getProperty("gnu.io.rxtx.SerialPorts");
		// The pty is appended to any existing colon-separated list, so RXTX will accept a port
		// name it would not find by itself.
		System.setProperty("gnu.io.rxtx.SerialPorts", (known == null ? "" : known + ":") + pty[0]);
		ScriptRun.settings(pty[0]);
	}

	@AfterClass
	public static void stopPtys() {
		processes.forEach(Process::destroy);
	}

	/** The UDIN-44 box: echoes each command, answers ?, iN and s0, keeps the relay states. */
	@Test(timeout = 30000)
	public void udin44ChecksTheReedInputAndTogglesTheRelay() throws Exception {
		List<String> commands = new CopyOnWriteArrayList<String>();
		String[] reed = { "1" };
		FileInputStream in = new FileInputStream(pty[1]);
		FileOutputStream out = new FileOutputStream(pty[1]);
		Thread box = new Thread(() -> {
			StringBuilder cmd = new StringBuilder();
			int relays = 0;
			try {
				// Bytes are collected until a carriage return ends a command.
				for (int c; (c = in.read()) >= 0;) {
					if (c != '\r') {
						cmd.append((char) c);
						continue;
					}
					String command = cmd.toString();
					cmd.setLength(0);
					commands.add(command);
					// Only ?, commands starting with i, and s0 get an answer line; every command
					// is echoed.
					String answer = command.equals("?") ? "Audon UDIN-44 V1.0" : command.startsWith("i") ? reed[0]
							: command.equals("s0") ? (relays == 0 ? "0" : "1") : null;
					int relay = command.length() > 1 ? Integer.parseInt(command.substring(1)) : 0;
					// Relays are kept as bits. n3 sets bit 3, giving 8, and f3 clears it back to
					// 0. f0 clears all relays, and s0 answers 1 while any bit is set.
					relays = command.startsWith("n") ? relays | 1 << relay : command.startsWith("f") ? (relay == 0 ? 0 : relays & ~(1 << relay)) : relays;
					out.write((command + "\r\n" + (answer == null ? "" : answer + "\r\n")).getBytes());
				}
			} catch (Exception e) {
				// closed
			}
		}, "UDIN-44");
		// As a daemon the box cannot keep the JVM alive. Its loop ends on the read error that
		// follows closing the streams.
		box.setDaemon(true);
		box.start();
		try {
			assertEquals(SequenceRunEvent.Completed, new ScriptRun("udin44.xml").run(null, 10000));
			// The expected order: identify the box, read input 2, then switch relay 3 on and off
			// twice, and read the relay state.
			assertEquals(Arrays.asList("?", "i2", "n3", "f3", "n3", "f3", "s0"), commands);

			// With the reed input reading 0, the script must fail with its power message.
			reed[0] = "0";
			ScriptRun noPower = new ScriptRun("udin44.xml");
			assertEquals(SequenceRunEvent.Failed, noPower.run(null, 10000));
			assertEquals("External Power not connected.", noPower.endError.getMessage());
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * A UDP peer: announces itself until acked, answers a key negotiation, sends CAFE01, acks.
	 * Without a PSK another host's telegram comes first, and is reported under its own address.
	 */
	@Test(timeout = 60000)
	public void udpProxyLearnsThePeerAndRunsKeyNegotiationWithAPsk() throws Exception {
		List<String> reported = new CopyOnWriteArrayList<String>();
		IGenericTransportReceiver listener = new IGenericTransportReceiver() {
			@Override
			public void receive(IGenericTelegramTransport transport) {
				reported.add(transport.getRemoteHostId() + " " + transport.getConnectionAddress() + " " + Tools.toHexString(transport.getTelegramBytes()));
			}

			@Override
			public void receiveStatusUpdate(IGenericTelegramTransport transport) {
			}
		};
		ServerConnectionWrapper.getInstance().addTransportListener(listener);
		// The first run uses no PSK; the second uses a 16-byte key and must negotiate a session
		// before data flows.
		for (String psk : new String[] { "n/a", "000102030405060708090A0B0C0D0E0F" }) {
			ScriptRun run = new ScriptRun("udp-proxy.xml", psk);
			run.setText("PORT", "61721");
			run.start(null);
			// Without a PSK the peer neither encrypts nor decrypts, and crypto stays null.
			TelegramCryptoManager crypto = psk.equals("n/a") ? null : new TelegramCryptoManager(Tools.hexStringToByteArray(psk), "0015BC0011223355");
			List<SmartAMMTelegram> got = new ArrayList<SmartAMMTelegram>();
			try (DatagramSocket peer = new DatagramSocket(); DatagramSocket other = new DatagramSocket()) {
				peer.setSoTimeout(200);
				InetSocketAddress proxy = new InetSocketAddress(InetAddress.getLoopbackAddress(), 61721);
				SmartAMMTelegram id = new SmartAMMTelegram(TelegramType.Id);
				id.ackRequired(true);
				// The Id telegram carries the peer's EUI with its bytes reversed.
				id.payload(Tools.reverseByteArray(Tools.hexStringToByteArray("0015BC0011223355")));
				boolean sent = false;
				// The loop runs for at most 20 s or until 12 telegrams have arrived, and ends
				// early once the script's message has been acked.
				for (long stop = System.currentTimeMillis() + 20000; System.currentTimeMillis() < stop && got.size() < 12;) {
					SmartAMMTelegram t = receive(peer, crypto);
					// Each 200 ms receive timeout before the first telegram resends the Id, until
					// the proxy answers.
					if (t == null && got.isEmpty()) {
						send(peer, proxy, id, null);
					} else if (t != null) {
						got.add(t);
						if (t.type() == TelegramType.Control) {
							// Control telegrams carry the key negotiation. When it completes, the
							// session is marked valid, and each response goes back unencrypted.
							TelegramCryptoManager.KeyNegotiationResult result = crypto.processKeyNegotiationTelegram(t);
							if (result.cryptoResult == CryptoResult.KeyNegotiation_Done) {
								crypto.setCryptoSessionAsValid();
							}
							if (result.response != null) {
								send(peer, proxy, result.response, null);
							}
						} else if (t.type() == TelegramType.Message) {
							// The script's message is acked with encryption when a session exists,
							// which ends the exchange.
							send(peer, proxy, t.getAck(), crypto);
							break;
						}
					}
					// The CAFE01 message is sent once: after the first telegram and, with a PSK,
					// only after the session is valid. Without a PSK, BEEF01 from a second socket
					// comes first.
					if (!sent && !got.isEmpty() && (crypto == null || crypto.hasValidCryptoSession())) {
						if (crypto == null) {
							SmartAMMTelegram stranger = new SmartAMMTelegram(TelegramType.Message);
							stranger.payload(Tools.hexStringToByteArray("BEEF01"));
							send(other, proxy, stranger, null);
						}
						SmartAMMTelegram message = new SmartAMMTelegram(TelegramType.Message);
						message.setTelegramNumber(9);
						message.sourceSAP(0x40);
						message.destinationSAP(0xC0);
						message.payload(Tools.hexStringToByteArray("CAFE01"));
						sent = send(peer, proxy, message, crypto);
					}
				}
				if (crypto == null) {
					// Without a PSK, the other socket's telegram must be reported as Unknown under
					// its own loopback address and port.
					String strangers = "Unknown 127.0.0.1:" + other.getLocalPort();
					assertTrue(reported.toString(), reported.stream().anyMatch(r -> r.startsWith(strangers) && r.endsWith("BEEF01")));
				}
			}
			assertEquals(SequenceRunEvent.Completed, run.end(30000));
			assertEquals("CAFE01", run.text("PAYLOAD"));
			SmartAMMTelegram last = got.get(got.size() - 1);
			assertEquals("CAFE01", Tools.toHexString(last.payload()));
			// The last telegram received is encrypted exactly when a PSK was used.
			assertEquals(crypto != null, last.hasEncryptionHeader());
		}
		ServerConnectionWrapper.getInstance().removeTransportListener(listener);
	}

	/**
	 * The telegram is encrypted in place before it is serialized without decryption. The method
	 * always returns true, which the caller stores as sent.
	 */
	private static boolean send(DatagramSocket peer, InetSocketAddress to, SmartAMMTelegram t, TelegramCryptoManager crypto) throws Exception {
		if (crypto != null) {
			crypto.encryptTelegram(t);
		}
		byte[] bytes = t.getBytes(EncryptionSerializationReq.NotDecrypted);
		peer.send(new DatagramPacket(bytes, bytes.length, to));
		return true;
	}

	private static SmartAMMTelegram receive(DatagramSocket peer, TelegramCryptoManager crypto) throws Exception {
		// The buffer takes up to 1000 bytes; only the received length is parsed.
		DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
		try {
			peer.receive(packet);
		} catch (SocketTimeoutException e) {
			// A timeout yields null, which the caller uses to resend the Id.
			return null;
		}
		SmartAMMTelegram t = new SmartAMMTelegram();
		SmartAMMTelegram.populateTelegramFromBytes(t, Arrays.copyOf(packet.getData(), packet.getLength()));
		if (crypto != null && t.hasEncryptionHeader()) {
			// An encrypted telegram must decrypt without error, otherwise the test fails.
			assertTrue(!crypto.decryptTelegram(t).isError());
		}
		return t;
	}

	/** The tool's gateway connection in ActiveMQ mode, against the head-end stand-in. */
	@Test(timeout = 60000)
	public void gatewaySubscribeOverActiveMq() throws Exception {
		// The head-end server listens on 61712. For telegrams sent to 0015BC0011223344 it records
		// them and sends their ack back.
		HeadEndServer headEnd = new HeadEndServer(61712);
		headEnd.start();
		List<SmartAMMTelegram> atGateway = new CopyOnWriteArrayList<SmartAMMTelegram>();
		headEnd.register("0015BC0011223344", null, telegram -> {
			atGateway.add(telegram);
			headEnd.receive("0015BC0011223344", telegram.getAck());
		});
		GatewayConnectionSettings settings = new GatewayConnectionSettings();
		settings.setGatewayType(GatewayConnectionSettings.GatewayType.ActiveMq);
		settings.setHostName("localhost");
		settings.setPortNo(61712);
		// The ActiveMQ settings are stored before the manager starts its connection.
		UserSettings.set(settings);
		ScriptRun run = new ScriptRun("gateway-subscribe.xml");
		GatewayConnectionManager manager = new GatewayConnectionManager();
		try {
			// An ActiveMQ connection is accepted as ready without a transmitter.
			connect(manager, run.runner, false, () -> manager.startGatewayConnection());
			assertEquals(SequenceRunEvent.Completed, run.run(null, 20000));
			assertEquals(1, atGateway.size());
			// The script sends exactly one telegram, with payload 0102.
			assertEquals("0102", Tools.toHexString(atGateway.get(0).payload()));
		} finally {
			manager.stopGatewayConnection();
			headEnd.stop();
		}
	}

	/**
	 * Connects as the tool's console does: its listener hands each transmitter to the runner; the
	 * script starts on the first connected update (with a transmitter when it needs one).
	 */
	private static void connect(GatewayConnectionManager manager, BasicSequenceRunner runner, boolean needTransmitter, Runnable start)
			throws InterruptedException {
		BlockingQueue<Boolean> ready = new LinkedBlockingQueue<Boolean>();
		manager.setGatewayConnectionListener(new GatewayConnectionManager.IGatewayConnectionListener() {
			@Override
			public void updateGatewayConnection(boolean connected, RemoteHostInfo gateway, IProtocolPartTransmitter transmitter) {
				// Every update hands its transmitter to the runner, even when it does not mark the
				// connection ready.
				runner.setTransmitter(transmitter);
				if (connected && (transmitter != null || !needTransmitter)) {
					ready.add(true);
				}
			}

			@Override
			public void updateUartConnection(boolean running, String uartPort) {
			}
		});
		start.run();
		// Fails the test if no ready update arrives within 10 seconds.
		assertNotNull(ready.poll(10, TimeUnit.SECONDS));
	}

	/** The gateway simulator of withSimulatedGateway while it runs its job */
	static GatewaySimulator simulator;

	/** A gateway simulator on the tool's TCP gateway port, its device answering with the part the function gives. */
	static <T> T withSimulatedGateway(Function<IProtocolPart, IProtocolPart> device, BasicSequenceRunner runner, Callable<T> job) throws Exception {
		// The server end listens on 61731, and the TCP gateway port 61711 is where the simulator
		// connects as gateway 0015BC000D001234.
		SingleGatewayServer server = new SingleGatewayServer(61731, 0);
		TcpGatewayMain tcpGateway = new TcpGatewayMain(new TcpConnectionManager(61711, server), server);
		tcpGateway.start();
		simulator = new GatewaySimulator(EUI64GwSimAddress.unmarshall("0015BC000D001234", true), InetAddress.getLoopbackAddress(), 61711);
		simulator.addResponseSimulator(SingleGatewayTestSupport.answering(device::apply));
		GatewayConnectionManager manager = new GatewayConnectionManager();
		try {
			// Starting is retried up to 50 times, 100 ms apart, until the simulator is online.
			for (int i = 0; i < 50 && !simulator.online(); i++) {
				simulator.start();
				Thread.sleep(100);
			}
			// The script waits for a transmitter here, which arrives once the server connection
			// wrapper connects to 61731.
			connect(manager, runner, true, () -> {
				ConnectionInfo info = new ConnectionInfo();
				info.setHost("localhost");
				info.setName("SmartAMM Server 61731");
				info.setPort(61731);
				info.setQueue("");
				ServerConnectionWrapper.getInstance().setConnectionInfo(info);
				ServerConnectionWrapper.getInstance().connect();
			});
			return job.call();
		} finally {
			// Teardown runs even when the job throws, so the next caller can bind the same ports
			// again.
			manager.stopGatewayConnection();
			simulator.kill();
			tcpGateway.stop();
		}
	}

	static IProtocolPart modem(String hex) {
		try {
			return ZigBeeModemMessageFactory.getZigbeeModemMessage(hex);
		} catch (com.belrarix.protocol.ProtocolPartException e) {
			// The checked parse exception is turned into an unchecked one so lambdas can call
			// modem.
			throw new IllegalArgumentException(e);
		}
	}

	/** The device's answer to the read attributes request of received-data.xml: attribute 0000, an Int16 */
	private static final String TEMPERATURE = "4002000001034433221100BC15000A04010204C8000009182A0100000029";

	@Test(timeout = 60000)
	public void receivedDataIsStoredEvaluatedAndApproved() throws Exception {
		for (String value : new String[] { "9808", "1C25" }) {
			ScriptRun run = new ScriptRun("received-data.xml");
			// Every request is answered with the same temperature reading, its last two bytes
			// taken from value.
			SequenceRunEvent end = withSimulatedGateway(request -> modem(TEMPERATURE + value), run.runner, () -> run.run(null, 20000));
			// The value bytes are little-endian: 9808 is 0x0898, which is 2200. 1C25 is 0x251C,
			// which is 9500.
			if (value.equals("9808")) {
				assertEquals(SequenceRunEvent.Completed, end);
				assertEquals("2200", run.text("TEMP"));
				assertEquals("0015BC0011223344", run.text("SOURCE"));
				assertEquals("true", run.text("STATUS_OK"));
				assertEquals("[Device 0015BC0011223344 reads 2200]", run.messages.toString());
			} else {
				// 9500 is out of the range of the AND group's first rule
				assertEquals(SequenceRunEvent.Failed, end);
				assertEquals("Temperature out of range", run.endError.getMessage());
			}
		}
	}

	/** A script of the old format keeps its confirmation as approval data, and is written back without the old field */
	@Test
	public void anOldConfirmationMessageBecomesApprovalData() throws Exception {
		File file = File.createTempFile("old-script", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<XMLSequenceOfSteps name=\"old\"><step name=\"A\">"
				+ "<userConfirmationMessage>Is it on</userConfirmationMessage></step></XMLSequenceOfSteps>").getBytes());
		// Importing an old-format script must turn its userConfirmationMessage into approval data
		// on the step.
		SequenceOfSteps steps = XMLSequenceSerializer.importFromXML(file.getPath(), new SubstituteTextManager(), false, false);
		assertNotNull(((XMLSequenceStep) steps.getListOfSteps().get(0)).getApprovalData());
		XMLSequenceSerializer.exportToXML(steps, file.getPath());
		// After exporting back to the same file, the old field name must no longer appear.
		assertFalse(new String(Files.readAllBytes(file.toPath())).contains("userConfirmationMessage"));
	}
}
