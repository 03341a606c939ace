package com.belrarix.amm.client.serverAPI;

import com.belrarix.amm.client.ConnectionInfo;

/**
 * <p>
 * Callback containing status about connecting to the server sent through proxy
 * <p>
 *
 */
public interface IServerConnectionListener {

    /**
     * Called when the active connection info is changed.
     *
     * @param oldServer Previous connection info, null if none.
     * @param newServer New connection info.
     */
    void serverConnectionInfoChanged(ConnectionInfo oldServer, ConnectionInfo newServer);

    /**
     * Callback when we have disconnected from a server
     *
     * @param connectionInfo
     */
    void disconnectedFromServer(ConnectionInfo connectionInfo);

    /**
     * Callback when we have connected to a server
     *
     * @param connectionInfo
     */
    void connectedToServer(ConnectionInfo connectionInfo);

    /**
     * Callback when connecting to a server has failed
     *
     * @param connectionInfo Current server that connection info is attempting to connect to
     * @param ex             Exception to pass to user
     */
    void connectToServerFailed(ConnectionInfo connectionInfo, ServerProxyException ex);

    /**
     * Called when a message has been sent from the server to say that it is OFFLINE.
     *
     * @param connectionInfo
     */
    void serverOffline(ConnectionInfo connectionInfo);

    /**
     * Called when a message has been sent from the server to say that it is ONLINE.
     *
     * @param connectionInfo
     */
    void serverOnline(ConnectionInfo connectionInfo);

}
