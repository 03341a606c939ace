package com.belrarix.amm.singlegateway.server;

import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayProxy;
import com.belrarix.amm.singlegateway.interfaces.ITelegramTransmitter;
import com.belrarix.amm.singlegateway.uartconnection.UartTransceiver;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.TransportStatus;
import com.belrarix.zigbee.EUI64Address;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SingleGatewayServer class.
 * 
 * Implements the server part of the Single Gateway Server Protocol.
 * Starts a server thread that listens for client connections. Handles the data 
 * exchange between the client and the TelegramTransmitter object. The client connection runs in its own thread.
 * Only one client connection is accepted at a time.
 */
public class SingleGatewayServer implements Runnable, ISingleGatewayProxy {
	private static final int LISTENER_DEFAULT_PORT = 65000;
	private static final int LISTENER_PORT_MAX_OFFSET = 10;
	private static final int ConnectMaxCount = 1;

	private static Logger log = LoggerFactory.getLogger(SingleGatewayServer.class);
	// Listener port data
	private int initialListenerPort, listenerPortOffset, listenerMaxPortOffset;
	private int listenerPort = -1;
	private ITelegramTransmitter myTelegramTransmitter = null;


	// The client connection
	private SingleGatewayServerConnection connection = null;

	// The telegram handler
	private ServerTelegramHandler telegramHandler = null;
	// Connection
	private ConnectionAddressFormat connectionAddressFormat = ConnectionAddressFormat.GenericTextAddress;
	private String connectionAddress = "None";

	// Thread
	private Thread myThread = null;

	// Server socket and status
	private ServerSocket listeningSocket; 
	private boolean doRun = false;

	/**
	 * Constructor that takes a flag that sets whether tolerance to port used cases should be used or not.
	 * 
	 * @param usePortOffset If true the default listener port and up to the default max port offset are tried to find an available port.
	 * If false only use the default listener port setting.
	 */
	public SingleGatewayServer(boolean usePortOffset) {
		this(-1, usePortOffset ? -1 : 0);
	}

	/**
	 * Constructor taking listening port and max port offset as parameters. No connection address is set (will default to "None").
	 * 
	 * The server will select the first available network port from 'initial' to 'initial' + 'max offset' port.
	 * 
	 * @param initialListenerPort Initial server listener port. If not positive use the default port (65000)
	 * @param listenerMaxPortOffset Max port offset that should be tried when selecting the server listener port. If negative use default of 10.
	 */
	public SingleGatewayServer(int initialListenerPort, int listenerMaxPortOffset) {
		// Set the listener port data
		if (initialListenerPort > 0)
			this.initialListenerPort = initialListenerPort;
		else
			this.initialListenerPort = LISTENER_DEFAULT_PORT; // Use default here

		if (listenerMaxPortOffset >= 0)
			this.listenerMaxPortOffset = listenerMaxPortOffset;
		else
			this.listenerMaxPortOffset =  LISTENER_PORT_MAX_OFFSET;
		
		telegramHandler = new ServerTelegramHandler(this);
		
		log.debug("Server instantiated initial listner port {} and max port offset {}",this.initialListenerPort,listenerMaxPortOffset);
	}
	
	
	/**
	 * Full constructor taking listener ports, connection address format and connection address parameters.
	 * 
	 * The server will select the first available network port from 'initial' to 'initial' + 'max offset' port.
	 * 
	 * @param initialListenerPort Initial server listener port. If not positive use the default port (65000)
	 * @param listenerMaxPortOffset Max port offset that should be tried when selecting the server listener port. If negative use default of 10.
	 * @param connectionAddressFormat Format of the connection address supplied in the next parameter
	 * @param connectionAddress String containing the address of the connection
	 */
	public SingleGatewayServer(int initialListenerPort, int listenerMaxPortOffset, ConnectionAddressFormat connectionAddressFormat, String connectionAddress) {
		this(initialListenerPort,listenerMaxPortOffset);
		setConnectionAddress(connectionAddressFormat, connectionAddress);
	}

	// Spawn new connection thread
	private synchronized void spawnConnection(Socket connectedSocket) {
		if (null == connection) {
			connection = new SingleGatewayServerConnection(connectedSocket, this);
			connection.remoteHostChanged(getRemoteHostId());
			(new Thread(connection,"SrvConn")).start();
		} else {
			log.debug("Client already connected. Rejecting connection from: " + connectedSocket.getPort());
			// At this point close it immediately
			try {
				connectedSocket.close();
			} catch (IOException e) {
			}
		}
	}

