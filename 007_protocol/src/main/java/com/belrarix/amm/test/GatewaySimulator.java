/*
 * Connects once to the server over TCP through MINA with the SmartAMM telegram codec, then behaves
 * as a gateway until stopped. start() sets up the connector, keeps the session, makes a
 * per-connection crypto manager when a security manager is set, sends an Id telegram and schedules
 * periodic time requests. Incoming telegrams enter in messageReceived: with crypto, Control
 * telegrams feed the key negotiation and others are decrypted; the rest are reported, acknowledged
 * when asked and, for Message telegrams, answered by the response simulators. Every outgoing
 * telegram passes through send(), which numbers, versions and encrypts under the object's lock.
 * sessionClosed clears the shared session, and close() releases the ping thread, session and
 * connector.
 */
package com.belrarix.amm.test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrarix.amm.common.DaemonThreadFactory;
import com.belrarix.amm.crypto.CryptoResult;
import com.belrarix.amm.crypto.TelegramCryptoManager;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.singlegateway.filters.AMMTelegramDecoder;
import com.belrarix.amm.singlegateway.filters.AMMTelegramEncoder;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.test.resources.EUI64GwSimAddress;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.test.IProtocolPartResponseSimulator;

/**
 * Plays a gateway towards a SmartAMM server: it connects to the server's gateway port over TCP
 * with SmartAMM telegrams as they are (the codec of the single gateway's remote server proxy),
 * announces its EUI64 with an Id telegram, pings with time requests, acknowledges telegrams that
 * ask for it, answers time requests, and answers requests through its response simulators.
 */
