package com.belrarix.amm.client;

import java.util.List;

/**
 * 
 * Here we can listen to the responses we ask for
 * 
 *
 */

public interface ICommandReplyListener {
	void remoteHostsListReply(List<String> idList, String correlationId);
	void subscriptionReply(boolean success, String correlationId);
	void monitorRemoteHostReply(boolean remoteHostStatus, String correlationId);
}
