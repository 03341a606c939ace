/*
 * Starts and stops the tool's link to a gateway according to the stored gateway settings, and
 * reports the link state to one registered listener. For UART or TCP it builds a local
 * single-gateway server with a matching connection manager and starts a gateway main object. When
 * that object calls gatewayStarted, the shared server proxy is connected to the local server's
 * listener port. For ActiveMq the proxy connects straight to the configured host and port. Proxy
 * callbacks and subscription updates keep currentGateway and currentTransmitter current, and set
 * the listener first, since events are dropped while it is null.
 */
package com.belrarix.amm.sequenceexecutertool;

import com.belrarix.amm.client.ConnectionInfo;
import com.belrarix.amm.client.SmartAMMTelegramTransmitter;
import com.belrarix.amm.client.serverAPI.IGenericServerProxy;
import com.belrarix.amm.client.serverAPI.IRemoteHostListener;
import com.belrarix.amm.client.serverAPI.IServerConnectionListener;
import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.client.serverAPI.ServerProxyException;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.sequenceexecutertool.GatewayConnectionSettings.GatewayType;
import com.belrarix.amm.singlegateway.TcpGatewayMain;
import com.belrarix.amm.singlegateway.UartGatewayMain;
import com.belrarix.amm.singlegateway.interfaces.IGatewayStartupListener;
import com.belrarix.amm.singlegateway.interfaces.ISingleGatewayStatusMonitor;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.tcpconnection.TcpConnectionManager;
import com.belrarix.amm.singlegateway.uartconnection.UartConnectionManager;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single instance is registered for proxy connection events, remote-host events, gateway status
 * events and startup events, and all of these callbacks write the same few fields.
 */
