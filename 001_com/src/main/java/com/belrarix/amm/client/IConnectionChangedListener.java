package com.belrarix.amm.client;

/**
 * Both arguments may be null, so implementations must check before using them.
 */
public interface IConnectionChangedListener {

    /**
     * Notification of a change in the server connection.
     * @param oldServerInfo An object describing the old server. Can be null.
     * @param newServerInfo An object describing the new server. Can be null.
     */
    public void serverChanged(ConnectionInfo oldServerInfo, ConnectionInfo newServerInfo);
}
