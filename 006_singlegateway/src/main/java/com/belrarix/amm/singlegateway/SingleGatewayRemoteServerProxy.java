/*
 * Bridges telegrams between a gateway and a remote backend server over an Apache MINA connection.
 * Telegrams from the gateway enter through receiveTelegram and are put on an ActiveQueue. The
 * queue's subscriber writes each one to the server session, but only while online. Telegrams
 * decoded from the server arrive in messageReceived and are handed to the current
 * ITelegramTransmitter. A daemon thread started by start() runs the reconnect loop in run(),
 * driven by connectionMode and the gatewayConnected flag, which setTelegramTransmitter,
 * updateGatewayId and gatewayDisconnected update. The object's monitor guards serverSession, the
 * transmitter, connect and disconnect.
 */
package com.belrarix.amm.singlegateway;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.common.queue.ActiveQueue;
import com.belrarix.amm.common.queue.IActiveQueueSubscriber;
import com.belrarix.amm.singlegateway.filters.AMMTelegramDecoder;
import com.belrarix.amm.singlegateway.filters.AMMTelegramEncoder;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayProxy;
import com.belrarix.amm.singlegateway.interfaces.ITelegramTransmitter;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.address.IpEndpointAddress;
import com.belrarix.amm.transport.address.IpNetworkAddress;
import com.belrarix.amm.transport.address.TcpEndpointAddress;
import com.belrarix.amm.transport.address.UdpEndpointAddress;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.TransportStatus;
import com.belrarix.zigbee.EUI64Address;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.AbstractIoAcceptor;
import org.apache.mina.core.service.AbstractIoConnector;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the client interface between the gateway and specific backend server
 * 
 */
public class SingleGatewayRemoteServerProxy  implements IoHandler, Runnable, ISingleGatewayProxy {

	private static Logger log = LoggerFactory.getLogger(SingleGatewayRemoteServerProxy.class);
	
	/**
	 * Static and public, so one choice of TCP or UDP applies to every instance; connect() reads it
	 * only when it first builds the connector, so a later change does not affect an existing
	 * connector.
	 */
	public static IpNetworkAddress.IpProtocol IP_PROTOCOL = IpNetworkAddress.IpProtocol.TCP;
	
	/**
	 * Each telegram added here is passed to sendQueueSubscriber, which writes it only if online()
	 * holds at that moment; a telegram taken from the queue while offline is neither written nor
	 * re-queued.
	 */
	private ActiveQueue<SmartAMMTelegram> sendQueue;
	private IActiveQueueSubscriber<SmartAMMTelegram> sendQueueSubscriber;

	private IpEndpointAddress ipEndpointAddress;
	private AbstractIoConnector connector;
	private AbstractIoAcceptor acceptor;
	/**
	 * Null whenever disconnected; set only by connect() after a successful connect and cleared
	 * only by disconnect().
	 */
	private IoSession serverSession;
	private Object sendSyncObj;
	private InetAddress serverIp;
	private int serverPort;
	private Thread proxyThread;
	
	/**
	 * Volatile because start() and stop() change it on caller threads while the proxy thread polls
	 * it in run() and holdConnection().
	 */
	private volatile boolean isStarted;
	
	public enum ConnectionMode { NoConnection, HoldConnection, HoldConnectionWhenGatewayConnected };
	
	private ConnectionMode connectionMode = ConnectionMode.NoConnection;
	private ITelegramTransmitter gatewayTransmitter;
	/**
	 * Becomes true once a transmitter or a gateway ID has been supplied, and false after
	 * gatewayDisconnected; in HoldConnectionWhenGatewayConnected mode run() reconnects only while
	 * it is true.
	 */
	private boolean gatewayConnected = false;

	/**
	 * The host name is resolved right away, so an unresolvable name fails construction with
	 * UnknownHostException rather than failing later in connect().
	 */
	public SingleGatewayRemoteServerProxy(String serverHost, int serverPort) throws UnknownHostException {
		this();
		this.serverIp = InetAddress.getByName(serverHost);
		this.serverPort = serverPort;
		setConnectionMode(ConnectionMode.HoldConnectionWhenGatewayConnected);
	}
	
	/**
	 * Leaves serverIp null and serverPort 0, so setServerIp and setServerPort must be called
	 * before the first connect(), which builds the endpoint from them once and then reuses it.
	 */
	public SingleGatewayRemoteServerProxy() {
		sendSyncObj = new Object();
		setupSendQueue();
		
		isStarted = false;
		connectionMode = ConnectionMode.NoConnection;
	}
	
