package com.belrarix.amm.singlegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.Options;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.junit.rules.ExternalResource;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;
import com.belrarix.protocol.amm.resources.TransportStatus;
import com.belrarix.protocol.test.IProtocolPartResponseSimulator;

/**
 * What the single gateway tests play: a pseudo-terminal pair from socat (the gateway opens one
 * end, the test's device the other), the device writing and reading bytes, and a client speaking
 * the single gateway server's socket framing.
 */
public final class SingleGatewayTestSupport {
	public static final String GATEWAY_ID = "0015BC000D001234";

	private SingleGatewayTestSupport() {
	}

	/**
	 * A socat pseudo-terminal pair for each test, announced to nrjavaserial: the gateway opens one
	 * end, the test's device the other.
	 */
	public static final class Ptys extends ExternalResource {
		private Process socat;
		public String gateway;
		public String device;

		@Override
		protected void before() throws IOException {
			socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(socat.getInputStream()));
			List<String> ptys = new ArrayList<String>();
			Pattern pty = Pattern.compile("PTY is (\\S+)");
			String line;
			while (ptys.size() < 2 && (line = out.readLine()) != null) {
				Matcher m = pty.matcher(line);
				if (m.find()) {
					ptys.add(m.group(1));
				}
			}
			gateway = ptys.get(0);
			device = ptys.get(1);
			String known = System.getProperty("gnu.io.rxtx.SerialPorts");
			System.setProperty("gnu.io.rxtx.SerialPorts", (known == null ? "" : known + ":") + gateway + ":" + device);
		}

