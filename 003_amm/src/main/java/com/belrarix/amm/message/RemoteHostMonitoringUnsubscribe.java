package com.belrarix.amm.message;

import java.io.Serializable;

/**
 * Asks to stop monitoring one remote host. success stays false until set, so the same object can
 * carry the result back.
 */
public class RemoteHostMonitoringUnsubscribe implements Serializable {
	private static final long serialVersionUID = -2937974678215413315L;
	private String remoteHostId;
	private boolean success;
	
	public RemoteHostMonitoringUnsubscribe() {
	}
	
	public RemoteHostMonitoringUnsubscribe(String remoteHostId) {
		this.remoteHostId = remoteHostId;
	}

	/**
	 * @param remoteHostId the remoteHostId to set
	 */
	public void setRemoteHostId(String remoteHostId) {
		this.remoteHostId = remoteHostId;
	}

	/**
	 * @return the remoteHostId
	 */
	public String getRemoteHostId() {
		return remoteHostId;
	}

	/**
	 * @return the success
	 */
	public boolean success() {
		return success;
	}

	/**
	 * @param success the success to set
	 */
	public void success(boolean success) {
		this.success = success;
	}
}
