/*
 * Reports one remote host's online state and address. In legacy mode the id is stored after
 * Tools.reverseHexString, and the getter applies it again on the way out.
 */
package com.belrarix.amm.message;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;

import java.io.Serializable;

public class RemoteHostStatusUpdate implements Serializable {
	private static final long serialVersionUID = -8909089314427050027L;
	private String remoteHostId;
	private boolean online;
	private AbstractNetworkAddress<?> address;
	/**
	 * False means legacy. Only the constructors set it, so the id form is fixed for the object's
	 * life.
	 */
	private boolean msbId;
	
	public RemoteHostStatusUpdate(boolean legacyRemoteHostId) {
		this.msbId = !legacyRemoteHostId;
	}

	public RemoteHostStatusUpdate(boolean legacyRemoteHostId, String remoteHostId, boolean online, AbstractNetworkAddress<?> address) {
		// The mode must be set first because setRemoteHostId checks it.
		this(legacyRemoteHostId);
		setRemoteHostId(remoteHostId);
		setOnline(online);
		setAddress(address);
	}
	

	public RemoteHostStatusUpdate(boolean legacyRemoteHostId, String remoteHostId) {
		// Defaults to online with no address.
		this(legacyRemoteHostId, remoteHostId, true, null);
	}


	/**
	 * @return the remoteHostId
	 */
	public String getRemoteHostId() {
		if (isLegacyRemoteHostId()) {
			return Tools.reverseHexString(remoteHostId);
		}
		else {
			return remoteHostId;
		}
	}

	/**
	 * @param remoteHostId the remoteHostId to set
	 */
	public void setRemoteHostId(String remoteHostId) {
		if (isLegacyRemoteHostId()) {
			remoteHostId = Tools.reverseHexString(remoteHostId);
		}
		this.remoteHostId = remoteHostId;
	}
	
	/**
	 * @return the online
	 */
	public boolean isOnline() {
		return online;
	}

	/**
	 * @param online the online to set
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}

	/**
	 * @return the address
	 */
	public AbstractNetworkAddress<?> getAddress() {
		return address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(AbstractNetworkAddress<?> address) {
		this.address = address;
	}

	public boolean isLegacyRemoteHostId() {
		return !msbId;
	}
}
