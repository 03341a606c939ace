package com.belrarix.amm.client;

import com.belrarix.amm.transport.address.AbstractNetworkAddress;

/**
 * 
 * Here we will receive events regarding our monitoring of the online state of a remote host
 * 
 *
 */
public interface IRemoteHostMonitorListener {
	void onRemoteHostOnline(String remoteHostId, AbstractNetworkAddress<?> address);
	void onRemoteHostOffline(String remoteHostId, AbstractNetworkAddress<?> address);
}
