/*
 * Presents a local gateway simulator behind the same server-proxy interface a client uses for a
 * real server connection, so registered listeners get connection events, remote-host lists and
 * telegram transports produced locally. A caller first sets connection info, which builds a
 * GatewaySimulator wired to a chain of protocol response simulators, then calls connect to start
 * it. The simulator reports back through the status-listener callbacks. Sent and received
 * telegrams are wrapped into transports with a running transaction id and handed to the transport
 * receivers on a static single-thread executor, while connect and disconnect events fan out to the
 * connection listeners. Per-handler state lives in the one instance returned by getInstance.
 */
package com.belrarix.amm.client.serverAPI;

import com.belrarix.amm.client.ConnectionInfo;
import com.belrarix.amm.client.logging.ToolUserUtil;
import com.belrarix.amm.client.version.UpgradeAndVersionTool;
import com.belrarix.amm.common.LimitedThreadPool;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.amm.test.IGatewaySimulatorStatusListener;
import com.belrarix.amm.test.resources.EUI64GwSimAddress;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;
import com.belrarix.protocol.amm.resources.TransportStatus;
import com.belrarix.protocol.test.IProtocolPartResponseSimulator;
import com.belrarix.protocol.test.MepTableReadResponseSimulator;
import com.belrarix.protocol.test.SwNameAndVersionResponseSimulator;
import com.belrarix.protocol.test.TrustCenterResponseSimulator;
import com.belrarix.protocol.test.ZclAttrResponseSimulator;
import com.belrarix.protocol.test.ZclCloseTunnelResponseSimulator;
import com.belrarix.protocol.test.ZclRequestTunnelResponseSimulator;
import com.belrarix.protocol.test.ZdpBindResponseSimulator;
import com.belrarix.protocol.test.ZdpNwkAddrResponseSimulator;
import com.belrarix.protocol.test.ZigBeeModemResponseSimulator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GatewaySimulatorHandler implements IGatewaySimulatorStatusListener,
        IGenericServerProxy, IGenericTransportReceiver, IRemoteHostListener, IServerConnectionListener {
    private static Logger log = LoggerFactory.getLogger(GatewaySimulatorHandler.class);
    /**
     * Shared by every handler instance. Remote-host answers and telegram transports are queued
     * here, so listeners are called on this pool's thread rather than the caller's or the
     * simulator's.
     */
    private static ThreadPoolExecutor executor = new LimitedThreadPool(1, 30, TimeUnit.SECONDS, "gw-sim-thread", true);
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static GatewaySimulatorHandler instance = null;

    /**
     * Copy-on-write lists let the fan-out loops iterate over a snapshot while listeners are added
     * or removed from other threads.
     */
    private List<IServerConnectionListener> connectionListeners = new CopyOnWriteArrayList<IServerConnectionListener>();
    private List<IRemoteHostListener> remoteHostListeners = new CopyOnWriteArrayList<IRemoteHostListener>();
    private List<IGenericTransportReceiver> transportReceivers = new CopyOnWriteArrayList<IGenericTransportReceiver>();

    /**
     * Stays null until getResponseSimulators first runs. The modem simulator is element 0, and
     * every later element is also registered with it.
     */
    private List<IProtocolPartResponseSimulator> responseSimulators;
    private ZigBeeModemResponseSimulator modemRspSimulator;

    private GatewaySimulator gatewaySimulator = null;
    private com.belrarix.amm.test.SecurityManager securityManager = null;
    /**
     * Defaults to 3. setupGatewaySimulator applies the stored value to each new simulator, but
     * only 3 and 4 have an effect.
     */
    private int smartAMMVersionNo = 3;
    private ConnectionInfo connectionInfo = null;
    /**
     * Seeded with the current time in getInstance and post-incremented once per transport built in
     * txTelegram or rxTelegram.
     */
    private long transactionId;
    /**
     * Built as "<host>:PID-<pid>" in getInstance. It is the initiator identity on transmit status
     * transports.
     */
    private String myInitiatorId = "";
    /**
     * Holds the address of the current connection info, or "" when cleared. It is the initiator
     * identity on received transports.
     */
    private String serverInitiatorId = "";

    private GatewaySimulatorHandler() {
    }

    /**
     * Lazily creates the instance and seeds its transaction id, initiator id and security manager
     * before returning it. Later calls return the same object.
     */
    public static GatewaySimulatorHandler getInstance() {
        if (instance == null) {
            instance = new GatewaySimulatorHandler();
            instance.transactionId = System.currentTimeMillis();
            instance.myInitiatorId = ToolUserUtil.getHost() + ":PID-" + UpgradeAndVersionTool.getProcessId();
            instance.securityManager = new com.belrarix.amm.test.SecurityManager();
        }
        return instance;
    }

    public com.belrarix.amm.test.SecurityManager getSecurityManager() {
        return securityManager;
    }

    /**
     * Builds the simulator list once. Each simulator starts in NoResponse state with a null second
     * argument. The returned list is the internal list itself, so callers can change its
     * simulators' state directly.
     */
    public List<IProtocolPartResponseSimulator> getResponseSimulators() {
        if (responseSimulators == null) {
            // Add Response Simulators
            responseSimulators = new ArrayList<IProtocolPartResponseSimulator>();
            // The modem simulator has to exist before addSimulator runs, because each later
            // simulator is also attached to it.
            modemRspSimulator = new ZigBeeModemResponseSimulator(
                    IProtocolPartResponseSimulator.SimulatorState.NoResponse, null);
            responseSimulators.add(modemRspSimulator);

            addSimulator(new MepTableReadResponseSimulator(IProtocolPartResponseSimulator.SimulatorState.NoResponse,
                    null));
            addSimulator(new ZclAttrResponseSimulator(IProtocolPartResponseSimulator.SimulatorState.NoResponse, null));
            addSimulator(new ZclRequestTunnelResponseSimulator(
                    IProtocolPartResponseSimulator.SimulatorState.NoResponse, null));
            addSimulator(new ZclCloseTunnelResponseSimulator(IProtocolPartResponseSimulator.SimulatorState.NoResponse,
                    null));

            addSimulator(new TrustCenterResponseSimulator(IProtocolPartResponseSimulator.SimulatorState.NoResponse,
                    null));

            addSimulator(new SwNameAndVersionResponseSimulator(
                    IProtocolPartResponseSimulator.SimulatorState.NoResponse, null));

            addSimulator(new ZdpNwkAddrResponseSimulator(IProtocolPartResponseSimulator.SimulatorState.NoResponse,
                    null));

            addSimulator(new ZdpBindResponseSimulator(IProtocolPartResponseSimulator.SimulatorState.NoResponse, null));
        }
        return responseSimulators;
    }

    /**
     * Registers the simulator in two places: with the modem simulator, which dispatches to it, and
     * in the list returned to callers. It relies on modemRspSimulator already being set.
     */
    private void addSimulator(IProtocolPartResponseSimulator simulator) {
        modemRspSimulator.addResponseSimulator(simulator);
        responseSimulators.add(simulator);
    }

    /**
     * Always stores the number, but applies it only when a simulator exists. Otherwise
     * setupGatewaySimulator applies it later. For example, setSmartAMMVersion(5) on a live
     * simulator logs an error, and the field keeps 5, so every later setup logs the same error
     * again.
     */
    public void setSmartAMMVersion(int versionNo) {
        smartAMMVersionNo = versionNo;
        if (gatewaySimulator != null) {
            if (smartAMMVersionNo == 3) {
                gatewaySimulator.useSmartAMMVersion3();
            } else if (smartAMMVersionNo == 4) {
                gatewaySimulator.useSmartAMMVersion4();
            } else {
                log.error("Invalid SmartAMM version {}. Cannot set gateway simulator to use this version", versionNo);
            }
        }
    }

    /**
     * Returns false for null info, an empty simulated gateway id, an unresolvable host, or an id
     * that does not unmarshall. The null-info, empty-id and bad-address paths clear
     * gatewaySimulator. The unresolvable-host path leaves the previous value in place. On success,
     * any earlier simulator is replaced without being stopped.
     */
    private boolean setupGatewaySimulator(ConnectionInfo info) {
        if ((info == null) || info.getSimulatedGatewayId().isEmpty()) {
            log.warn("Cannot setup gateway simulator if no id setup");
            gatewaySimulator = null;
            return false;
        }

        InetAddress serverIp;
        try {
            // Resolves the host name, which may involve a DNS lookup.
            serverIp = InetAddress.getByName(info.getHost());
        } catch (UnknownHostException ex) {
            log.warn("Invalid connection info host " + info.getHost(), ex);
            return false;
        }

        EUI64GwSimAddress address = EUI64GwSimAddress.unmarshall(info.getSimulatedGatewayId(), true);
        if (address == null) {
            log.warn("Cannot setup gateway simulator with invalid address {}", info.getSimulatedGatewayId());
            gatewaySimulator = null;
            return false;
        }

        // The simulator is fully configured here: status callbacks to this handler, single-attempt
        // connection, 60 second pings and the shared security manager. It is only started later,
        // by connect.
        gatewaySimulator = new GatewaySimulator(address, serverIp, info.getPort());
        gatewaySimulator.setStatusListener(this);
        gatewaySimulator.setConnectionMode(GatewaySimulator.ConnectionMode.SingleAttemptConnection);
        gatewaySimulator.setPingIntervalSeconds(60);
        gatewaySimulator.setSecurityManager(securityManager);
        setSmartAMMVersion(smartAMMVersionNo);
        // Forces the lazy build so the modem simulator is never null when it is attached below.
        if (modemRspSimulator == null) {
            getResponseSimulators();
        }
        gatewaySimulator.addResponseSimulator(modemRspSimulator);
        return true;
    }

    private String getGatewayConnectionAdress() {
        if (gatewaySimulator == null) {
            return "";
        }
        InetSocketAddress address = gatewaySimulator.getSessionLocalAddress();
        String connectionAddress = "";
        if (address != null) {
            connectionAddress = address.toString();
        }
        return connectionAddress;
    }

    /**
     * The status follows isConnected. The address format is TCP_IP only when a local session
     * address exists, and NotSet otherwise.
     */
    private RemoteHostInfo getMyRemoteHotInfo() {
        RemoteHostStatus status = isConnected() ? RemoteHostStatus.Connected : RemoteHostStatus.Disconnected;
        ConnectionAddressFormat addressFormat = ConnectionAddressFormat.NotSet;
        String connectionAddress = getGatewayConnectionAdress();
        if (!connectionAddress.isEmpty()) {
            addressFormat = ConnectionAddressFormat.TCP_IP;
        }
        return new RemoteHostInfo(getRemoteHostId(), status, addressFormat, connectionAddress);
    }

    /**
     * The simulated gateway is the only remote host, so the list always has exactly one entry.
     */
    private List<RemoteHostInfo> getMyRemoteHotInfoList() {
        List<RemoteHostInfo> infoList = new ArrayList<RemoteHostInfo>(1);
        infoList.add(getMyRemoteHotInfo());
        return infoList;
    }

    /**
     * Gives the simulator's EUI as a string, or "Unknown" when there is no simulator or EUI. The
     * value names the remote host in transports and gates subscription requests.
     */
    private String getRemoteHostId() {
        if (gatewaySimulator != null) {
            EUI64GwSimAddress id = gatewaySimulator.getEui();
            if (id != null) {
                return id.toString();
            }
        }
        return "Unknown";
    }

    // IGenericServerProxy:

    @Override
    public void addConnectionListener(IServerConnectionListener connectionListener) {
        // A null listener throws on getClass before it is added.
        log.debug("Added connection listener of {}", connectionListener.getClass());
        connectionListeners.add(connectionListener);
    }

    @Override
    public boolean removeConnectionListener(IServerConnectionListener connectionListener) {
        log.debug("Removed connection listener of {}", connectionListener.getClass());
        return connectionListeners.remove(connectionListener);
    }

    @Override
    public boolean isConnected() {
        if (gatewaySimulator == null) {
            return false;
        }
        return gatewaySimulator.online();
    }

    @Override
    public void shutdown() {
        executor.shutdownNow();
        if (gatewaySimulator != null) {
            gatewaySimulator.kill();
            gatewaySimulator = null;
        }
    }

    @Override
    public boolean connect() {
        if (connectionInfo == null) {
            log.warn("No connection info set. Cannot connect");
            connectToServerFailed(connectionInfo, new ServerProxyException("Connection info not set."));
            return false;
        }
        if (isConnected()) {
            log.warn("Cannot connect while still connected to: {} ({})", connectionInfo.getName(),
                    connectionInfo.getAddress());
            return false;
        }
        // Short-circuit order matters: setup runs only when no simulator exists, so an existing
        // one is reused as configured.
        if ((gatewaySimulator == null) && !setupGatewaySimulator(connectionInfo)) {
            connectToServerFailed(connectionInfo, new ServerProxyException("Gateway simulator not set up."));
            return false;
        }
        gatewaySimulator.start();
        // If start did not bring the simulator online, listeners get a disconnect event, since a
        // single-attempt connection is not retried.
        if (!isConnected()) {
            disconnectedFromServer(connectionInfo);
        }
        return isConnected();
    }

    @Override
    public synchronized void disconnect() {
        if (!isConnected()) {
            log.debug("No connection currently established. No point in attempting to disconnect.");
        } else {
            if (gatewaySimulator != null) {
                log.debug("Disconnecting");
                gatewaySimulator.stop();
            }
        }
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    @Override
    public boolean setConnectionInfo(ConnectionInfo connectionInfo) {
        if (isConnected()) {
            log.info("Connection info cannot be changed while connection is established");
            return false;
        }
        if (connectionInfo == null) {
            log.debug("Connection info cleared");
            if (gatewaySimulator != null) {
                gatewaySimulator.stop();
            }
            gatewaySimulator = null;
        } else {
            // Setup runs last, so a simulator is built only after the cheap checks pass.
            if ((connectionInfo.getPort() < 0) || (connectionInfo.getHost() == null)
                    || connectionInfo.getHost().isEmpty() || !setupGatewaySimulator(connectionInfo)) {
                log.warn("Invalid connection info");
                return false;
            }
            log.debug("Connection info set to: {} ({})", connectionInfo.getName(), connectionInfo.getAddress());
        }

        ConnectionInfo oldInfo = this.connectionInfo;
        this.connectionInfo = connectionInfo;

        if (connectionInfo != null) {
            // Received telegrams are attributed to this address as their initiator.
            serverInitiatorId = connectionInfo.getAddress();
        } else {
            serverInitiatorId = "";
        }

        serverConnectionInfoChanged(oldInfo, connectionInfo);
        return true;
    }

    @Override
    public void addRemoteHostListener(IRemoteHostListener remoteHostListener) {
        log.debug("Added remote host listener of {}", remoteHostListener.getClass());
        remoteHostListeners.add(remoteHostListener);
    }

    @Override
    public boolean removeRemoteHostListener(IRemoteHostListener remoteHostListener) {
        log.debug("Removed remote host listener of {}", remoteHostListener.getClass());
        return remoteHostListeners.remove(remoteHostListener);
    }

    @Override
    public boolean requestRemoteHostIdList() {
        if (!isConnected()) {
            log.warn("No connection currently establiched. Cannot request remote host id list.");
            return false;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Each call builds a fresh snapshot, so the connection status can differ between
                // the two notifications.
                receiveRemoteHostList(getMyRemoteHotInfoList());
                remoteHostSubscriptionUpdated(getMyRemoteHotInfoList());
            }
        });
        return true;
    }

    @Override
    public boolean requestRemoteHostSubscribe(RemoteHostInfo remoteHostInfo) {
        return requestRemoteHostSubscribe(remoteHostInfo.getRemoteHostId());
    }

    @Override
    public boolean requestRemoteHostSubscribe(String remoteHostId) {
        // Only the simulated gateway itself can be subscribed to
        if ((remoteHostId == null) || remoteHostId.isEmpty() || !remoteHostId.equals(getRemoteHostId())) {
            log.warn("Cannot request subscription for null/empty remoteHostId");
            return false;
        }
        if (!isConnected()) {
            log.warn("No connection currently establiched. Cannot subscribe for remote host {}", remoteHostId);
            return false;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                remoteHostSubscriptionUpdated(getMyRemoteHotInfoList());
            }
        });
        return true;
    }

    @Override
    public boolean requestRemoteHostSubscribeAll() {
        log.warn("Cannot subscribe to all remote hosts");
        return false;
    }

    @Override
    public void addTransportListener(IGenericTransportReceiver listener) {
        log.debug("Added transport listener of {}", listener.getClass());
        transportReceivers.add(listener);
    }

    @Override
    public boolean removeTransportListener(IGenericTransportReceiver listener) {
        log.debug("Removed transport listener of {}", listener.getClass());
        return transportReceivers.remove(listener);
    }

    @Override
    public boolean transmit(IGenericTelegramTransport transport) {
        if (transport == null) {
            log.warn("Cannot transmit null transport");
            return false;
        }

        if (!(transport instanceof GenericTelegramTransportVer01)) {
            log.warn("Cannot transmit transport of class {}", transport.getClass());
            return false;
        }

        GenericTelegramTransportVer01 tt = (GenericTelegramTransportVer01) transport;
        SmartAMMTelegram tg = null;
        try {
            tg = tt.getSmartAMMTelegram().getSmartAMMTelegram();
        } catch (ProtocolPartException ex) {
            log.warn("Could not derive SmartAMMTelegram: {}", ex.getMessage());
            return false;
        }

        boolean res = false;
        if (!isConnected()) {
            log.warn("No connection currently establiched. Cannot transmit transport");
        } else {
            res = gatewaySimulator.send(tg, true);
        }

        if (!res) {
            // Send transmission error
            txTelegram(tg, false);
        }

        return true;
    }

    // IGenericTransportReceiver:

    @Override
    public void receive(IGenericTelegramTransport transport) {
        for (IGenericTransportReceiver listener : transportReceivers) {
            listener.receive(transport);
        }
    }

    @Override
    public void receiveStatusUpdate(IGenericTelegramTransport transport) {
        for (IGenericTransportReceiver listener : transportReceivers) {
            listener.receiveStatusUpdate(transport);
        }
    }

    // IRemoteHostListener:
    @Override
    public void receiveRemoteHostList(List<RemoteHostInfo> remoteHostList) {
        for (IRemoteHostListener listener : remoteHostListeners) {
            listener.receiveRemoteHostList(remoteHostList);
        }
    }

    @Override
    public void remoteHostSubscriptionUpdated(List<RemoteHostInfo> remoteHostList) {
        for (IRemoteHostListener listener : remoteHostListeners) {
            listener.remoteHostSubscriptionUpdated(remoteHostList);
        }
    }

    // IServerConnectionListener:
    @Override
    public void serverConnectionInfoChanged(ConnectionInfo oldServer, ConnectionInfo newServer) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.serverConnectionInfoChanged(oldServer, newServer);
        }
    }

    @Override
    public void disconnectedFromServer(ConnectionInfo connectionInfo) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.disconnectedFromServer(connectionInfo);
        }
    }

    @Override
    public void connectedToServer(ConnectionInfo connectionInfo) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.connectedToServer(connectionInfo);
        }
    }

    @Override
    public void connectToServerFailed(ConnectionInfo connectionInfo, ServerProxyException ex) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.connectToServerFailed(connectionInfo, ex);
        }
    }

    @Override
    public void serverOffline(ConnectionInfo connectionInfo) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.serverOffline(connectionInfo);
        }
    }

    @Override
    public void serverOnline(ConnectionInfo connectionInfo) {
        for (IServerConnectionListener listener : connectionListeners) {
            listener.serverOnline(connectionInfo);
        }
    }

    // IGatewaySimulatorStatusListener:
    public synchronized void txTelegram(SmartAMMTelegram tg, boolean success) {
        final GenericTelegramTransportVer01 tt = new GenericTelegramTransportVer01(getRemoteHostId(), null);
        tt.setStatus(success ? TransportStatus.Transmitted : TransportStatus.TransmissionError);
        tt.setTransactionId(transactionId++);
        tt.setTransportInitiatorIdentity(myInitiatorId);
        tt.setConnectionAddressFormat(ConnectionAddressFormat.TCP_IP);
        tt.setConnectionAddress(getGatewayConnectionAdress());
        tt.setTransportMetadata("Gateway Simulator");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The telegram is attached inside the task, just before the status update is
                // delivered.
                tt.setTelegram(tg);
                receiveStatusUpdate(tt);
            }
        });
    }

    /**
     * Mirrors txTelegram, but marks the transport as Received, uses the server's initiator id, and
     * delivers it through receive instead of as a status update.
     */
    public synchronized void rxTelegram(SmartAMMTelegram tg) {
        final GenericTelegramTransportVer01 tt = new GenericTelegramTransportVer01(getRemoteHostId(), null);
        tt.setStatus(TransportStatus.Received);
        tt.setTransactionId(transactionId++);
        tt.setTransportInitiatorIdentity(serverInitiatorId);
        tt.setConnectionAddressFormat(ConnectionAddressFormat.TCP_IP);
        tt.setConnectionAddress(getGatewayConnectionAdress());
        tt.setTransportMetadata("Gateway Simulator");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                tt.setTelegram(tg);
                receive(tt);
            }
        });
    }

    /**
     * Logs the simulator's endpoint but forwards the stored connection info, which is what
     * listeners compare against.
     */
    public void connectedToServer(InetAddress serverIp, int serverPort) {
        log.debug("Connected to server: {}:{}", serverIp, serverPort);
        connectedToServer(connectionInfo);
    }

    /**
     * Called by the simulator, including after disconnect stops it, and forwards the stored
     * connection info to the connection listeners.
     */
    public void disconnectedFromServer(InetAddress serverIp, int serverPort) {
        log.debug("Disconnected from server: {}:{}", serverIp, serverPort);
        disconnectedFromServer(connectionInfo);
    }

}