	// Server listen thread - starts and stops connection threads
	@Override
	public void run() {
		
		log.debug("Single Gateway Server started with initial port {} and max port offset {}",initialListenerPort,listenerMaxPortOffset);
		// Start the handler - it is needed before we can allow connections
		telegramHandler.start();

		// Create the listening socket
		if (openListeningSocket()) {
			// Get ready to spawn
			try {
				Socket connectedSocket;
				while (doRun) {
					connectedSocket = listeningSocket.accept();
					log.debug("Client connected from {}:{}",connectedSocket.getInetAddress(),connectedSocket.getPort());
					spawnConnection(connectedSocket);
				}
			} catch (SocketException e) {
				// E.g. the listening socket was closed by stop()
				log.debug("Server socket error: {}", e.getMessage());
			} catch (IOException e) {
				log.debug("Connection IO exception - server terminates");
				log.trace("Connection IO exception:",e);
			} finally {
				// Clean up
				log.debug("Server socket closed. Listener port: {}", listenerPort);
				if (connection != null)
					connection.stop();
				if (null != listeningSocket && !listeningSocket.isClosed()) {
					try {
						listeningSocket.close();
					} catch (IOException e) {
						log.warn("Failed to close listening socket:",e);
					}
				}
			}
		}

		telegramHandler.stop();
		
		log.debug("Single Gateway Server ends");
	}

	private boolean openListeningSocket() {
		// Select the first available port
		for (listenerPortOffset = 0; listenerPortOffset <= listenerMaxPortOffset; listenerPortOffset++) {
			int tryListenerPort = initialListenerPort + listenerPortOffset;
			try {
				listeningSocket = new ServerSocket(tryListenerPort,ConnectMaxCount);
				listenerPort = tryListenerPort;
				log.debug("Server socket created. Listener port: {}", listenerPort);
				return true;
			} catch (BindException e) {
				// Port busy - try the next one
				log.debug("Bind to listener port {} not possible", tryListenerPort);
			} catch (IOException e1) {
				log.warn("IOException occurred when trying to open listening socket",e1);
			}
		}
		
		log.warn("No available TCP listener ports. Reached max limit of {} port offsets from initial port {}",listenerMaxPortOffset,initialListenerPort);
		return false;
	}
	
	
	/**********************************************************************************************
	 * Public methods
	 *********************************************************************************************/
	@Override
	public synchronized boolean start() {
		// If already running - return (false)
		if (isRunning()) return false;
		
		log.debug("Starting Single Gateway Server");

		// Set running flag and start the thread
		listenerPort = -1;
		doRun = true;
		myThread = new Thread(this, "SingleGatewayServer thread");
		myThread.start();
		
		// Wait until listener port is set, or server switches back to not running (returns false)
		while (isRunning() && !isListenerPortSet()) Thread.yield();
		
		// If running flag is set here - things went well
		return (isRunning() && isListenerPortSet());
	}

	@Override
	public synchronized boolean stop() {
		// If already stopped - return (false)
		if (myThread == null) return false;
		
		log.debug("Stopping Single Gateway Server");

		// Disconnect and kill thread
		doRun = false;
		myThread.interrupt();
		if (null != listeningSocket) {
			try {
				listeningSocket.close();
			} catch (IOException e) {
				log.warn("Failed closing listening socket: ",e);
			}
		}
		myThread = null;
		
		return true;
	}
	
	@Override
	public boolean isRunning() {
		return (myThread != null && myThread.isAlive());
	}
	
	public synchronized void connectionClosed() {
		connection = null;
	}
	
	public synchronized SingleGatewayServerConnection getConnection() {
		return connection;
	}

	public void setConnectionAddress(ConnectionAddressFormat connectionAddressFormat, String connectionAddress) {
		this.connectionAddressFormat = connectionAddressFormat;
		this.connectionAddress = connectionAddress;
	}

	public ConnectionAddressFormat getConnectionAddressFormat() {
		return connectionAddressFormat;
	}

	public String getConnectionAddress() {
		return connectionAddress;
	}

	public int getListenerPort() {
		return listenerPort;
	}
	
