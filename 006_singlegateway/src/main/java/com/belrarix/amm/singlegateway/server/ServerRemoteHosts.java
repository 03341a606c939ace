/*
 * Keeps the list of remote hosts known to the server, each with a connection state and a
 * subscription flag, and answers which hosts are subscribed. Hosts are subscribed one by one or
 * all at once; in subscribe-all mode a subscription lookup always reports a connected subscriber,
 * and the stored list is neither pruned nor reported as subscriptions. setRemoteHost marks at most
 * one host connected and all others disconnected, after which hosts that are both disconnected and
 * unsubscribed are pruned. Host ids match case-insensitively.
 */
package com.belrarix.amm.singlegateway.server;

import com.belrarix.amm.singlegateway.server.SingleGatewayServerConnection.RemoteHostConnectionState;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRemoteHosts {
	private static Logger log = LoggerFactory.getLogger(ServerRemoteHosts.class);
	private ArrayList<RemoteHostInfo> remoteHostList = new ArrayList<RemoteHostInfo>();
	private boolean subscribeAll = false;
	
	public class RemoteHostInfo {
		public String id;
		public RemoteHostConnectionState state;
		/**
		 * Copies made by the list accessors always have this false, because the constructor clears
		 * it.
		 */
		private boolean subscriptionActive;
		
		public RemoteHostInfo(String id, RemoteHostConnectionState state) {
			this.id = id;
			this.state = state;
			this.subscriptionActive = false;
		}
	}
	
	public ServerRemoteHosts() {
	}
	
	/**
	 * Clears every subscription and the subscribe-all mode but keeps the hosts; a later prune
	 * removes the ones now unsubscribed.
	 */
	public synchronized void deactivateSubscriptions() {
		for (RemoteHostInfo remoteHost : remoteHostList) {
			remoteHost.subscriptionActive = false;
		}
		subscribeAll = false;
	}
	
	/**
	 * Delete remote hosts that are not subscribed and delete them from the remoteHostList array 
	 */
	public synchronized void deleteNotSubscribedRemoteHosts() {
		// Unlike the state-aware cleanup, this drops unsubscribed hosts even while they are
		// connected; in subscribe-all mode nothing is removed.
		if (false == subscribeAll) {
			ArrayList<RemoteHostInfo> compactedList = new ArrayList<RemoteHostInfo>();
			
			for (RemoteHostInfo remoteHost : remoteHostList) {
				if (true == remoteHost.subscriptionActive) {
					compactedList.add(remoteHost);
				}
			}
			
			remoteHostList = compactedList;
		}
	}
	
	/**
	 * Linear, case-insensitive search; every caller holds the lock. A null id throws
	 * NullPointerException from equalsIgnoreCase.
	 */
	private RemoteHostInfo getRemoteHost(String remoteHostId) {
		for (RemoteHostInfo remoteHost : remoteHostList) {
			if (true == remoteHostId.equalsIgnoreCase(remoteHost.id)) {
				return remoteHost;
			}
		}

		return null;
	}

	/**
	 * In subscribe-all mode a new connected entry is built and not stored; otherwise the stored
	 * entry itself is returned, so changes to its public fields affect the list.
	 */
	public synchronized RemoteHostInfo getRemoteHostSubscription(String remoteHostId) {
		if (subscribeAll) {
			return new RemoteHostInfo(remoteHostId, RemoteHostConnectionState.REMOTE_HOST_STATE_CONNECTED);
		}
		else {
			RemoteHostInfo remoteHost = getRemoteHost(remoteHostId);
			
			if ((null != remoteHost) && (remoteHost.subscriptionActive)) {
				return remoteHost;
			}
		}
		
		return null;
	}
	
	/**
	 * Add the remote host to the remote host list if it is missing and mark it as subscribed
	 * 
	 * @param remoteHostId	The remote host's Id
	 */
	public synchronized RemoteHostInfo remoteHostSubscribe(String remoteHostId) {
		RemoteHostInfo remoteHost = getRemoteHost(remoteHostId);
		
		if (null == remoteHost) {
			remoteHost = new RemoteHostInfo(remoteHostId, RemoteHostConnectionState.REMOTE_HOST_STATE_DISCONNECTED);
			remoteHostList.add(remoteHost);
		}

		remoteHost.subscriptionActive = true;
		return remoteHost;
	}
	
	public void remoteHostSubscribeAll() {
		subscribeAll = true;
	}
	
	/**
	 * Keeps hosts that are connected or subscribed. If every host qualifies for removal the copy
	 * stays null and the list is left as it was. Does nothing in subscribe-all mode.
	 */
	private void cleanupRemoteHostList() {
		if (false == subscribeAll) {
			ArrayList<RemoteHostInfo> copyRemoteHostList = null;
			
			for (RemoteHostInfo remoteHost : remoteHostList) {
				if ((RemoteHostConnectionState.REMOTE_HOST_STATE_DISCONNECTED == remoteHost.state) &&
					(true != remoteHost.subscriptionActive)) {
					// do not copy
					log.debug("Cleaning up none-subscribed remote host: " + remoteHost.id);
				}
				else {
					if (null == copyRemoteHostList) {
						copyRemoteHostList = new ArrayList<RemoteHostInfo>();
					}
					
					copyRemoteHostList.add(remoteHost);
				}
			}
			
			if (null != copyRemoteHostList) {
				remoteHostList = copyRemoteHostList;
			}
		}
	}
	
	/**
	 * Set the currently connected remote host. All other remote hosts are automatically disconnected
	 * 
	 * @param remoteHostName  The remote host name of the connected host. The parameter can be null to disconnect all remote hosts.
	 * @return returns if the remote host state has been modified
	 */
	public synchronized boolean setRemoteHost(String remoteHostName) {
		boolean remoteHostStateModified = false;
		
		// Make sure that remote host is subscribed
		if ((null != remoteHostName) && (false == remoteHostName.isEmpty())) {
			RemoteHostInfo remoteHost = getRemoteHost(remoteHostName);
			
			// An unknown name is subscribed first so the loop below finds it and cleanup keeps it.
			if (null == remoteHost) {
				remoteHostSubscribe(remoteHostName);
				remoteHostStateModified = true;
			}
		}
		
		for (RemoteHostInfo remoteHost : remoteHostList) {
			RemoteHostConnectionState newState;
			
			// Update remote host's connection state
			if ((null != remoteHostName) && (remoteHost.id.equalsIgnoreCase(remoteHostName))) {
				newState = RemoteHostConnectionState.REMOTE_HOST_STATE_CONNECTED;
			}
			else {
				newState = RemoteHostConnectionState.REMOTE_HOST_STATE_DISCONNECTED;
			}
			
			if (newState != remoteHost.state) {
				remoteHost.state = newState;
				remoteHostStateModified = true;
			}
		}
		
		cleanupRemoteHostList();
		
		return remoteHostStateModified;
	}
	
	/**
	 * Unknown ids are ignored; marking an unsubscribed host disconnected removes it right away
	 * through cleanup.
	 */
	public synchronized void setState(String remoteHostId, RemoteHostConnectionState state) {
		RemoteHostInfo selectedRemoteHost = getRemoteHost(remoteHostId);
		if (null != selectedRemoteHost) {
			selectedRemoteHost.state = state;
			cleanupRemoteHostList();
		}
	}
	
	/**
	 * Empty in subscribe-all mode, even if some hosts are flagged subscribed.
	 */
	public synchronized ArrayList<RemoteHostInfo> getSubscriptionList() {
		ArrayList<RemoteHostInfo> subscribedRemoteHosts = new ArrayList<RemoteHostInfo>();
		
		if (false == subscribeAll) {
			for (RemoteHostInfo remoteHost : remoteHostList) {
				if (true == remoteHost.subscriptionActive) {
					subscribedRemoteHosts.add(new RemoteHostInfo(remoteHost.id, remoteHost.state));
				}	
			}
		}

		return subscribedRemoteHosts;
	}
	
	public synchronized ArrayList<RemoteHostInfo> getRemoteHostList() {
		ArrayList<RemoteHostInfo> copyRemoteHostList = new ArrayList<RemoteHostInfo>();
		
		for (RemoteHostInfo remoteHost : remoteHostList) {
			copyRemoteHostList.add(new RemoteHostInfo(remoteHost.id, remoteHost.state));
		}

		return copyRemoteHostList;
	}
}