public class GatewayConnectionManager implements IServerConnectionListener, IRemoteHostListener, ISingleGatewayStatusMonitor,
		IGatewayStartupListener {
	
    private static Logger log = LoggerFactory.getLogger(GatewayConnectionManager.class);
	/**
	 * Receives the connection flag together with the chosen gateway and a transmitter, which is
	 * null unless that gateway is Connected. It also receives the UART running flag with the COM
	 * port read from the settings.
	 */
	public interface IGatewayConnectionListener {
		void updateGatewayConnection(boolean connected, RemoteHostInfo gatewayRemoteHostInfo, IProtocolPartTransmitter transmitter);
		void updateUartConnection(boolean running, String uartPort);
	}

	private IGatewayConnectionListener myListener;
	/**
	 * Set only by remoteHostSubscriptionUpdated and cleared by every disconnected report in
	 * updateServerConnection.
	 */
	private RemoteHostInfo 					currentGateway 		= null;
	/**
	 * Rebuilt only in remoteHostSubscriptionUpdated, and not cleared on disconnect.
	 */
	private SmartAMMTelegramTransmitter 	currentTransmitter 	= null;
	private UartGatewayMain			uartGateway			= null; 	
	private TcpGatewayMain			tcpGateway			= null; 	
	/**
	 * Created for UART and TCP starts; gatewayStarted reads its listener port to build the
	 * localhost connection.
	 */
	private SingleGatewayServer 	singleGwServer 		= null;
	private IGenericServerProxy 	serverProxy 		= null;
	
	/**
	 * Registers with the proxy singleton, so the callbacks below can fire as soon as the proxy
	 * reports events, even before a listener is set.
	 */
	public GatewayConnectionManager() {
		serverProxy = ServerConnectionWrapper.getInstance();
		serverProxy.addConnectionListener(this);
		serverProxy.addRemoteHostListener(this);
	}
	
	public void setGatewayConnectionListener(IGatewayConnectionListener listener) {
		myListener = listener;
	}

	/**
	 * Returns false only for a None or unset type, or when the TCP manager throws
	 * UnknownHostException. For UART and TCP, true means only that startup was launched, and the
	 * outcome arrives in gatewayStarted. For ActiveMq it stays true even when the connect fails,
	 * because that failure goes to the listener instead.
	 */
	public boolean startGatewayConnection() {
		GatewayConnectionSettings gwsettings = getGatewaySettings();
		log.debug("Gateway type: {}", gwsettings.getGatewayType());
		boolean gatewayStarted = true;
		if (gwsettings.getGatewayType() == GatewayType.UART) {     
			log.debug("Starting gateway connection based on UART Gateway settings");
			// The server receives the inverse of limitToOneInstance, so the default of true passes
			// false.
			singleGwServer = new SingleGatewayServer(!gwsettings.getLimitToOneInstance());
			singleGwServer.setConnectionAddress(ConnectionAddressFormat.Win32_COMport, gwsettings.getComPort());
			UartConnectionManager manager =  new UartConnectionManager(gwsettings.getComPort(), gwsettings.getBaudRate(), gwsettings.getFramingMode(), false, singleGwServer);			
			manager.setUartStatusMonitor(this);
			// The manager is handed over as its startup listener, so the proxy connection is made
			// later, from gatewayStarted, and not here.
			uartGateway = new UartGatewayMain(manager, singleGwServer, this);
			uartGateway.start();
		} else if (gwsettings.getGatewayType() == GatewayType.TCP) {
			log.debug("Starting gateway connection based on TCP Gateway settings");
			singleGwServer = new SingleGatewayServer(!gwsettings.getLimitToOneInstance());
			try {
				TcpConnectionManager tcpConnectionManager = new TcpConnectionManager(gwsettings.getPortNo(), singleGwServer);
				tcpGateway = new TcpGatewayMain(tcpConnectionManager, singleGwServer, this);
				tcpGateway.start();
			} catch (UnknownHostException e) {
				log.warn("Failed instantiating connection:", e);
				// Tells the listener it is disconnected and clears currentGateway before returning
				// false.
				updateServerConnection(false);
				gatewayStarted = false;
			}
		} else if (gwsettings.getGatewayType() == GatewayType.ActiveMq) {
			ConnectionInfo connInfo = new ConnectionInfo();
			connInfo.setHost(gwsettings.getHostName());
			connInfo.setName("SmartAMM Server " + gwsettings.getHostName() + ":" + gwsettings.getPortNo());
			connInfo.setPort(gwsettings.getPortNo());
			// Uses the queue "client" for a remote server, while the local case in gatewayStarted
			// uses an empty queue.
			connInfo.setQueue("client"); 
			connectToServer(connInfo);
		} else {
			log.debug("No Gateway Connection set");
			gatewayStarted = false;
		}
		return gatewayStarted;
	}
	
	/**
	 * The listener is told it is disconnected when connInfo is null, when the proxy rejects the
	 * info, or when connect returns false. A successful connect is only logged here, and the
	 * connected report comes from connectedToServer.
	 */
	private void connectToServer(ConnectionInfo connInfo) {
		boolean connected = false;
		if (connInfo != null) {
			if (serverProxy.setConnectionInfo(connInfo)) {
				connected = serverProxy.connect();
				if (connected) {
					log.debug("Connected to local SmartAMM server");
				}
			}
		}
		if (!connected) {
			log.warn("Local SmartAMM server connect failed");
			updateServerConnection(false);			
		}
	}
	
	/**
	 * The proxy is disconnected before either gateway is stopped.
	 */
	public void stopGatewayConnection() {
		log.debug("Attempting to stop gateway connection");
		// Both gateways are checked separately because tcpGateway is never cleared, so a gateway
		// from an earlier start may still be set.
		serverProxy.disconnect();
		if (uartGateway != null && uartGateway.isRunning()) {
			uartGateway.stop();		
			log.debug("UART Gateway connection stopped stopped");
		}
		// Clearing uartGateway stops reconnectStarted, reconnectSuccess and gatewayStarted from
		// sending UART updates afterwards.
		uartGateway = null;
		if (tcpGateway != null && tcpGateway.isRunning()) {
			tcpGateway.stop();		
			log.debug("TCP Gateway connection stopped stopped");
		}
	}
	
	/**
	 * Re-read on each call, so the UART updates always report the COM port that is currently
	 * stored.
	 */
	private GatewayConnectionSettings getGatewaySettings() {
		return UserSettings.get(GatewayConnectionSettings.class);
	}
	
	//Local SmartAMM server connection
	@Override
	public void serverConnectionInfoChanged(ConnectionInfo oldServerInfo, ConnectionInfo newConnectionInfo) {
		log.debug("Server connection info changed");
	}

	@Override
	public void disconnectedFromServer(ConnectionInfo connectionInfo) {
		log.debug("Disconnected from server {} ({}) ", connectionInfo.getName(), connectionInfo.getAddress());
		updateServerConnection(false);
	}

	@Override
	public void connectedToServer(ConnectionInfo connectionInfo) {
		log.debug("Connected to server {} ({}) ", connectionInfo.getName(), connectionInfo.getAddress());
		updateServerConnection(true);
	}

	@Override
	public void connectToServerFailed(ConnectionInfo info, ServerProxyException exc) {
		if (exc != null) {
			log.warn("Failed to connect to server " + info.getName() + " (" + info.getAddress() + ")", exc);
		} else {
			log.warn("Failed to connect to server {} ({}) ", info.getName(), info.getAddress());
		}
		updateServerConnection(false);
	}
	
	/**
	 * The listener gets the gateway as it was before this call, because currentGateway is cleared
	 * only afterwards. The transmitter is passed unchanged until the next subscription update.
	 */
	private void updateServerConnection(boolean connected) {
		if (myListener != null) {
			myListener.updateGatewayConnection(connected, currentGateway, currentTransmitter);
		}
		if (!connected) {
			currentGateway = null;			
		} 
	}

	@Override
	public void serverOffline(ConnectionInfo info) { 
		log.debug("Server offline - not used for anything");
	}

	@Override
	public void serverOnline(ConnectionInfo info) {
		log.debug("Server online - not used for anything");
	}

	@Override
	public void receiveRemoteHostList(List<RemoteHostInfo> list) {
		log.debug("Received Remote Host List - not used for anything");
	}

	/**
	 * Chooses the last host whose status is Connected, and otherwise the first host in the list.
	 * Example: for [A Disconnected, B Connected, C Disconnected], A is taken first, B replaces it,
	 * and C is ignored because a gateway is already set, so B is chosen.
	 */
	@Override
	public void remoteHostSubscriptionUpdated(List<RemoteHostInfo> hosts) {
		currentGateway = null;
		// An empty subscription list arrives as null
		for (RemoteHostInfo info : hosts == null ? new ArrayList<RemoteHostInfo>() : hosts) {
			if (info.getRemoteHostStatus() == RemoteHostStatus.Connected) {
				currentGateway = info;
				log.debug("Subscription for gateway {} has been set up", currentGateway);
			} else {
				log.debug("Status for old gateway {} has been changed to {}", info.getRemoteHostId(), info.getRemoteHostStatus());
				if (currentGateway == null) {
					currentGateway = info;
				}
			}
		}
		// A transmitter is built only when the chosen gateway is Connected; for a chosen host that
		// is not Connected, it stays null.
		currentTransmitter = null;
		if (currentGateway != null && currentGateway.getRemoteHostStatus() == RemoteHostStatus.Connected) {
			currentTransmitter = new SmartAMMTelegramTransmitter(currentGateway.getRemoteHostId());
			// Only a list of two or more hosts triggers a new subscription request for the chosen
			// gateway.
			if (hosts != null && hosts.size() > 1) {
				log.debug("Request subscription for GW {} in order to remove dead subscriptions", currentGateway);
				serverProxy.requestRemoteHostSubscribe(currentGateway.getRemoteHostId());
			}
		}
		// Always reports connected as true, even when the list was empty and currentGateway is
		// null.
		if (myListener != null) {
			myListener.updateGatewayConnection(true, currentGateway, currentTransmitter);
		}
	}
		
	//UART gateway monitor
	@Override
	public void statusUpdate(String status) {
		log.trace("Status Update {}",status);
	}

	@Override
	public void reconnectStarted(boolean started) {
		// Only the start of a reconnect is forwarded, and it is reported as the UART not running.
		if (started && myListener != null && uartGateway != null) {
			myListener.updateUartConnection(false, getGatewaySettings().getComPort());
		}
	}

	@Override
	public void reconnectSuccess() {
		log.trace("reconnectSuccess");		
		if (myListener != null && uartGateway != null) {
			myListener.updateUartConnection(true, getGatewaySettings().getComPort());
		}
	}

	@Override
	public void rxTelegramEvent(SmartAMMTelegram telegram) {
		log.trace("RX Telegram event");
	}

	@Override
	public void txTelegramEvent(SmartAMMTelegram telegram) {
		log.trace("TX Telegram event");
	}

	/**
	 * Turns a startup report into a proxy connection to localhost at the local server's listener
	 * port. After that, it forwards the UART running state when a UART gateway exists.
	 */
	@Override
	public void gatewayStarted(boolean success) {
		if (success && singleGwServer == null) {
			log.warn("Cannot connect to non-existing local SmartAMM server");
			success = false;
		}
		// A negative listener port counts as a failed startup. Because success was already set
		// false when the server is null, the short-circuit never calls getListenerPort on null.
		if (success && singleGwServer.getListenerPort() < 0) {
			log.warn("Local SmartAMM server did not startup correctly. Cannot connect to it");
			success = false;
		}
		if (success) {
			ConnectionInfo connInfo = new ConnectionInfo();
			connInfo.setHost("localhost");
			connInfo.setName("SmartAMM Server " + singleGwServer.getListenerPort());
			connInfo.setPort(singleGwServer.getListenerPort());
			connInfo.setQueue(""); //no queue needed when we only talk with the local gateway, one server <-> one gateway
			connectToServer(connInfo);
		} 
		if (!success) {
			log.warn("Starting up Single Gateway Server failed");
			updateServerConnection(false);
		}
		if (myListener != null && uartGateway != null) { //Check must be uartGateway != null otherwise also updated for single gateway with TCP connection
			myListener.updateUartConnection(uartGateway.isUartConnectionRunning(), getGatewaySettings().getComPort());
		}
		
	}
}
