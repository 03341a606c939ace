package com.belrarix.protocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide repository of protocol sessions. It exists only once it has been enabled.
 */
public class ProtocolPartSessionRepos {
	private static final Logger log = LoggerFactory.getLogger(ProtocolPartSessionRepos.class);
	private static ProtocolPartSessionRepos repos;

	private final List<ProtocolPartSession> sessions = new ArrayList<ProtocolPartSession>();

	private ProtocolPartSessionRepos() {
	}

	public static synchronized void enableRepos() {
		if (repos == null) {
			repos = new ProtocolPartSessionRepos();
		}
	}

	/**
	 * @return the repository, or null while it is not enabled
	 */
	public static synchronized ProtocolPartSessionRepos getRepos() {
		return repos;
	}

	public synchronized void addSession(ProtocolPartSession session) {
		sessions.add(session);
	}

	/**
	 * @return the open session of the type whose context holds the parameter value, or null
	 */
	public synchronized ProtocolPartSession findSession(String sessionType, ProtocolPartContext.ContextKey key, Object value) {
		for (ProtocolPartSession session : sessions) {
			if (!session.isClosed() && session.getSessionType().equals(sessionType) && session.getSessionContext() != null
					&& value.equals(session.getSessionContext().getParam(key))) {
				return session;
			}
		}
		return null;
	}

	/**
	 * @return the sessions as they are now
	 */
	public synchronized ProtocolPartSession[] getSessions() {
		return sessions.toArray(new ProtocolPartSession[0]);
	}

	/**
	 * Removes sessions: closed ones if asked, those not looked up for longer than the time, then the
	 * least recently looked up ones beyond the number kept.
	 * @param maxNoOfSessions the number of sessions kept
	 * @param maxTimeSinceLastLookup in ms; -1 for no limit
	 */
	public synchronized void garbageCollect(int maxNoOfSessions, long maxTimeSinceLastLookup, boolean removeClosedSessions) {
		long now = System.currentTimeMillis();
		int before = sessions.size();
		sessions.removeIf(session -> (removeClosedSessions && session.isClosed())
				|| (maxTimeSinceLastLookup >= 0 && now - session.getLastLookUpTime() > maxTimeSinceLastLookup));
		if (sessions.size() > maxNoOfSessions) {
			sessions.sort(Comparator.comparingLong(ProtocolPartSession::getLastLookUpTime).reversed());
			sessions.subList(Math.max(0, maxNoOfSessions), sessions.size()).clear();
		}
		if (sessions.size() != before) {
			log.debug("Removed {} protocol sessions", before - sessions.size());
		}
	}
}
