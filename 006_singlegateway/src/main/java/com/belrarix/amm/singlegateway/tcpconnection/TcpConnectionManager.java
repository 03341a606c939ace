/*
 * Accepts TCP connections from a gateway on one port using a MINA NIO acceptor whose codec filter
 * turns the byte stream into telegram objects and back. At most one session is kept in the session
 * field. sessionOpened sets it, sessionClosed clears it from I/O threads, and transmitTelegram and
 * shutdown read it. Received parts go to the optional monitor and then to the proxy, and any
 * gateway id found in an announce part is passed on. startTcp must run first: after a successful
 * bind it registers this object as the proxy's telegram transmitter, and sessionOpened registers
 * it again for each accepted session.
 */
package com.belrarix.amm.singlegateway.tcpconnection;

import com.belrarix.amm.singlegateway.filters.AMMTelegramDecoder;
import com.belrarix.amm.singlegateway.filters.AMMTelegramEncoder;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayMonitor;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayProxy;
import com.belrarix.amm.singlegateway.interfaces.ITelegramTransmitter;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.gateway.GatewayDeviceAnnounce;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.zigbee.EUI64Address;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpConnectionManager implements IoHandler, ITelegramTransmitter {

	private static Logger log = LoggerFactory.getLogger(TcpConnectionManager.class);
	
	private int tcpListenPort;
	private SocketAcceptor tcpAcceptor;
	/**
	 * The one accepted gateway connection, or null when none is open; a newer session from the
	 * same host replaces it.
	 */
	private IoSession session;
	private ISingleGatewayProxy gatewayProxy;
	/**
	 * Learned from GatewayDeviceAnnounce parts and reset to null when the current session closes.
	 */
	private EUI64Address gatewayId = null;
	
	/**
	 * Optional; while null, no rx, tx or error notifications are made.
	 */
	private ISingleGatewayMonitor gatewayMonitor = null;
	
	/**
	 * Constructor for the TCP Connection Manager
	 * 
	 * @param tcpListenPort
	 * @param gatewayProxy
	 * 
	 * @throws UnknownHostException
	 */
	public TcpConnectionManager(int tcpListenPort, ISingleGatewayProxy gatewayProxy) throws UnknownHostException {
		// Only stores settings; no socket exists until startTcp is called.
		this.tcpListenPort = tcpListenPort;
		this.gatewayProxy = gatewayProxy;
	}
	
	public void setGatewayMonitor(ISingleGatewayMonitor gatewayMonitor) {
		this.gatewayMonitor = gatewayMonitor;
	}
	
	/** 
	 * Handles the heavy lifting of creating the actual tcp socket. Throws IOException on errors
	 * so that appropriate handling of the error can be handled outside this class. 
	 * 
	 * @return true if the listener was bound, false if it was already running
	 * @throws IOException
	 */
	private boolean _startTcp() throws IOException {
		
		// A second start while active returns false without creating another acceptor.
		if(this.isRunning()) {
			log.debug("TCP Acceptor is already running. Cannot be started again.");
			return false;
		}
		
    	tcpAcceptor = new NioSocketAcceptor();
        // Address reuse lets the port be bound again right after a previous listener on it was
        // closed.
        tcpAcceptor.setReuseAddress(true);
    	// After 10 seconds with neither reads nor writes MINA calls sessionIdle, which here only
    	// logs.
    	tcpAcceptor.getSessionConfig().setBothIdleTime(10);
    	tcpAcceptor.getSessionConfig().setKeepAlive(false);
    	// A negative linger value turns SO_LINGER off, so closing a socket does not wait for
    	// unsent data.
    	tcpAcceptor.getSessionConfig().setSoLinger(-1);
    	
    	// Checked once at start, so turning on trace logging later does not add the logging
    	// filter.
    	if(log.isTraceEnabled()) {
    		tcpAcceptor.getFilterChain().addLast( "logger", new LoggingFilter() );
    	}
    	// The codec means messageReceived gets decoded parts and session.write accepts a
    	// SmartAMMTelegram.
    	tcpAcceptor.getFilterChain().addLast("AMM Telegram filter", new ProtocolCodecFilter(
				new AMMTelegramEncoder(),
				new AMMTelegramDecoder()));
    	tcpAcceptor.setHandler(this);
    	
    	try {
    		// A port-only address binds on all local interfaces.
    		InetSocketAddress address = new InetSocketAddress(tcpListenPort);
			tcpAcceptor.bind( address );
			log.info("TCP listener bound to port {}", tcpListenPort);
			return true;
		} catch (IOException e) {
			log.error("Unable to bind the TCP listener to port " + tcpListenPort, e);
			// Rethrown so startTcp can log it and report false.
			throw e;
		}
	}
	
	/**
	 * Public method to use for starting the close down gateway on TCP 
	 * 
	 * @return true if the start was successful, otherwise false
	 */
	public boolean startTcp() {
		
		boolean success = false;
		
		try {
			if (!_startTcp()) {
				log.warn("Failed starting TCP transceiver");
				return false;
			}
			
			// The proxy gets this transmitter only once the bind has succeeded.
			gatewayProxy.setTelegramTransmitter(this);
			success = true;
		} catch (IOException e) {
			log.warn("An IOException occured during startTcp", e);
		}
		return success;
	}
	
	/**
	 * Shutdown the TCP transceiver
	 */
	public void shutdown() {
		log.debug("Shutting down TcpConnectionManager");
		// The session is read once: sessionClosed clears the field from an I/O thread.
		IoSession currentSession = session;
		if(currentSession != null) {
			// close(true) closes at once without flushing queued writes; cleanup then runs in
			// sessionClosed.
			currentSession.close(true); // Force close the session
		}
		if (tcpAcceptor != null) {
			// unbind stops accepting new connections, and dispose releases the acceptor's I/O
			// resources.
			tcpAcceptor.unbind();
			
			// dispose is skipped when disposal is already finished or under way.
			if(tcpAcceptor.isDisposed() || tcpAcceptor.isDisposing()) {
				// Nothing
			} else {
				tcpAcceptor.dispose();
			}
		}
	}
	
	/**
	 * False before startTcp and after the acceptor has been disposed.
	 */
	public boolean isRunning(){
		if(tcpAcceptor != null){
			return tcpAcceptor.isActive();
		}
		return false;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		if(message instanceof IProtocolPart) {
			IProtocolPart part = (IProtocolPart) message;
			log.trace("Got message from: {}", session.getId());

			ProtocolPartFilter filter = new ProtocolPartFilter();
	        filter.addProtocolPartClassToFilter(GatewayDeviceAnnounce.class);
	        // When the part holds a GatewayDeviceAnnounce, its id is passed to updateGatewayId
	        // before the part is forwarded.
	        if(filter.runFilter(part)) {
	    		updateGatewayId(filter.getProtocolPart(GatewayDeviceAnnounce.class).getId());
	        }
	        
			// The monitor is notified before the proxy gets the part.
			if(gatewayMonitor != null) {
				gatewayMonitor.rxMessage(((SmartAMMTelegramProtocol) message).getSmartAMMTelegram());
			}
			
			if (gatewayProxy != null) {
				gatewayProxy.receiveTelegram(part);
			}
		} else {
			log.error("Something else than a known telegram got through the telegram parsing - maybe this is a good time for some unit testing?");
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		log.trace("Message sent");
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {

		// Sessions that were rejected or replaced also close here, but only the current one resets
		// state. For example, a reconnect from the same host sets the field to the new session
		// first, so the old session's close falls to the else branch and the proxy is not told of
		// a disconnect.
		if (this.session == session) {
			
			log.debug("Current session [id:{}, created:{}] has been closed. Set current session to null and inform proxy that gateway was disconnected", session.getRemoteAddress(), new Date(session.getCreationTime()));
			this.session = null;
			if(gatewayProxy != null) {
				gatewayProxy.gatewayDisconnected();
			}
			// Clearing the id makes the next announce report it to the proxy again, even if it is
			// unchanged.
			gatewayId = null;
		} else {
			log.debug("Unknown session [id:{}, created:{}] has been closed.", session.getRemoteAddress(), new Date(session.getCreationTime()));
		}
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		log.debug("Session [id:{}] has been created", session.getRemoteAddress());
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		log.trace("Session [id:{}] is idle", session.getRemoteAddress());
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		
		// Stays null when the remote address is not an InetSocketAddress.
		InetSocketAddress address = null;
		if (session.getRemoteAddress() instanceof InetSocketAddress) {
			address = (InetSocketAddress) session.getRemoteAddress();
		}
		
		log.debug("Session [id:{}] has been opened", address);
		
		// Only one gateway session is held at a time.
		if (this.session != null) {
			
			InetSocketAddress currentAddress = null;
			if (this.session.getRemoteAddress() instanceof InetSocketAddress) {
				currentAddress = (InetSocketAddress) this.session.getRemoteAddress();
				
				// Only the host IP is compared, not the port. A new connection from the same host
				// counts as that gateway reconnecting.
				if (currentAddress.getAddress().equals(address.getAddress())) {
					
					log.debug("Got new session from current gateway ["+getGatewayId()+"]. Close old session [id:{}] and accept new session [id:{}]", currentAddress, address);
					IoSession oldSession = this.session;
					// The field is set before the old session is closed so that the old session's
					// sessionClosed sees a mismatch and keeps the new state.
					this.session = session;
					oldSession.close(true);
					
					// This path does not call updateGatewayConnectionAddress; only the first
					// acceptance reports the address.
					gatewayProxy.setTelegramTransmitter(this);
					return;
				}
			}
			
			log.debug("A session [id:{}] for gateway ["+getGatewayId()+"] is already open. Reject new session [id:{}]", currentAddress, address);
			// A connection from a different host is rejected while a session is held; its close is
			// logged as an unknown session.
			session.close(true);
		} else {
			log.debug("No existing session. Accept new session [id:{}]", address);
			
			this.session = session;
			// The proxy hears of the address and transmitter only when the remote address is an
			// InetSocketAddress.
			if (gatewayProxy != null && address != null) {
				gatewayProxy.updateGatewayConnectionAddress(ConnectionAddressFormat.TCP_IP, address.toString());
				gatewayProxy.setTelegramTransmitter(this);
			}
		}
	}

	@Override
	public synchronized boolean transmitTelegram(IProtocolPart part) {
		
		// Any part that is not a SmartAMMTelegramProtocol returns false without a write.
		if (part instanceof SmartAMMTelegramProtocol) {
			boolean transmitted = false;
			
			// Extract telegram
			SmartAMMTelegram smartAMMTelegram = null;
			try {
				smartAMMTelegram = ((SmartAMMTelegramProtocol) part).getSmartAMMTelegram();
			} catch (ProtocolPartException e) {
				e.printStackTrace();
				return false;
			}
			
			if (smartAMMTelegram == null) {
				log.warn("Cannot transmit null telegram");
				return false;
			}
			
			// A local copy is used because sessionClosed may set the field to null during the
			// write.
			IoSession currentSession = session;
			if (currentSession == null) {
				log.warn("Cannot transmit telegram with TG number [{}] with null session", smartAMMTelegram.getTelegramNumber());
				return false;
			}
			
			try{
				// The monitor records the attempt before the write, so failed sends are reported
				// too.
				if(gatewayMonitor != null) {
					gatewayMonitor.txMessage(smartAMMTelegram);
				}
				WriteFuture future = currentSession.write(smartAMMTelegram).await();
				
				// Success needs the write to be done and the session still connected. Otherwise
				// the session is force-closed, and if it is the current one, sessionClosed tells
				// the proxy of the disconnect.
				if (currentSession.isConnected() && future.isWritten()) {
					transmitted = true;
					log.trace("Telegram with TG number [{}] transmitted", smartAMMTelegram.getTelegramNumber());
				} else {
					log.debug("Failed sending telegram with TG number [{}]. Closing session", smartAMMTelegram.getTelegramNumber());
					currentSession.close(true);
				}
				
			} catch (InterruptedException e) {
				// An interrupted wait also closes the session and returns false.
				currentSession.close(true);
				log.error("Exception occured while sending a TCP telegram with TG number [" + smartAMMTelegram.getTelegramNumber() + "].", e);
			}
			return transmitted;
		}
		return false;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable e) throws Exception {
		// The error is only logged and reported to the monitor; the session stays open here.
		log.info("Exception Caught: session {}, throwable {}", session, e);
		if(gatewayMonitor != null) {
			gatewayMonitor.connectionErrorDetected(new Exception(e));
		}
	}

	private void updateGatewayId(EUI64Address gatewayId) {
		// The proxy is told only when the id changes. For example, announces carrying A, A and
		// then B lead to two calls to updateGatewayId on the proxy.
		if(null==this.gatewayId || false == this.gatewayId.equals(gatewayId)) {
			this.gatewayId = gatewayId;
			log.debug("New Gateway Id detected: {}. Updating Single Gateway Proxy", this.gatewayId);
			gatewayProxy.updateGatewayId(this.gatewayId);
		}
		
	}
	
	@Override
	public EUI64Address getGatewayId() {
		return gatewayId;
	}
	
	@Override
	public boolean closeConnection() {
		// Returning true means a close was requested; the session clears asynchronously in
		// sessionClosed.
		if (session != null) {
			log.debug("Closing connection as requested");
			session.close(true);
			return true;
		} else {
			log.debug("No session to close");
		}
		return false;
	}

}