	public boolean isListenerPortSet() {
		return listenerPort > 0;
	}

	/******************************************************************************************************************************
	 * ISingleGatewayProxy interface methods
	 *****************************************************************************************************************************/
	/**
	 * The telegram transmitter (e.g. an UartTransceiver object) upon receiving a telegram,
	 * should pass it to this method as an IProtocolPart object. 
	 * 
	 * The method packs it in a received generic transport and puts it in the transport queue. 
	 * 
	 * @param telegram IProtocolPart-compliant implementation of the protocol part
	 * @return True if the received telegram is treated correctly
	 */
	@Override
	public boolean receiveTelegram(IProtocolPart telegram) {
		boolean isOk = true;

		// Pack this in a generic transport
		GenericTelegramTransportVer01 transport = telegramHandler.packTelegramInTransport(telegram, TransportStatus.Received);
		if (null != transport) {
			isOk = telegramHandler.queueTransport(transport);
		} else {
			isOk = false;
			log.error("Failed packing received tg into GenericTelegramTransport");
		}

		return isOk;
	}

	/**
	 * Called on the server to set the telegram sender. 
	 * 
	 * If UartTransceiver is used, it should pass itself as parameter in this method.
	 * 
	 * @param myTelegramTransmitter Object implementing the ITelegramTransmitter interface.
	 */
	@Override
	public synchronized void setTelegramTransmitter(ITelegramTransmitter myTelegramTransmitter) {
		this.myTelegramTransmitter = myTelegramTransmitter;
	}
	
	protected synchronized  ITelegramTransmitter getTelegramTransmitter() {
		return myTelegramTransmitter;
	}

	@Override
	public void updateGatewayId(EUI64Address gatewayId) {
		SingleGatewayServerConnection conn = getConnection();
		if (conn != null) {
			conn.remoteHostChanged(gatewayId.toString());
		}
			
	}

	/**
	 * updateGatewayId - informs the client connection (if any) that the remote host id has changed.
	 */
	@Override
	public void updateGatewayId(String uuid) {
		SingleGatewayServerConnection conn = getConnection();
		if (conn != null) {
			conn.remoteHostChanged(uuid);
		}
	}

	@Override
	public void updateGatewayConnectionAddress(ConnectionAddressFormat addressFormat, String address) {
		log.debug("Gateway connection address updated to {} - format [{}]",address,addressFormat);
		setConnectionAddress(addressFormat, address);
	}

	@Override
	public void gatewayDisconnected() {
		log.debug("Gateway [{}] disconnected",getRemoteHostId());
		SingleGatewayServerConnection conn = getConnection();
		if (conn != null) {
			conn.remoteHostDisconnected(getRemoteHostId());
		}
		
		// Unset this as it is not needed any more
		myTelegramTransmitter = null;
	}
	
	
	protected boolean queueTransportForGateway(GenericTelegramTransportVer01 transport) {
		
		boolean isOk = false;

		if (null != transport) {
			isOk = true;
			
			// Status should be set 
			transport.setStatus(TransportStatus.Transmission);

			// Just put it in the queue for this - let another thread handle it
			if (!telegramHandler.queueTransport(transport)) {
				isOk = false;
			}

		} else {
			isOk = false;
			log.warn("Cannot transmit null telegram transport to gateway");
		}

		return isOk;
	}
	
	protected String getRemoteHostId() {
		EUI64Address gwId = null;
		String remoteHostId = "";
		
		// First prio: Get gatewayId from transmitter
		if (null != myTelegramTransmitter) {
			gwId = myTelegramTransmitter.getGatewayId();
		} else {
			log.debug("Cannot get remote host id. Telegram transmitter is not set");
		}
		
		// Second prio: Remote host id of the UartTransceiver (empty if not available)
		if (null == gwId) {
			try {
				remoteHostId = (((UartTransceiver)myTelegramTransmitter).getRemoteHostId());
			} catch (Exception e) {
			}
		} else {
			remoteHostId = gwId.toString();
		}
		return remoteHostId;
	}
	
	protected boolean closeTransmitterConnection() {
		boolean isClosed = false;
		if (null != myTelegramTransmitter) {
			isClosed = myTelegramTransmitter.closeConnection();
		}
		else log.debug("No Telegram Transmitter set. Cannot close transmitter connection");
		
		return isClosed;
	}
}
