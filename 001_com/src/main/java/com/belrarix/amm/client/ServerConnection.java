/*
 * Forwards client requests to one shared AsyncServerConnector and relays that connector's
 * callbacks to registered listeners. setServerConnector moves the single inner Listener from the
 * old connector to the new one, and connect() creates a connector lazily through the same path.
 * Listener callbacks update the connected flag, release the latch that syncConnect waits on, and
 * fan each event out to the matching copy-on-write list. Command methods first require a
 * connector; the remote-host queries also retry an online check, and each failed check extends the
 * client expiration time. Most state is static and shared by every caller of instance().
 */
package com.belrarix.amm.client;

import com.belrarix.amm.ITransportReceiver;
import com.belrarix.amm.common.IExceptionListener;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;
import com.belrarix.amm.transport.address.TelephoneNumber;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Singleton holding the connection which is used to talk with the server. <br>
 * </p>
 */
public final class ServerConnection implements IServerProxy {

    /**
     * Timeout in milliseconds for each onlineCheck, both in connect() and in every retry of
     * checkConnector(true).
     */
    private static int serverOnlineCheckTimeoutMillis = 100;
    /**
     * Replaced only through setServerConnector, so the Listener is always detached from the old
     * connector and attached to the new one.
     */
    private static AsyncServerConnector conn;
    /**
     * The one Listener object wired into every callback slot of the connector, and the key that
     * removeMessageListener uses when the connector is swapped.
     */
    private Listener listener = new Listener();
    /**
     * Copy-on-write lists let Listener iterate on connector callback threads while other threads
     * add or remove entries; each loop sees a snapshot taken when it starts.
     */
    private static List<IConnectionListener> connectionListeners = new CopyOnWriteArrayList<IConnectionListener>();
    private static List<IRemoteHostMonitorListener> remoteHostMonitorListeners = new CopyOnWriteArrayList<IRemoteHostMonitorListener>();
    private static List<ICommandReplyListener> commandReplyListeners = new CopyOnWriteArrayList<ICommandReplyListener>();
    private static List<IMessageListener> messageListeners = new CopyOnWriteArrayList<IMessageListener>();
    private static List<IExceptionListener> exceptionListeners = new CopyOnWriteArrayList<IExceptionListener>();
    private static List<IConnectionChangedListener> connectionChangedListeners = new CopyOnWriteArrayList<IConnectionChangedListener>();
    private static Logger log = LoggerFactory.getLogger(ServerConnection.class);
    /**
     * Created when the class loads, so instance() never returns null.
     */
    private static ServerConnection instance = new ServerConnection();
    private static ConnectionInfo currentConnection;
    private static String currentRemoteHostId;
    /**
     * Non-null only while syncConnect is waiting; connected() counts it down. It is volatile
     * because the callback runs on a different thread from the waiter.
     */
    private volatile CountDownLatch connSyncObj;
    private static TelephoneNumber currentTelephoneNumber;
		/**
		 * Written only by the Listener callbacks and read by isConnected and syncConnect; volatile
		 * so readers on other threads see the latest callback.
		 */
		private volatile boolean connected;

    public static ServerConnection instance() {
        return instance;
    }

    private ServerConnection() {
    }

    @Override
    public synchronized AsyncServerConnector getServerConnector() {
        return conn;
    }

    @Override
    public synchronized void setServerConnector(AsyncServerConnector serverConnector) {

        if (conn != null) {
            conn.setControlListener(null);
            conn.connectionListener(null);
            conn.setRemoteHostMonitorListener(null);
            conn.commandReplyListener(null);

            conn.exceptionListener(null);
            conn.removeMessageListener(listener);
        }

        conn = serverConnector;

        if (conn != null) {
            conn.setControlListener(listener);
            conn.connectionListener(listener);
            conn.setRemoteHostMonitorListener(listener);
            conn.commandReplyListener(listener);
            conn.exceptionListener(listener);
            conn.addMessageListener(listener);
        }
    }

