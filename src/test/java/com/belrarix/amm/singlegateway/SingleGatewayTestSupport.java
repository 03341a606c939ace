package com.belrarix.amm.singlegateway;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.resources.TransportStatus;

/**
 * What the single gateway tests play: a pseudo-terminal pair from socat (the gateway opens one
 * end, the test's device the other), the device writing and reading bytes, and a client speaking
 * the single gateway server's socket framing.
 */
final class SingleGatewayTestSupport {
	static final String GATEWAY_ID = "0015BC000D001234";

	private SingleGatewayTestSupport() {
	}

	/** Starts socat and returns its two pseudo-terminals; they are announced to nrjavaserial. */
	static String[] ptyPair(List<Process> processes) throws IOException {
		Process socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").redirectErrorStream(true).start();
		processes.add(socat);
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
		String known = System.getProperty("gnu.io.rxtx.SerialPorts");
		System.setProperty("gnu.io.rxtx.SerialPorts", (known == null ? "" : known + ":") + ptys.get(0) + ":" + ptys.get(1));
		return ptys.toArray(new String[0]);
	}

	/** The Id telegram with which a gateway answers the announce request. */
	static SmartAMMTelegram announce() {
		SmartAMMTelegram id = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Id);
		id.setTelegramNumber(1);
		id.sourceSAP(92);
		id.destinationSAP(196);
		id.payload(Tools.reverseByteArray(Tools.hexStringToByteArray(GATEWAY_ID)));
		return id;
	}

	static SmartAMMTelegram message(String payloadHex, boolean ackRequired) {
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		telegram.setTelegramNumber(7);
		telegram.ackRequired(ackRequired);
		telegram.destinationSAP(92);
		telegram.sourceSAP(192);
		telegram.payload(Tools.hexStringToByteArray(payloadHex));
		return telegram;
	}

	/** The device end of the serial line: all bytes it read so far, and what it writes. */
	static final class Device implements AutoCloseable {
		private final FileOutputStream out;
		private final FileInputStream in;
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();

		Device(String pty) throws IOException {
			out = new FileOutputStream(pty);
			in = new FileInputStream(pty);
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

		void write(byte[] bytes) throws IOException {
			out.write(bytes);
			out.flush();
		}

		/** Waits until the bytes read hold the hex; returns all bytes read, then forgets them. */
		String await(String hex, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			synchronized (received) {
				while (!Tools.toHexString(received.toByteArray()).contains(hex) && System.currentTimeMillis() < end) {
					received.wait(50);
				}
				String all = Tools.toHexString(received.toByteArray());
				received.reset();
				return all;
			}
		}

		@Override
		public void close() throws IOException {
			out.close();
			in.close();
		}
	}

	/** A client of the single gateway server: [02][length][01][command, payload][03]. */
	static final class Client implements AutoCloseable {
		private final Socket socket;
		final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

		Client(int port) throws IOException, InterruptedException {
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

		void send(int command, byte[] payload) throws IOException {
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

		void send(GenericTelegramTransportVer01 transport) throws IOException {
			byte[] bytes = new byte[transport.byteCount()];
			transport.insertAsBytes(bytes, 0);
			send(0, bytes);
		}

		/** @return the next frame of the command, skipping others */
		byte[] next(int command, long millis) throws InterruptedException {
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
		GenericTelegramTransportVer01 nextTransport(TransportStatus status, long millis) throws InterruptedException {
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