	/**
	 * Start a thread that actively attempts to connect to the configured server when being disconnected
	 */
		/* (non-Javadoc)
		 * @see com.belrarix.amm.singlegateway.ISingleGatewayProxy#start()
		 */
		@Override
		public synchronized boolean start() {
			
			// Checks thread liveness rather than isStarted, so a start() soon after stop() is
			// refused while the old thread is still finishing its current sleep.
			if (isRunning()) { 
				log.warn("Cannot start, since the proxyThread is already running");
				return false; 
			}
			isStarted = true;
			proxyThread = new Thread(this, "Single Gateway Remote Server Proxy");
			proxyThread.setDaemon(true);
			proxyThread.start();
			log.debug("Single Gateway Remote Server Proxy started!");
			
			return true;
		}
		
		/* (non-Javadoc)
		 * @see com.belrarix.amm.singlegateway.ISingleGatewayProxy#stop()
		 */
		@Override
		public synchronized boolean stop() {
			// Clearing the flag lets run() and the retry loop in holdConnection exit at their next
			// check; the thread is not interrupted, so it may first finish a sleep of up to 2
			// seconds.
			isStarted = false;
			disconnect();
			
			log.debug("Single Gateway Remote Server Proxy stopping!");
			return true;
		}
		
		/* (non-Javadoc)
		 * @see com.belrarix.amm.singlegateway.ISingleGatewayProxy#isRunning()
		 */
		@Override
		public boolean isRunning() {
			return (proxyThread != null && proxyThread.isAlive());
		}
	/**
	 * Setup the outbound queue holding messages to send to the server
	 */
	private void setupSendQueue() {
		sendQueueSubscriber = new IActiveQueueSubscriber<SmartAMMTelegram>() {
			
			@Override
			public void elementFromQueue(SmartAMMTelegram telegram) {
				// Holding the proxy's monitor keeps disconnect() from clearing serverSession
				// between the online() check and the write.
				synchronized(SingleGatewayRemoteServerProxy.this) {
					if (online()) {
						log.debug("Gateway Remote Server Proxy sending: " + telegram);
						serverSession.write(telegram);
					}
				}
			}
		};
		sendQueue = new ActiveQueue<SmartAMMTelegram>(sendQueueSubscriber, "Outbound queue");
	}
	
	/**
	 * Gets the mode that defines how the gateway retains connection to the SMART AMM server
	 * @return
	 */
	public ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	/**
	 * Sets the mode that defines how the gateway retains connection to the SMART AMM server
	 * @param connectionMode
	 */
	public void setConnectionMode(ConnectionMode connectionMode) {
		this.connectionMode = connectionMode;
	}
	
	/**
	 * @return the serverIp
	 */
	public InetAddress getServerIp() {
		return serverIp;
	}

	/**
	 * @param serverIp the serverIp to set
	 */
	public void setServerIp(InetAddress serverIp) {
		this.serverIp = serverIp;
	}

