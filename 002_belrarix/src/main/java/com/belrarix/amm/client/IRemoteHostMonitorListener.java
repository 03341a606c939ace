package com.belrarix.amm.client;

/**
 * 
 * Here we will receive events regarding our monitoring of the online state of a remote host
 * 
 *
 */
public interface IRemoteHostMonitorListener {
	void onRemoteHostOnline(String remoteHostId);
	void onRemoteHostOffline(String remoteHostId);
}
