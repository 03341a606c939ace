/*
 * Callbacks for replies to commands the client sent. Each reply carries the correlation id of the
 * request it answers, and AsyncServerConnector passes each one on unchanged.
 */
package com.belrarix.amm.client;

import com.belrarix.amm.transport.address.AbstractNetworkAddress;

import java.util.List;

/**
 * 
 * Here we can listen to the responses we ask for
 * 
 *
 */

public interface ICommandReplyListener {
	void remoteHostsListReply(List<String> idList, List<Boolean> onlineStatus, List<AbstractNetworkAddress<?>> addresses, String correlationId);
	void subscriptionReply(boolean success, String correlationId);
	void monitorRemoteHostReply(boolean remoteHostStatus, String correlationId);
	void addRemoteHostReply(boolean success, String correlationId);
}