	/**
	 * @return the serverPort
	 */
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * @param serverPort the serverPort to set
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}		
	
	/**
	 * Get the ID
	 * @return
	 */
	public String getId() {
		// Used only in log messages; gives "n/a" when no transmitter is attached or the
		// transmitter has no gateway ID yet.
		return (gatewayTransmitter != null && gatewayTransmitter.getGatewayId() != null) ? gatewayTransmitter.getGatewayId().toString() : "n/a";
	}
	
	synchronized public boolean online() {
		return (serverSession != null && serverSession.isConnected());
	}
	
	protected synchronized void disconnect() {
		
		// close(true) closes the session at once, without flushing writes still pending; the null
		// check makes the call harmless when no session exists.
		synchronized(sendSyncObj) {
			if (serverSession != null) {
				serverSession.close(true);
				serverSession = null;
			}
		}
	}
	
	
	/**
	 * Returns true both when already online and when a new connection succeeds, and false when
	 * setup, the connect or the wait fails. The connector is built lazily on the first call and
	 * reused afterwards, so later calls only reconnect.
	 */
	synchronized public boolean connect() {

		boolean connected = true;
		
		if (!online()) {
			
			// Create the connector
			if (connector == null) {
				
				int count = 0;
				LoggingFilter loggingFilter = new LoggingFilter();
				ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(new AMMTelegramEncoder(), new AMMTelegramDecoder());
				
				// Specifically for UDP protocol
				if (IP_PROTOCOL == IpNetworkAddress.IpProtocol.UDP) {

					// The connector and acceptor below share the same logging and codec filter
					// instances.
					ipEndpointAddress = new UdpEndpointAddress(serverIp, serverPort);

					// client. send to the concentrator port. 
					connector = new NioDatagramConnector();
					
					if (log.isDebugEnabled()) {
						connector.getFilterChain().addLast( "Logging", loggingFilter);
					}
					connector.getFilterChain().addLast("AMM Filter", codecFilter);
				
					// Server side also. bind to the listening port
					acceptor = new NioDatagramAcceptor();
					if (log.isDebugEnabled()) {
						acceptor.getFilterChain().addLast( "Logging", loggingFilter );
					}
					acceptor.getFilterChain().addLast("AMM Filter", codecFilter);
					
					// The acceptor gets this proxy as its handler too, so datagrams arriving on
					// the bound port also reach messageReceived.
					acceptor.setHandler(this);

					try {
						// The UDP acceptor listens on all local addresses at the same port that
						// the connector then targets.
						acceptor.bind(new InetSocketAddress(ipEndpointAddress.getPort()));
					} catch (IOException e) {
						// Disposing and nulling both objects makes the connector == null check
						// below return false, so the next call rebuilds everything from scratch.
						connector.dispose();
						acceptor.dispose();
						acceptor = null;
						connector = null;
						log.debug("An error occured while creating udp listener", e);
					}
				}
				// Specifically for TCP protocol
				else if (IP_PROTOCOL == IpNetworkAddress.IpProtocol.TCP) {
					ipEndpointAddress = new TcpEndpointAddress(serverIp, serverPort);
					connector = new NioSocketConnector();
					if (log.isDebugEnabled()) {
						connector.getFilterChain().addLast( "Logging", loggingFilter);
					}
					connector.getFilterChain().addLast("AMM Filter", codecFilter);
				}
				
				// Connector could not be created, retry on the next call
				if (connector == null) {
					// Reached when the UDP bind failed, or when IP_PROTOCOL is neither UDP nor
					// TCP.
					return false;
				}
				
				// This section is for both TCP and UDP
				connector.setHandler(this);
			}
			
			try
			{
				// await() blocks the caller while it holds this object's monitor, so other
				// synchronized methods wait up to about 3 seconds for a connect attempt to end.
				connector.setConnectTimeoutMillis(3000L);
				ConnectFuture future = connector.connect(new InetSocketAddress(ipEndpointAddress.getAddress(), ipEndpointAddress.getPort()));
				// A refused or timed-out connect shows up as isConnected() being false rather than
				// as an exception.
				connected = future.await().isConnected();
				if (connected) {
					serverSession = future.getSession();
					log.debug("Remote Host connected {}", getId());
				}
				else {
					log.debug("Remote Host could not connect {}", getId());
				}
			} 
			catch (InterruptedException e) {
				log.debug("A timing error occured while connecting", e);
				connected = false;
			}
		}
		else
		{
			log.debug("Connection is already online - cannot call connect() again");
		}
		
		return connected;
	}


	/**
	 * A null telegram is rejected without queueing; true only means the telegram was queued, not
	 * that it reached the server.
	 */
	private boolean sendToServer(SmartAMMTelegram telegram) {
		
		if (telegram != null)
		{
			return sendQueue.add(telegram);
		}
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#exceptionCaught(org.apache.mina.core.session.IoSession, java.lang.Throwable)
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable e) throws Exception {
		log.error("Single Gateway Remote Server Proxy. An exception occured: " + e.getMessage());
		log.trace(Tools.toString(e));
		
		// Any session exception drops the connection, after which holdConnection reconnects if the
		// connection mode still allows it.
		disconnect();
	}

	/**
	 * Synchronized so gatewayDisconnected cannot clear the transmitter in the middle of a call;
	 * with no gateway attached it returns false and the server telegram is dropped.
	 */
	private synchronized boolean _sendGatewayMessage(SmartAMMTelegramProtocol protocol) {
		
		if (gatewayTransmitter != null) {
			return gatewayTransmitter.transmitTelegram(protocol);
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#messageReceived(org.apache.mina.core.session.IoSession, java.lang.Object)
	 */
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {

		if (message instanceof SmartAMMTelegramProtocol) {
			SmartAMMTelegramProtocol protocol = SmartAMMTelegramProtocol.class.cast(message);
			
			log.debug("Got a SmartAMMtelegram of the type: " + protocol.getType() + " RemoteHost {}", getId());

			// The status is only logged: it stays Transmission unless the gateway transmitter
			// accepted the telegram.
			TransportStatus status = TransportStatus.Transmission; 
			
			if (_sendGatewayMessage(protocol)) {
				status = TransportStatus.Transmitted;
			}
			log.trace("Message send with status {}", status);
		}
		else { 
			log.error("Got an unknown message type from " + session.getRemoteAddress().toString() + " of type: " + message.getClass().getName());
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#messageSent(org.apache.mina.core.session.IoSession, java.lang.Object)
	 */
	@Override
	public void messageSent(IoSession session, Object o) throws Exception {
		
		log.debug("Remote Server Proxy message sent. RemoteHost {}", getId());
		log.trace(Tools.toString(session));
		log.trace(Tools.toString(o));
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#sessionClosed(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		
		log.debug("Remote Server Proxy session closed. RemoteHost {}", getId());
		log.trace(Tools.toString(session));
		
		// A close from the server side clears serverSession, so online() turns false and the
		// reconnect loop in holdConnection can resume.
		disconnect();
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#sessionCreated(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		
		log.debug("Remote Server Proxy session create. RemoteHost {}", getId());
		log.trace(Tools.toString(session));
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#sessionIdle(org.apache.mina.core.session.IoSession, org.apache.mina.core.session.IdleStatus)
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		
		log.debug("Remote Server Proxy session idle. RemoteHost {}", getId());
		log.trace(Tools.toString(session));
		log.trace(Tools.toString(status));
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#sessionOpened(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		
		log.debug("Remote Server Proxy session opened. RemoteHost {}", getId());
		log.trace(Tools.toString(session));
	}

	@Override
	public void run() {
		
		// Each pass handles one connect-and-hold cycle, then checks the mode again, so a change of
		// mode or of gatewayConnected takes effect between cycles.
		while (isStarted) {
			switch(connectionMode) {
					
				// With the gateway down it waits 1 second and re-checks; otherwise the missing
				// break lets control fall through to the HoldConnection case.
				case HoldConnectionWhenGatewayConnected:
					if (!gatewayConnected) {
						log.debug("Connection to {}:{} not re-established, since sateway connection is down", serverIp, serverPort);
						sleep(1000);
						break;
					}
					// do this as 'reuse' of HoldConnection mode

				case HoldConnection:
					holdConnection();
					break;
					
				default:
				}
			}
		
		log.debug("Remote Server Proxy has stopped! RemoteHost {}", getId());
	}

	/**
	 * The first loop retries every 2 seconds. With the 3 second connect timeout, a failed attempt
	 * takes about 5 seconds. It stops once started is cleared, a connection is up, or the gateway
	 * drops in gateway-dependent mode. The second loop polls every second until the session is
	 * lost, then returns so run() can decide again.
	 */
	private void holdConnection() {
		
		// keep trying to connect while started and the hold mode still applies
		while (isStarted && !online() && (gatewayConnected || connectionMode == ConnectionMode.HoldConnection)) {
			log.debug("Attempting to connect to {}:{}", serverIp, serverPort);
			connect();
			sleep(2000);
		}
		while (online()) {
			// sleep until disconnected
			sleep(1000);
		}
	}
	
	private void sleep(long millis) {
		
		try {
			// An interrupt only ends the sleep early; the interrupt flag is cleared and nothing
			// else happens.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// ignore this
		}
	}

	/**
	 * Only SmartAMMTelegramProtocol parts are forwarded; other parts, and parts whose telegram
	 * cannot be extracted, return false.
	 */
	@Override
	public boolean receiveTelegram(IProtocolPart part) {
		
		if (part instanceof SmartAMMTelegramProtocol) {
			try {
				return sendToServer(((SmartAMMTelegramProtocol)part).getSmartAMMTelegram());
			} catch (ProtocolPartException e) {
				e.printStackTrace();
			}
		}		
		return false;
	}

	/**
	 * Connects at once on the caller's thread instead of waiting for the run loop, so the caller
	 * can block for up to the connect timeout.
	 */
	@Override
	synchronized public void setTelegramTransmitter(ITelegramTransmitter gatewayTransmitter) {
		
		this.gatewayTransmitter = gatewayTransmitter;
		this.gatewayConnected = true;
		
		// If not connected to the server, start connecting now
		if (!online()) {
			log.debug("Force connecting to {}:{} since telegram transmitter has been updated", serverIp, serverPort);
			connect();
		}
	}

	@Override
	synchronized public void updateGatewayId(EUI64Address address) {
		updateGatewayId(address.toString());
	}

	/**
	 * The ID itself is not stored here, since getId reads it from the transmitter; the call only
	 * triggers a connect and marks the gateway as connected.
	 */
	@Override
	synchronized public void updateGatewayId(String gatewayId) {
		// If not connected to the server, start connecting now
		if (!online()) {
			log.debug("Force connecting to {}:{} since Gateway ID has been updated to " + gatewayId, serverIp, serverPort);
			connect();
		}
		else {
			log.trace("Update Gateway ID to {} ignored", gatewayId);
		}
		this.gatewayConnected = true;
	}
	
	/**
	 * Clearing the transmitter makes server telegrams drop in _sendGatewayMessage, and clearing
	 * gatewayConnected stops reconnects in HoldConnectionWhenGatewayConnected mode.
	 */
	@Override
	synchronized public void gatewayDisconnected() {
		
		log.debug("Disconnecting connection to remote server {}:{}, since gateway connection was disconnected", serverIp, serverPort);
		this.gatewayConnected = false;
		this.gatewayTransmitter = null;
		disconnect();
	}

	@Override
	public void updateGatewayConnectionAddress(ConnectionAddressFormat format, String address) {
		
		// Only logging here
		log.debug("Gateway connection address updated to {} - format [{}]", address, format );
	}

}
