package com.belrarix.amm.client.serverAPI;

import com.belrarix.protocol.amm.RemoteHostInfo;

import java.util.List;

/**
 * <p>
 * Remote host subscription feedback from the server.
 * <p>
 *
 */
public interface IRemoteHostListener {

    /**
     * When a request with requestRemoteHostIdList is sent, this callback will be called to tell what remote host ids
     * that are configured in the server.
     *
     * @param remoteHostList List of Remote Host Info objects.
     */
    void receiveRemoteHostList(List<RemoteHostInfo> remoteHostList);

    /**
     * Called when the server reports the remote hosts that the client is subscribed to.
     *
     * @param remoteHostList List of subscribed remote hosts.
     */
    void remoteHostSubscriptionUpdated(List<RemoteHostInfo> remoteHostList);

}