		@Override
		protected void after() {
			socat.destroy();
		}
	}

	/** What an action prints on System.out, or on System.err. */
	static String printed(boolean err, Action action) throws Exception {
		PrintStream original = err ? System.err : System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(printed, true, "UTF-8");
		if (err) {
			System.setErr(capture);
		} else {
			System.setOut(capture);
		}
		try {
			action.run();
		} finally {
			if (err) {
				System.setErr(original);
			} else {
				System.setOut(original);
			}
		}
		return printed.toString("UTF-8");
	}

	interface Action {
		void run() throws Exception;
	}

	/** How a device frames the SmartAMM telegrams it writes and finds those it reads. */
	interface Framing {
		byte[] frame(SmartAMMTelegram telegram) throws Exception;

		/** @return the messages the mode's decoder makes of the bytes */
		List<Object> unframe(byte[] bytes) throws Exception;
	}

	/** The framing of a mode whose encoder and decoder frame the same way in both directions. */
	static Framing framing(Supplier<ProtocolEncoder> encoder, Supplier<ProtocolDecoder> decoder) {
		return new Framing() {
			@Override
			public byte[] frame(SmartAMMTelegram telegram) throws Exception {
				return encode(encoder.get(), telegram);
			}

			@Override
			public List<Object> unframe(byte[] bytes) throws Exception {
				return decode(decoder.get(), bytes);
			}
		};
	}

	/**
	 * In a framing mode: the device answers the gateway's announce request with its Id
	 * telegram, after which a client sees the gateway connected; the client's telegram arrives
	 * framed on the UART, and the device's telegram reaches the client. The device's telegrams are
	 * of the version given (StxLenEtx takes version 3 only, UartFraming version 4 only). Then does
	 * the mode's own checks; the gateway is stopped at the end.
	 */
	static void servesAClient(String devicePty, UartGatewayMain gateway, int clientPort, int version, Framing framing, Then then) throws Exception {
		try (Device device = new Device(devicePty)) {
			gateway.start();
			assertNotNull("announce request", device.await(bytes -> find(framing.unframe(bytes), null), 5000));
			try (Client client = new Client(clientPort)) {
				// answered once the server runs: the UART starts first, an answer before the server
				// runs is refused, and the server then does not learn the gateway's telegram version
				device.write(framing.frame(version(version, announce())));
				client.subscribeTo(GATEWAY_ID);
				client.send(new GenericTelegramTransportVer01(GATEWAY_ID, new SmartAMMTelegramProtocol(message("0A0B", false))));
				assertNotNull("telegram on the UART", device.await(bytes -> find(framing.unframe(bytes), "0A0B"), 5000));
				assertNotNull(client.nextTransport(TransportStatus.Transmitted, 5000));

				device.write(framing.frame(version(version, message("0C0D", false))));
				GenericTelegramTransportVer01 received = client.nextTransport(TransportStatus.Received, 5000);
				assertEquals("0C0D", received.getSmartAMMTelegram().getSinglePayload().getToHexString());
				then.run(device, client);
			}
		} finally {
			gateway.stop();
		}
	}

	interface Then {
		void run(Device device, Client client) throws Exception;
	}

	/** The gateway as UartGatewayMain.main builds it from the options, without main's endless wait. */
	static UartGatewayMain gateway(String... args) throws Exception {
		Method options = UartGatewayMain.class.getDeclaredMethod("initOptions");
		Method parse = UartGatewayMain.class.getDeclaredMethod("parseOptions", String[].class, Options.class);
		options.setAccessible(true);
		parse.setAccessible(true);
		return (UartGatewayMain) parse.invoke(null, args, options.invoke(null));
	}

	/** Starts the gateway and waits until its UART is open, within 5 s. */
	static void startOnUart(UartGatewayMain gateway) throws InterruptedException {
		gateway.start();
		for (int wait = 0; wait < 100 && !gateway.isUartConnectionRunning(); wait++) {
			Thread.sleep(50);
		}
		assertTrue("UART open", gateway.isUartConnectionRunning());
	}

	/** The bytes an encoder of the project makes of a message. */
	static byte[] encode(ProtocolEncoder encoder, Object message) throws Exception {
		ProtocolCodecSession session = new ProtocolCodecSession();
		encoder.encode(session, message, session.getEncoderOutput());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (Object buffer : session.getEncoderOutputQueue()) {
			IoBuffer written = (IoBuffer) buffer;
			byte[] chunk = new byte[written.remaining()];
			written.get(chunk);
			bytes.write(chunk);
		}
		return bytes.toByteArray();
	}

	/** The messages a decoder of the project makes of bytes. */
	static List<Object> decode(ProtocolDecoder decoder, byte[] bytes) throws Exception {
		ProtocolCodecSession session = new ProtocolCodecSession();
		decoder.decode(session, IoBuffer.wrap(bytes), session.getDecoderOutput());
		return new ArrayList<Object>(session.getDecoderOutputQueue());
	}

	/** @return the first SmartAMM telegram of the decoded messages whose payload is the hex, or null */
	static SmartAMMTelegram find(List<Object> messages, String payloadHex) throws ProtocolPartException {
		for (Object message : messages) {
			SmartAMMTelegram telegram = message instanceof SmartAMMTelegramProtocol ? ((SmartAMMTelegramProtocol) message).getSmartAMMTelegram()
					: (SmartAMMTelegram) message;
			String payload = telegram.payload() == null ? "" : Tools.toHexString(telegram.payload());
			if (payloadHex == null ? telegram.type() == SmartAMMTelegram.TelegramType.Id : payload.equals(payloadHex)) {
				return telegram;
			}
		}
		return null;
	}

	/** The Id telegram with which a gateway answers the announce request. */
	/** What the devices behind a simulated gateway answer to a request; null for nothing. */
	public interface Devices {
		IProtocolPart answer(IProtocolPart request) throws ProtocolPartException;
	}

	/** A response simulator for a GatewaySimulator that always answers with what the devices give. */
	public static IProtocolPartResponseSimulator answering(Devices devices) {
		return new IProtocolPartResponseSimulator() {
			@Override
			public SimulatorState getState() {
				return SimulatorState.SuccessResponse;
			}

			@Override
			public void setState(SimulatorState state) {
			}

			@Override
			public List<IProtocolPart> getResponses(IProtocolPart request) throws ProtocolPartException {
				IProtocolPart response = devices.answer(request);
				return response == null ? Collections.<IProtocolPart> emptyList() : Collections.singletonList(response);
			}
		};
	}

	public static SmartAMMTelegram announce() {
		SmartAMMTelegram id = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Id);
		id.setTelegramNumber(1);
		id.sourceSAP(92);
		id.destinationSAP(196);
		id.payload(Tools.reverseByteArray(Tools.hexStringToByteArray(GATEWAY_ID)));
		return id;
	}

	public static SmartAMMTelegram message(String payloadHex, boolean ackRequired) {
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		telegram.setTelegramNumber(7);
		telegram.ackRequired(ackRequired);
		telegram.destinationSAP(92);
		telegram.sourceSAP(192);
		telegram.payload(Tools.hexStringToByteArray(payloadHex));
		return telegram;
	}

	/** The same telegram of the version (3 or 4). */
	static SmartAMMTelegram version(int version, SmartAMMTelegram telegram) {
		telegram.setVersionNumber(version);
		return telegram;
	}

	/** The device end of the serial line: all bytes it read so far, and what it writes. */
	public static final class Device implements AutoCloseable {
		private final OutputStream out;
		private final InputStream in;
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();

		public Device(String pty) throws IOException {
			this(new FileOutputStream(pty), new FileInputStream(pty));
		}

		/** Any other end of a byte stream, e.g. a remote server's socket. */
		Device(OutputStream out, InputStream in) {
			this.out = out;
			this.in = in;
			Thread reader = new Thread(() -> {
				byte[] buffer = new byte[512];
				try {
					int count;
					while ((count = in.read(buffer)) >= 0) {
						synchronized (received) {
							received.write(buffer, 0, count);
							received.notifyAll();
						}
					}
				} catch (IOException e) {
					// closed
				}
			}, "device reader");
			reader.setDaemon(true);
			reader.start();
		}

		public void write(byte[] bytes) throws IOException {
			out.write(bytes);
			out.flush();
		}

		/** Waits until the bytes read hold the hex; returns all bytes read, then forgets them. */
		public String await(String hex, long millis) throws Exception {
			String[] all = new String[1];
			await(bytes -> (all[0] = Tools.toHexString(bytes)).contains(hex) ? all[0] : null, millis);
			return all[0];
		}

		/** Waits until the bytes read so far give a result; returns it (or null at the end) and forgets the bytes. */
		<T> T await(Parser<T> parser, long millis) throws Exception {
			long end = System.currentTimeMillis() + millis;
			synchronized (received) {
				T result;
				while ((result = parser.parse(received.toByteArray())) == null && System.currentTimeMillis() < end) {
					received.wait(50);
				}
				received.reset();
				return result;
			}
		}

		@Override
		public void close() throws IOException {
			out.close();
			in.close();
		}
	}

	/** What is read from the bytes on the line so far; null while it is not there yet. */
	interface Parser<T> {
		T parse(byte[] bytes) throws Exception;
	}

	/** A client of the single gateway server: [02][length][01][command, payload][03]. */
	public static final class Client implements AutoCloseable {
		private final Socket socket;
		final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

		public Client(int port) throws IOException, InterruptedException {
			socket = connect(port);
			Thread reader = new Thread(() -> {
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						while (in.readByte() != 2) {
							// to the next frame
						}
						byte[] payload = new byte[in.readUnsignedShort()];
						in.readByte();
						in.readFully(payload);
						in.readByte();
						frames.add(payload);
					}
				} catch (IOException e) {
					// closed
				}
			}, "client reader");
			reader.setDaemon(true);
			reader.start();
		}

		/** Connects once the server listens, within 5 s. */
		private static Socket connect(int port) throws IOException, InterruptedException {
			for (int attempt = 0;; attempt++) {
				try {
					return new Socket("localhost", port);
				} catch (IOException e) {
					if (attempt == 50) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
		}

		public void send(int command, byte[] payload) throws IOException {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(2);
			frame.write((payload.length + 1) >> 8);
			frame.write(payload.length + 1);
			frame.write(1);
			frame.write(command);
			frame.write(payload);
			frame.write(3);
			socket.getOutputStream().write(frame.toByteArray());
		}

		/** Announces the client, waits until the host list shows the gateway connected, and subscribes to all. */
		void subscribeTo(String gatewayId) throws Exception {
			send(1, Tools.stringToBytes("tester\0"));
			RemoteHostInfo host = null;
			for (int attempt = 0; attempt < 50 && host == null; attempt++) {
				send(2, new byte[0]);
				byte[] hostList = next(0x82, 5000);
				assertNotNull("host list", hostList);
				List<?> hosts = hostList.length > 1 ? ProtocolPartTools.setMultipleProtocolPartFields(Tools.toHexString(hostList, 1), RemoteHostInfo.class) : null;
				host = hosts == null || hosts.isEmpty() ? null : (RemoteHostInfo) hosts.get(0);
				if (host == null) {
					Thread.sleep(100);
				}
			}
			assertNotNull("gateway in the host list", host);
			assertEquals(gatewayId, host.getRemoteHostId());
			assertEquals(RemoteHostStatus.Connected, host.getRemoteHostStatus());
			send(3, new byte[0]);
		}

		public void send(GenericTelegramTransportVer01 transport) throws IOException {
			byte[] bytes = new byte[transport.byteCount()];
			transport.insertAsBytes(bytes, 0);
			send(0, bytes);
		}

		/** @return the next frame of the command, skipping others */
		public byte[] next(int command, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			byte[] frame;
			while ((frame = frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
				if ((frame[0] & 0xFF) == command) {
					return frame;
				}
			}
			return null;
		}

		/** @return the next transport the server sends */
		GenericTelegramTransportVer01 nextTransport(long millis) throws InterruptedException {
			byte[] frame = next(0, millis);
			if (frame == null) {
				return null;
			}
			GenericTelegramTransportVer01 transport = new GenericTelegramTransportVer01();
			return transport.setFromBytes(frame, 1) ? transport : null;
		}

		/** @return the next transport of the status, skipping others */
		public GenericTelegramTransportVer01 nextTransport(TransportStatus status, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			GenericTelegramTransportVer01 transport;
			while ((transport = nextTransport(Math.max(1, end - System.currentTimeMillis()))) != null) {
				if (transport.getStatus() == status) {
					return transport;
				}
			}
			return null;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
