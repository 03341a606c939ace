package com.belrarix.amm.message;

import com.belrarix.amm.transport.address.AbstractNetworkAddress;

import java.io.Serializable;

/**
 * Names a remote host by id and network address. success is false until set, so the object can
 * carry the outcome back as well as the request.
 */
public class AddRemoteHost implements Serializable {
	private static final long serialVersionUID = -8909089314427050027L;
	private String remoteHostId;
	private AbstractNetworkAddress<?> address;
	private boolean success;
	
	public AddRemoteHost(String id, AbstractNetworkAddress<?> address) {
		this.remoteHostId = id;
		this.address = address;
	}

	/**
	 * @return the remoteHostId
	 */
	public String getRemoteHostId() {
		return remoteHostId;
	}

	/**
	 * @param remoteHostId the remoteHostId to set
	 */
	public void setRemoteHostId(String remoteHostId) {
		this.remoteHostId = remoteHostId;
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

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @param success the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}
}
