package com.belrarix.protocol;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A protocol session kept in the {@link ProtocolPartSessionRepos}: its type, its data and the
 * context it belongs to, with the times it started, ended, was last changed and last looked up.
 */
public class ProtocolPartSession {
	private final String sessionType;
	private final ProtocolPartContext sessionContext;
	private Object sessionData;
	private final long startTime;
	private long endTime = -1;
	private long lastEditTime;
	private long lastLookUpTime;

	public ProtocolPartSession(String sessionType, ProtocolPartContext sessionContext, Object sessionData) {
		this.sessionType = sessionType;
		this.sessionContext = sessionContext;
		this.sessionData = sessionData;
		startTime = System.currentTimeMillis();
		lastEditTime = startTime;
		lastLookUpTime = startTime;
	}

	public String getSessionType() {
		return sessionType;
	}

	public ProtocolPartContext getSessionContext() {
		return sessionContext;
	}

	/**
	 * @return the data; counts as a look-up
	 */
	public Object getSessionData() {
		lastLookUpTime = System.currentTimeMillis();
		return sessionData;
	}

	public void setSessionData(Object sessionData) {
		this.sessionData = sessionData;
		lastEditTime = System.currentTimeMillis();
	}

	/** Ends the session. */
	public void close() {
		endTime = System.currentTimeMillis();
	}

	public boolean isClosed() {
		return endTime >= 0;
	}

	long getLastLookUpTime() {
		return lastLookUpTime;
	}

	public String getStartTimeText() {
		return text(startTime);
	}

	public String getEndTimeText() {
		return text(endTime);
	}

	public String getLastEditTimeText() {
		return text(lastEditTime);
	}

	public String getLastLookUpTimeText() {
		return text(lastLookUpTime);
	}

	private static String text(long time) {
		return time < 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}

	@Override
	public String toString() {
		return sessionType + " session started " + getStartTimeText() + " in " + sessionContext;
	}
}
