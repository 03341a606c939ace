/*
 * Stand-in for the connector of MINA's serial transport (mina-transport-serial), which no package
 * registry serves. It opens the named port through nrjavaserial (gnu.io) with the address's line
 * settings (a pseudo-terminal without parity, which Linux does not keep on one) and carries the
 * bytes both ways through the MINA filter chain: what the port reads goes up the chain as
 * IoBuffers, what the session writes goes out to the port.
 */
package org.apache.mina.transport.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChain;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.DefaultConnectFuture;
import org.apache.mina.core.service.AbstractIoConnector;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoProcessor;
import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.core.session.AbstractIoSession;
import org.apache.mina.core.session.AbstractIoSessionConfig;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.core.write.WriteRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

/**
 * Connects a MINA session to a serial port.
 */
public class SerialConnector extends AbstractIoConnector {
	private static final Logger log = LoggerFactory.getLogger(SerialConnector.class);

	private static final TransportMetadata METADATA = new DefaultTransportMetadata("rxtx", "serial", false, true,
			SerialAddress.class, SerialSessionConfig.class, IoBuffer.class);

	private static final int READ_TIMEOUT_MS = 100;

	private final SerialProcessor processor = new SerialProcessor();

	public SerialConnector() {
		super(new SerialSessionConfig(), null);
	}

	@Override
	public TransportMetadata getTransportMetadata() {
		return METADATA;
	}

	@Override
	protected ConnectFuture connect0(SocketAddress remoteAddress, SocketAddress localAddress,
			IoSessionInitializer<? extends ConnectFuture> sessionInitializer) {
		SerialAddress address = (SerialAddress) remoteAddress;
		SerialPort port = null;
		try {
			port = (SerialPort) CommPortIdentifier.getPortIdentifier(address.getName()).open(getClass().getName(), 2000);
			// a pseudo-terminal (a stand-in for a device) takes no parity: Linux keeps it at 8 bits without
			boolean even = address.getParity() == SerialAddress.Parity.EVEN && !address.getName().startsWith("/dev/pts/");
			port.setSerialPortParams(address.getBauds(), address.getDataBits().bits,
					address.getStopBits() == SerialAddress.StopBits.BITS_2 ? SerialPort.STOPBITS_2 : SerialPort.STOPBITS_1,
					even ? SerialPort.PARITY_EVEN : SerialPort.PARITY_NONE);
			port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			// reads return now and then, so that the reader sees the session close
			port.enableReceiveTimeout(READ_TIMEOUT_MS);
			SerialSession session = new SerialSession(this, address, port);
			ConnectFuture future = new DefaultConnectFuture();
			initSession(session, future, sessionInitializer);
			processor.add(session);
			return future;
		} catch (Exception e) {
			log.warn("Cannot open serial port {}: {}", address.getName(), e.toString());
			if (port != null) {
				port.close();
			}
			return DefaultConnectFuture.newFailedFuture(e);
		}
	}

	@Override
	protected void dispose0() throws Exception {
		for (IoSession session : getManagedSessions().values()) {
			session.close(true);
		}
		processor.dispose();
	}

	/** The settings of a serial session: none besides the port's. */
	static class SerialSessionConfig extends AbstractIoSessionConfig {
		@Override
		protected void doSetAll(IoSessionConfig config) {
			// nothing of its own
		}
	}

	/** A session on an open serial port, reading it on a thread of its own. */
	private static class SerialSession extends AbstractIoSession {
		private final SerialConnector connector;
		private final SerialAddress address;
		private final SerialPort port;
		private final IoFilterChain filterChain;
		private final OutputStream out;
		private final InputStream in;
		private Thread reader;

		SerialSession(SerialConnector connector, SerialAddress address, SerialPort port) throws IOException {
			super(connector);
			this.connector = connector;
			this.address = address;
			this.port = port;
			this.config = new SerialSessionConfig();
			this.filterChain = new DefaultIoFilterChain(this);
			this.out = port.getOutputStream();
			this.in = port.getInputStream();
		}

		void startReading() {
			// This stub reads the port on a daemon thread of its own, with each read timing out
			// after 100 ms so that the loop can notice the session closing, whereas MINA's serial
			// session reads when the port signals that data is available.
			reader = new Thread(this::readPort, "Serial reader " + address.getName());
			reader.setDaemon(true);
			reader.start();
		}

		private void readPort() {
			byte[] buffer = new byte[1024];
			try {
				int count;
				while (!isClosing() && (count = in.read(buffer)) >= 0) {
					if (count > 0) {
						getFilterChain().fireMessageReceived(IoBuffer.wrap(Arrays.copyOf(buffer, count)));
					}
				}
			} catch (IOException e) {
				if (!isClosing()) {
					getFilterChain().fireExceptionCaught(e);
				}
			}
			if (!isClosing()) {
				close(true);
			}
		}

		synchronized void writeOut(IoBuffer buffer) throws IOException {
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			out.write(bytes);
			out.flush();
		}

		void closePort() {
			if (reader != null && reader != Thread.currentThread()) {
				try {
					reader.join(10 * READ_TIMEOUT_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			try {
				in.close();
				out.close();
			} catch (IOException e) {
				log.debug("Closing serial streams: {}", e.toString());
			}
			port.close();
		}

		@Override
		public IoProcessor<SerialSession> getProcessor() {
			return connector.processor;
		}

		@Override
		public IoHandler getHandler() {
			return connector.getHandler();
		}

		@Override
		public IoFilterChain getFilterChain() {
			return filterChain;
		}

		@Override
		public IoService getService() {
			return connector;
		}

		@Override
		public TransportMetadata getTransportMetadata() {
			return METADATA;
		}

		@Override
		public SocketAddress getRemoteAddress() {
			return address;
		}

		@Override
		public SocketAddress getLocalAddress() {
			return null;
		}
	}

	/** Starts, writes for and ends serial sessions. */
	private class SerialProcessor implements IoProcessor<SerialSession> {
		private volatile boolean disposed;

		@Override
		public void add(SerialSession session) {
			try {
				getFilterChainBuilder().buildFilterChain(session.getFilterChain());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			getListeners().fireSessionCreated(session);
			session.startReading();
		}

		@Override
		public void write(SerialSession session, WriteRequest writeRequest) {
			session.getWriteRequestQueue().offer(session, writeRequest);
			flush(session);
		}

		@Override
		public void flush(SerialSession session) {
			WriteRequest request;
			while ((request = session.getWriteRequestQueue().poll(session)) != null) {
				Object message = request.getMessage();
				try {
					if (message instanceof IoBuffer) {
						session.writeOut((IoBuffer) message);
					}
					session.getFilterChain().fireMessageSent(request);
				} catch (IOException e) {
					request.getFuture().setException(e);
					session.getFilterChain().fireExceptionCaught(e);
				}
			}
		}

		@Override
		public void remove(SerialSession session) {
			session.closePort();
			getListeners().fireSessionDestroyed(session);
		}

		@Override
		public void updateTrafficControl(SerialSession session) {
			// reading and writing are never suspended
		}

		@Override
		public void dispose() {
			disposed = true;
		}

		@Override
		public boolean isDisposing() {
			return disposed;
		}

		@Override
		public boolean isDisposed() {
			return disposed;
		}
	}
}
