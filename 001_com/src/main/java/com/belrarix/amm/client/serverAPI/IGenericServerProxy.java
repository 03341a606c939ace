package com.belrarix.amm.client.serverAPI;

import com.belrarix.amm.client.ConnectionInfo;
import com.belrarix.protocol.amm.RemoteHostInfo;

/**
 * <p>
 * Interface class(proxy) to Generic Server.
 */
public interface IGenericServerProxy extends IGenericTransportTransceptor {

    /**
     * Adds a listener to changes in connection state
     *
     * @param connectionListener Listener to be added
     */
    void addConnectionListener(IServerConnectionListener connectionListener);

    /**
     * Removes a listener to changes in connection state
     *
     * @param connectionListener Listener to be removed
     * @return boolean if successfully removed
     */
    boolean removeConnectionListener(IServerConnectionListener connectionListener);

    /**
     * Tests if the server is connected
     *
     * @return boolean if a server is connected
     */
    boolean isConnected();

    /**
     * Connect to the server.
     *
     * @return boolean - true if the connection was successful
     */
    boolean connect();

    /**
     * Disconnect from the server.
     */
    void disconnect();

    /**
     * Disconnect the server and shutdown ServerProxy.
     */
    void shutdown();

    /**
     * return current connect property
     *
     * @return ConnectionInfo representing current connected server (host/port)
     */
    ConnectionInfo getConnectionInfo();

    /**
     * sets the host/port to connect to
     *
     * @param connectionInfo connection information to set
     * @return boolean
     */
    boolean setConnectionInfo(ConnectionInfo connectionInfo);

    /**
     * Adds a remote host information listener to the Server Proxy.
     *
     * @param remoteHostListener Listener to add
     */
    void addRemoteHostListener(IRemoteHostListener remoteHostListener);

    /**
     * Removes a remote host information listener from the Server Proxy.
     *
     * @param remoteHostListener Listener to remove
     * @return boolean if successfully removed
     */
    boolean removeRemoteHostListener(IRemoteHostListener remoteHostListener);

    /**
     * Request a list with the remote devices connected to the server. A command is sent to the server to dynamically request a list
     * of configured remote hosts. When the list is received the registered remote host listeners are notified.
     *
     * @return true if the request is sent to the server.
     */
    boolean requestRemoteHostIdList();

    /**
     * Subscribe for messages from the remote host with remoteHostId. The list of remote hosts will be updated from the server.
     *
     * @param remoteHostId Remote host id of the remote host.
     * @return true if the subscription request is sent to the server.
     */
    boolean requestRemoteHostSubscribe(String remoteHostId);

    /**
     * Subscribe for messages from the remote host with remoteHostId. The list of remote hosts will be updated from the server.
     *
     * @param remoteHostInfo Remote host of the remote host.
     * @return true if the subscription request is sent to the server.
     */
    boolean requestRemoteHostSubscribe(RemoteHostInfo remoteHostInfo);

    /**
     * Subscribe for messages from all remote hosts. The list of remote hosts will be updated from the server.
     *
     * @return true if the subscription request is sent to the server.
     */
    boolean requestRemoteHostSubscribeAll();
}