public class GatewaySimulator extends IoHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(GatewaySimulator.class);
	/**
	 * Used both as the connect timeout and as the longest wait for a session to close.
	 */
	private static final long CONNECT_TIMEOUT_MS = 3000;

	/** How the simulator connects. */
	public enum ConnectionMode {
		/** {@link GatewaySimulator#start()} makes one attempt. */
		SingleAttemptConnection
	}

	private final EUI64GwSimAddress eui;
	private final InetAddress serverIp;
	private final int serverPort;
	/**
	 * A copy-on-write list lets simulators be added while answer() iterates over them on the I/O
	 * thread.
	 */
	private final List<IProtocolPartResponseSimulator> responseSimulators = new CopyOnWriteArrayList<IProtocolPartResponseSimulator>();
	private IGatewaySimulatorStatusListener statusListener;
	private ConnectionMode connectionMode = ConnectionMode.SingleAttemptConnection;
	/**
	 * Read only in start(), so a change takes effect on the next connection.
	 */
	private int pingIntervalSeconds = 60;
	private SecurityManager securityManager;
	private int version = SmartAMMTelegram.PROTOCOL_VERSION_3;

	private NioSocketConnector connector;
	/**
	 * Volatile because the ping thread, the I/O thread and callers read it without the lock;
	 * readers copy it to a local so a concurrent sessionClosed() setting null cannot strike
	 * between check and use.
	 */
	private volatile IoSession session;
	private ScheduledExecutorService pinger;
	private TelegramCryptoManager crypto;
	/**
	 * send() advances the number before using it, so starting at MAX makes the first numbered
	 * telegram, the Id, carry MIN.
	 */
	private int telegramNumber = SmartAMMTelegram.TELEGRAM_NUMBER_MAX;

	public GatewaySimulator(EUI64GwSimAddress eui, InetAddress serverIp, int serverPort) {
		this.eui = eui;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
	}

	public void setStatusListener(IGatewaySimulatorStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	public void setConnectionMode(ConnectionMode connectionMode) {
		this.connectionMode = connectionMode;
	}

	public void setPingIntervalSeconds(int pingIntervalSeconds) {
		this.pingIntervalSeconds = pingIntervalSeconds;
	}

	public void setSecurityManager(SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	public void useSmartAMMVersion3() {
		version = SmartAMMTelegram.PROTOCOL_VERSION_3;
	}

	public void useSmartAMMVersion4() {
		version = SmartAMMTelegram.PROTOCOL_VERSION_4;
	}

	public void addResponseSimulator(IProtocolPartResponseSimulator simulator) {
		responseSimulators.add(simulator);
	}

	public EUI64GwSimAddress getEui() {
		return eui;
	}

	/**
	 * @return the local end of the connection to the server, or null while not connected
	 */
	public InetSocketAddress getSessionLocalAddress() {
		IoSession current = session;
		return current == null ? null : (InetSocketAddress) current.getLocalAddress();
	}

	public boolean online() {
		IoSession current = session;
		return current != null && current.isConnected();
	}

	/**
	 * Connects to the server, as the connection mode says, and announces the gateway.
	 */
	public synchronized void start() {
		// A second start() while connected opens no second connection.
		if (online()) {
			return;
		}
		log.debug("Gateway simulator {} connecting to {}:{} ({})", eui, serverIp, serverPort, connectionMode);
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(CONNECT_TIMEOUT_MS);
		// The codec must sit in the chain before connect() so the new session encodes and decodes
		// telegrams.
		connector.getFilterChain().addLast("AMM Telegram filter", new ProtocolCodecFilter(new AMMTelegramEncoder(), new AMMTelegramDecoder()));
		connector.setHandler(this);
		ConnectFuture future = connector.connect(new InetSocketAddress(serverIp, serverPort));
		// Blocks for up to CONNECT_TIMEOUT_MS; there is no retry.
		future.awaitUninterruptibly();
		if (!future.isConnected()) {
			log.info("Gateway simulator {} could not connect to {}:{}", eui, serverIp, serverPort);
			// Disposing and clearing the connector leaves the simulator ready for another start().
			connector.dispose();
			connector = null;
			return;
		}
		session = future.getSession();
		// Made per connection, so each connection negotiates its keys afresh; without a security
		// manager or pre-shared key crypto stays null and telegrams go plain.
		crypto = securityManager == null ? null : securityManager.newCryptoManager(eui.toString());
		// Sent before the pinger exists, so the Id is the first numbered telegram of the
		// connection.
		send(telegram(SmartAMMTelegram.TelegramType.Id, eui.toByteArray(false)), true);
		pinger = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("gateway-simulator-ping"));
		// The first ping goes out one interval after connecting, not at once.
		pinger.scheduleAtFixedRate(() -> send(telegram(SmartAMMTelegram.TelegramType.TimeRequest, null), true), pingIntervalSeconds,
				pingIntervalSeconds, TimeUnit.SECONDS);
		if (statusListener != null) {
			statusListener.connectedToServer(serverIp, serverPort);
		}
	}

	/**
	 * Disconnects once what was sent is written.
	 */
	public void stop() {
		close(false);
	}

	/**
	 * Disconnects at once.
	 */
	public void kill() {
		close(true);
	}

	/**
	 * Synchronized with start(), so a stop during a connect waits for it to finish.
	 */
	private synchronized void close(boolean immediately) {
		if (pinger != null) {
			pinger.shutdownNow();
			pinger = null;
		}
		if (session != null) {
			// The session field is not cleared here; sessionClosed() does that when MINA reports
			// the close.
			session.close(immediately).awaitUninterruptibly(CONNECT_TIMEOUT_MS);
		}
		if (connector != null) {
			connector.dispose();
			connector = null;
		}
	}

	private SmartAMMTelegram telegram(SmartAMMTelegram.TelegramType type, byte[] payload) {
		SmartAMMTelegram telegram = new SmartAMMTelegram(type);
		telegram.sourceSAP(GatewaySapId.GwApp.valueInt());
		telegram.destinationSAP(GatewaySapId.IpServer.valueInt());
		telegram.payload(payload);
		return telegram;
	}

	/**
	 * Sends a telegram as the gateway.
	 * @param numbered true to give it the gateway's next telegram number and SmartAMM version; false
	 *            to send it as it is, as an ACK
	 * @return whether it was handed to the connection
	 */
	public boolean send(SmartAMMTelegram telegram, boolean numbered) {
		IoSession current = session;
		boolean sent = false;
		if (current != null && current.isConnected()) {
			// The lock keeps numbering and encryption in step between the ping thread, the I/O
			// thread and callers; the write itself happens outside it.
			synchronized (this) {
				if (numbered) {
					// Wraps around: at MAX or above the next number is MIN, otherwise it grows by
					// one, so MIN, MIN+1 and so on follow the wrap.
					telegramNumber = telegramNumber >= SmartAMMTelegram.TELEGRAM_NUMBER_MAX ? SmartAMMTelegram.TELEGRAM_NUMBER_MIN : telegramNumber + 1;
					telegram.setTelegramNumber(telegramNumber);
					telegram.setVersionNumber(version);
				}
				if (crypto != null && crypto.hasValidCryptoSession()) {
					crypto.encryptTelegram(telegram);
				}
			}
			current.write(telegram);
			sent = true;
		}
		// The listener hears of every attempt, with sent false when there was no connected
		// session.
		if (statusListener != null) {
			statusListener.txTelegram(telegram, sent);
		}
		return sent;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		if (!(message instanceof SmartAMMTelegramProtocol)) {
			log.warn("Gateway simulator {} got no telegram: {}", eui, message);
			return;
		}
		SmartAMMTelegram telegram = ((SmartAMMTelegramProtocol) message).getSmartAMMTelegram();
		// negotiateKey() decrypts other telegrams in place and returns false, so only Control
		// telegrams stop here.
		if (crypto != null && negotiateKey(telegram)) {
			return;
		}
		if (statusListener != null) {
			statusListener.rxTelegram(telegram);
		}
		// Time requests from the server are acknowledged too; ACKs go unnumbered, so they do not
		// advance telegramNumber.
		if (telegram.ackRequired() || telegram.type() == SmartAMMTelegram.TelegramType.TimeRequest) {
			send(telegram.getAck(), false);
		}
		if (telegram.type() == SmartAMMTelegram.TelegramType.Message) {
			answer(new SmartAMMTelegramProtocol(telegram));
		}
	}

	/**
	 * @return whether the telegram belonged to the key negotiation
	 */
	private boolean negotiateKey(SmartAMMTelegram telegram) {
		if (telegram.type() != SmartAMMTelegram.TelegramType.Control) {
			if (telegram.hasEncryptionHeader()) {
				crypto.decryptTelegram(telegram);
			}
			return false;
		}
		TelegramCryptoManager.KeyNegotiationResult result = crypto.processKeyNegotiationTelegram(telegram);
		// Only a finished negotiation makes the crypto session valid; from then on send()
		// encrypts.
		if (result.cryptoResult == CryptoResult.KeyNegotiation_Done) {
			crypto.setCryptoSessionAsValid();
		}
		if (result.response != null) {
			// The negotiation reply is numbered like any other gateway telegram.
			send(result.response, true);
		}
		return true;
	}

	private void answer(SmartAMMTelegramProtocol request) throws ProtocolPartException {
		// Null when the request carries no payload or several parts, and then nothing is answered.
		IProtocolPart payload = request.getSinglePayload();
		if (payload == null) {
			return;
		}
		for (IProtocolPartResponseSimulator simulator : responseSimulators) {
			// Every response of every simulator goes out as its own telegram, in the order the
			// simulators were added.
			for (IProtocolPart response : simulator.getResponses(payload)) {
				SmartAMMTelegramProtocol reply = new SmartAMMTelegramProtocol();
				// Source and destination SAPs are swapped so the reply returns to the requesting
				// service.
				reply.setSourceSAP(request.getDestSAP());
				reply.setDestSAP((byte) request.getSourceSAPbyte());
				reply.setSmartAMMPayload(response);
				send(reply.getSmartAMMTelegram(), true);
			}
		}
	}

	@Override
	public void sessionClosed(IoSession closed) throws Exception {
		// A close of an earlier session is ignored so it cannot clear the current one; the pinger
		// is stopped but left set, and close() shuts it down again harmlessly.
		if (closed == session) {
			session = null;
			if (pinger != null) {
				pinger.shutdownNow();
			}
			log.debug("Gateway simulator {} disconnected from {}:{}", eui, serverIp, serverPort);
			if (statusListener != null) {
				statusListener.disconnectedFromServer(serverIp, serverPort);
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession failed, Throwable cause) throws Exception {
		log.warn("Gateway simulator {}: {}", eui, cause.toString());
		// Closing at once leads MINA to call sessionClosed(), which clears the session and tells
		// the listener.
		failed.close(true);
	}
}
