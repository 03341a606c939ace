package com.belrarix.amm.message;

import com.belrarix.amm.transport.GenericTelegramTransport;

import java.io.Serializable;

/**
 * Keepalive settings for one remote host, or, with unsubscribe set, a request to stop monitoring
 * it.
 */
public class RemoteHostMonitoringConfiguration implements Serializable {
	private static final long serialVersionUID = -2758263136286542579L;

	/**
	 * With the defaults a keepalive goes out every 5 s and 5 failures are allowed, so a silent
	 * host is reported gone after about 25 s.
	 */
	public static final int DEFAULT_KEEPALIVE_INTERVAL_SECS = 5;
	public static final int DEFAULT_MAX_FAILURES = 5;
	
	private int keepaliveIntervalSecs;	
	private int maxFailures;
	private GenericTelegramTransport<?> keepaliveTelegram;
	private String remoteHostId;
	private boolean unsubscribe;
	private boolean success;
	
	public RemoteHostMonitoringConfiguration() {
		this(DEFAULT_KEEPALIVE_INTERVAL_SECS,
				DEFAULT_MAX_FAILURES, 
				null);
	}

	/**
	 * Leaves interval and failure count at 0, not at the defaults.
	 */
	public RemoteHostMonitoringConfiguration(String remoteHostId, boolean unsubscribe) {
		this.remoteHostId = remoteHostId;
		this.unsubscribe = unsubscribe;
	}

	
	/**
	 * 
	 * @param keepaliveTelegram
	 */
	public RemoteHostMonitoringConfiguration(GenericTelegramTransport<?> keepaliveTelegram) {
		this(DEFAULT_KEEPALIVE_INTERVAL_SECS,
				DEFAULT_MAX_FAILURES,
				keepaliveTelegram);
	}
	
	/**
	 * Stores the telegram without the checks that setKeepaliveTelegram applies.
	 */
	private RemoteHostMonitoringConfiguration(int keepaliveIntervalSecs, int maxFailures,
			GenericTelegramTransport<?> keepaliveTelegram) {
		this.keepaliveIntervalSecs = keepaliveIntervalSecs;
		this.maxFailures = maxFailures;
		this.keepaliveTelegram = keepaliveTelegram;
	}

	/**
	 * @param keepaliveIntervalSecs the keepaliveIntervalSecs to set
	 */
	public void setKeepaliveIntervalSecs(int keepaliveIntervalSecs) {
		this.keepaliveIntervalSecs = keepaliveIntervalSecs;
	}
	
    /**
     * Get the amount of time in seconds between two keepalive messages.
     */
	public int getKeepaliveIntervalSecs() {
		return keepaliveIntervalSecs;
	}

	/**
	 * Set the number of maximum number of fails before the host is reported as gone to all subscribers.
	 * @param maxFailures the maxFailures to set
	 */
	public void setMaxFailures(int maxFailures) {
		this.maxFailures = maxFailures;
	}
	
	
    /**
     * Get the number of maximum number of fails before the host is reported as gone to all subscribers.
     */
	public int getMaxFailures() {
		return maxFailures;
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
	 * @param keepaliveTelegram the keepaliveTelegram to set
	 */
	public void setKeepaliveTelegram(GenericTelegramTransport<?> keepaliveTelegram) {
		// Null is accepted. A non-null transport must carry both a remote host id and a telegram,
		// or IllegalArgumentException is thrown.
		if (keepaliveTelegram != null && keepaliveTelegram.getRemoteHostId() == null)
			throw new IllegalArgumentException("The id of the remote host must be set!!");
		if (keepaliveTelegram != null && keepaliveTelegram.getTelegram() == null)
			throw new IllegalArgumentException("The telegram must be set!!");
		this.keepaliveTelegram = keepaliveTelegram;
	}

	/**
	 * @return the keepaliveTelegram
	 */
	public GenericTelegramTransport<?> getKeepaliveTelegram() {
		return keepaliveTelegram;
	}

	/**
	 * @return the unsubscribe
	 */
	public boolean isUnsubscribe() {
		return unsubscribe;
	}

	/**
	 * @param unsubscribe the unsubscribe to set
	 */
	public void unsubscribe(boolean unsubscribe) {
		this.unsubscribe = unsubscribe;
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