		@Override
		public boolean isConnected() {
			return connected;
		}

    
    /**
     * The latch is installed before connect so that a connected callback arriving quickly is not
     * missed. If connect returns false, or no callback comes within timeoutMillis, the result is
     * whatever the connected flag already holds. An interrupt restores the thread's interrupt flag
     * and ends the wait early.
     */
    public boolean syncConnect(ConnectionInfo connection, long timeoutMillis) {
        CountDownLatch latch = new CountDownLatch(1);
        connSyncObj = latch;
        if (connect(connection)) {
            try {
                latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Dropped so that connected callbacks from later connect calls find no latch to count
        // down.
        connSyncObj = null;
        return connected;
    }


    @Override
    public synchronized  boolean connect(ConnectionInfo connection) {

        if (connection == null) {
            return false;
        }

        setConnectionInfo(connection);
        return connect();
    }

    @Override
    public synchronized boolean connect() {

        if (conn == null) {
            setServerConnector(new AsyncServerConnector());
        } else if (conn.onlineCheck(serverOnlineCheckTimeoutMillis)) {
            conn.disconnect();
        }

        if (currentConnection == null) {
            return false;
        }

        conn.connect(currentConnection.getAddress(), currentConnection.getQueue());
        return true;
    }

    @Override
    public synchronized void disconnect() {
        if (conn != null) {
            conn.disconnect();
        }
    }

    @Override
    public void setConnectionInfo(ConnectionInfo connection) {
        ConnectionInfo prev = currentConnection;
        currentConnection = connection;
        if (prev != currentConnection && connectionChangedListeners.size() > 0) {
            for (IConnectionChangedListener l : connectionChangedListeners) {
                l.serverChanged(prev, currentConnection);
            }
        }
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return currentConnection;
    }

    /**
     * Only ensures a connector exists; throws IllegalStateException otherwise.
     */
    private synchronized void checkConnector() {
        checkConnector(false);
    }

    /**
     * With doOnlineCheck, up to 5 checks run and each failure adds 60000 ms to the expiration. The
     * method never fails because of them: if the server stays unreachable, five 100 ms checks
     * raise the expiration by 300000 ms in total and the caller then proceeds anyway.
     */
    private synchronized  void checkConnector(boolean doOnlineCheck) {
        if (conn == null) {
            throw new IllegalStateException("No serverconnector has been set");
        }

        if (!doOnlineCheck) {
            return;
        }

        log.trace("Checking server connectivity before executing command");

        int remainingAttempts = 5;
        while (remainingAttempts > 0 && !conn.onlineCheck(serverOnlineCheckTimeoutMillis)) {
            log.debug("Could not reach the server within {} millis", serverOnlineCheckTimeoutMillis);
            increaseTimeToLive();
            remainingAttempts--;
        }
    }

    @Override
    public void getRemoteHostIdList() {
        // Returns nothing; any answer can only come back through the connector callbacks that
        // Listener relays.
        checkConnector(true);
        log.trace("Getting remote host id list from server connection");

        conn.getRemoteHostIdList();
    }

    @Override
    public void getRemoteHostStatusUpdate(String id) {
        checkConnector(true);
        log.trace("Getting remote host status update for {} from server connection", id);

        conn.getRemoteHostStatusUpdate(id);
    }

    /**
     * Set by subscribe with a non-null id and cleared by the multi-id and all-host subscribe and
     * unsubscribe calls; transmit uses it as the default target.
     */
    public String getCurrentRemoteHostId() {
        return currentRemoteHostId;
    }

    @Override
    public void addRemoteHostSession(String hostId, AbstractNetworkAddress<?> address) {
        checkConnector(true);
        log.debug("Adding remote host session {} with address {} to server connection", hostId, address);

        conn.addRemoteHost(hostId, address);
    }

    /**
     * Returns false for a null transport or telegram, and true once the transport is handed to the
     * connector, which does not confirm delivery. Throws IllegalStateException if no connector
     * exists and no ConnectionInfo is available to create one.
     */
    public boolean transmit(SmartAMMTransport tgTransport) {

        // connect() is called here to have a connector created; its boolean result is ignored.
        if (conn == null && currentConnection != null) {
            connect();
        }

        checkConnector();

        if (tgTransport == null || tgTransport.getTelegram() == null) {
            log.warn("transmit: transport or telegram is null");
            return false;
        }

        // A transport with neither address nor host id gets the current default, which is null
        // after any multi-id or all-host call.
        if (tgTransport.getNetworkAddress() == null && tgTransport.getRemoteHostId() == null) {
            tgTransport.setRemoteHostId(currentRemoteHostId);
            log.info("No remote host id set in the telegram. Using current default: " + currentRemoteHostId);
        }
        conn.transmit(tgTransport, false);

        return true;
    }

    @Override
    public void subscribe(String remoteHostId) {
        // The default host id changes only after the connector call returns without throwing; a
        // null id keeps the previous default.
        checkConnector();
        conn.subscribe(remoteHostId);
        if (remoteHostId != null) {
            currentRemoteHostId = remoteHostId;
        }
    }

    @Override
    public void subscribeIDs(List<String> remoteHostIds) {
        checkConnector();
        conn.subscribeIDs(remoteHostIds);
        // A multi-host subscription leaves no single default host, so the default is cleared.
        currentRemoteHostId = null;
    }

    @Override
    public void subscribeAll() {
        checkConnector();
        conn.subscribeAll();
        currentRemoteHostId = null;
    }

    @Override
    public void unsubscribeIDs(List<String> remoteHostIds) {
        checkConnector();
        conn.unsubscribeIDs(remoteHostIds);
        currentRemoteHostId = null;
    }

    @Override
    public void unsubscribeAll() {
        checkConnector();
        conn.unsubscribeAll();
        currentRemoteHostId = null;
    }

    @Override
    public void addMessageListener(IMessageListener messageListener) {
        // Unlike the other add methods, this one skips entries already present by equals, so a
        // second wrapper for the same receiver is ignored. The other lists accept duplicates,
        // which are then notified twice.
        if (!messageListeners.contains(messageListener)) {
            messageListeners.add(messageListener);
        }
    }

    public void addTransportListener(ITransportReceiver transportReceiver) {
        addMessageListener(new ReceiverWrapper(transportReceiver));
    }

    public boolean removeTransportListener(ITransportReceiver transportReceiver) {
        // Removal works with a fresh wrapper because ReceiverWrapper equality compares the wrapped
        // receivers.
        return removeMessageListener(new ReceiverWrapper(transportReceiver));
    }

    @Override
    public boolean removeMessageListener(IMessageListener messageListener) {
        return messageListeners.remove(messageListener);
    }

    @Override
    public void addConnectionListener(IConnectionListener connectionListener) {
        connectionListeners.add(connectionListener);
    }

    @Override
    public boolean removeConnectionListener(
            IConnectionListener connectionListener) {
        return connectionListeners.remove(connectionListener);
    }

    @Override
    public void addRemoteHostMonitorListener(
            IRemoteHostMonitorListener remoteHostMonitorListener) {
        remoteHostMonitorListeners.add(remoteHostMonitorListener);
    }

    @Override
    public boolean removeRemoteHostMonitorListener(
            IRemoteHostMonitorListener remoteHostMonitorListener) {
        return remoteHostMonitorListeners.remove(remoteHostMonitorListener);
    }

    @Override
    public void addCommandReplyListener(ICommandReplyListener commandReplyListener) {
        commandReplyListeners.add(commandReplyListener);
    }

    @Override
    public boolean removeCommandReplyListener(ICommandReplyListener commandReplyListener) {
        return commandReplyListeners.remove(commandReplyListener);
    }

    @Override
    public void addExceptionListener(IExceptionListener exceptionListener) {
        exceptionListeners.add(exceptionListener);
    }

    @Override
    public boolean removeExceptionListener(IExceptionListener exceptionListener) {
        return exceptionListeners.remove(exceptionListener);
    }

    @Override
    public void addConnectionChangedListener(IConnectionChangedListener listener) {
        connectionChangedListeners.add(listener);
    }

    @Override
    public boolean removeConnectionChangedListener(IConnectionChangedListener listener) {
        return connectionChangedListeners.remove(listener);
    }

    @Override
    public void addMessageListener(ITransportReceiver transportReceiver) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Receives all six callback kinds from the current connector on the connector's threads. It
     * updates the connection state and forwards each event to the matching static list.
     */
    private class Listener implements
            IControlListener,
            IConnectionListener,
            ICommandReplyListener,
            IMessageListener,
            IRemoteHostMonitorListener,
            IExceptionListener {

        Logger llog = LoggerFactory.getLogger(Listener.class);

        @Override
        public void disconnected() {

						// The flag is updated before listeners run, so isConnected called inside a
						// listener already reports false.
						connected = false;
            llog.debug("Server disconnected!");
            for (IConnectionListener l : connectionListeners) {
                l.disconnected();
            }
        }

        @Override
        public void connected(boolean yes) {

					// The latch is released on failure too, so syncConnect returns at once instead
					// of waiting for its timeout.
					connected = yes;

            // A local copy is taken because syncConnect may clear the field between the null check
            // and countDown.
            CountDownLatch sync = connSyncObj;
            if (sync != null) {
                sync.countDown();
            }

            llog.debug("Server connection " + ((yes) ? "established" : "failed!"));
            for (IConnectionListener l : connectionListeners) {
                l.connected(yes);
            }
        }

        @Override
        public void online(boolean yes) {
            // Each offline report extends the client expiration by 60000 ms before listeners are
            // told.
            if (!yes && conn != null) {
                increaseTimeToLive();
            }

            for (IConnectionListener l : connectionListeners) {
                l.online(yes);
            }
        }

        @Override
        public void remoteHostsListReply(List<String> remoteHostIds, List<Boolean> onlineStatus, List<AbstractNetworkAddress<?>> addresses, String requestId) {
            for (ICommandReplyListener l : commandReplyListeners) {
                l.remoteHostsListReply(remoteHostIds, onlineStatus, addresses, requestId);
            }
        }

        @Override
        public void subscriptionReply(boolean success, String requestId) {
            for (ICommandReplyListener l : commandReplyListeners) {
                l.subscriptionReply(success, requestId);
            }
        }

        @Override
        public void monitorRemoteHostReply(boolean success, String requestId) {
            for (ICommandReplyListener l : commandReplyListeners) {
                l.monitorRemoteHostReply(success, requestId);
            }
        }

        @Override
        public void addRemoteHostReply(boolean success, String requestId) {
            for (ICommandReplyListener l : commandReplyListeners) {
                l.addRemoteHostReply(success, requestId);
            }
        }

        //For IMessageListener - we just relay these messages forward to each
        //registered listener
        @Override
        public void message(SmartAMMTransport message) {
            for (IMessageListener l : messageListeners) {
                l.message(message);
            }
        }

        @Override
        public void statusUpdate(SmartAMMTransport message, String messageId) {
            for (IMessageListener l : messageListeners) {
                l.statusUpdate(message, messageId);
            }
        }

        @Override
        public void onException(Throwable t) {
            for (IExceptionListener l : exceptionListeners) {
                l.onException(t);
            }
        }

        public void pingReply(String requestId) {
            log.trace("Got ping reply for requestId {}", requestId);
        }

        @Override
        public void onRemoteHostOnline(String remoteHostId, AbstractNetworkAddress<?> address) {

            for (IRemoteHostMonitorListener l : remoteHostMonitorListeners) {
                l.onRemoteHostOnline(remoteHostId, address);
            }
        }

        @Override
        public void onRemoteHostOffline(String remoteHostId, AbstractNetworkAddress<?> address) {

            for (IRemoteHostMonitorListener l : remoteHostMonitorListeners) {
                l.onRemoteHostOffline(remoteHostId, address);
            }
        }
    }

    /**
     * Callers must ensure conn is non-null. The expiration grows by 60000 ms per call with no
     * upper bound: 30000 becomes 90000, and a second call makes it 150000.
     */
    private void increaseTimeToLive() {
        long timeToLive = conn.getClientExpirationTimeMillis();
        long newTimeToLive = timeToLive + 60000;
        log.debug("Server could not be reached. Changing Active MQ TTL from [{}] to [{}] in an attempt to solve any client<->server time diff", timeToLive, newTimeToLive);
        conn.setClientExpirationTimeMillis(newTimeToLive);
    }

    /**
     * Adapts an ITransportReceiver to IMessageListener. A null receiver drops events, and the
     * message id passed to statusUpdate is not passed on.
     */
    private class ReceiverWrapper implements IMessageListener {

        ITransportReceiver transportReceiver;

        public ReceiverWrapper(ITransportReceiver transportReceiver) {
            this.transportReceiver = transportReceiver;
        }

        @Override
        public void message(SmartAMMTransport sammt) {
            if (transportReceiver != null) {
                transportReceiver.receive(sammt);
            }
        }

        @Override
        public void statusUpdate(SmartAMMTransport sammt, String string) {
            if (transportReceiver != null) {
                transportReceiver.receiveStatusUpdate(sammt);
            }
        }

        /**
         * Two wrappers are equal when both hold null or when their receivers are equal under the
         * receivers' own equals.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ReceiverWrapper)) {
                return false;
            }

            ReceiverWrapper r2 = ReceiverWrapper.class.cast(obj);

            if (r2.transportReceiver == null && transportReceiver == null) {
                return true;
            }

            // When only this side is null, the other receiver's equals(null) decides, which by the
            // equals contract is false.
            return (transportReceiver != null) ? transportReceiver.equals(r2.transportReceiver) : r2.transportReceiver.equals(transportReceiver);
        }
    }
}
