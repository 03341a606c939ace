package com.belrarix.protocol.echelon.resources;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartContext;
import com.belrarix.protocol.ProtocolPartContext.ContextKey;
import com.belrarix.protocol.ProtocolPartSession;
import com.belrarix.protocol.ProtocolPartSessionRepos;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;

/**
 * The keys of one Echelon meter, and the class of the telegrams its MEP messages carry. A key
 * session makes them the keys MEP frames are signed and checked with: its context carries the
 * meter's serial number ({@link ContextKey#SERIAL_NO}) and the telegram class
 * ({@link ContextKey#PART_CLASS}).
 * <p>
 * The project holds no key source and no digest algorithm for MEP: the digest is the JDK's
 * HmacSHA256 of the frame, keyed with the digest key handed in.
 */
public class EchelonKeys {
	private static final Logger log = LoggerFactory.getLogger(EchelonKeys.class);

	/** The type of a key session in the {@link ProtocolPartSessionRepos}. */
	public static final String SESSION_TYPE = "Echelon Keys";
	private static final String DIGEST_ALGORITHM = "HmacSHA256";
	/** The number of bytes of a digest. */
	public static final int DIGEST_LENGTH = 32;

	private final String serialNo;
	private final byte[] digestKey;
	private Class<? extends IProtocolPart> telegramClass = SmartAMMTelegramProtocol.class;

	/**
	 * @param serialNo the meter's serial number, as hex
	 * @param digestKey the key of the frame digest
	 */
	public EchelonKeys(String serialNo, byte[] digestKey) {
		if (digestKey == null || digestKey.length == 0) {
			throw new IllegalArgumentException("No digest key for Echelon meter " + serialNo);
		}
		this.serialNo = serialNo;
		this.digestKey = digestKey.clone();
	}

	/**
	 * Sets the class of the telegrams the meter's messages carry; SmartAMM telegrams by default.
	 */
	public void setTelegramClass(Class<? extends IProtocolPart> telegramClass) {
		this.telegramClass = telegramClass;
	}

	/**
	 * Opens a key session with these keys, which ends the key session opened before.
	 */
	public void setupSession() {
		ProtocolPartSessionRepos.enableRepos();
		ProtocolPartSessionRepos repos = ProtocolPartSessionRepos.getRepos();
		for (ProtocolPartSession session : repos.getSessions()) {
			if (SESSION_TYPE.equals(session.getSessionType()) && !session.isClosed()) {
				session.close();
			}
		}
		ProtocolPartContext context = ProtocolPartContext.getNowContext();
		context.setParam(ContextKey.SERIAL_NO, serialNo);
		context.setParam(ContextKey.PART_CLASS, telegramClass);
		repos.addSession(new ProtocolPartSession(SESSION_TYPE, context, this));
		log.debug("Key session set up for Echelon meter {}", serialNo);
	}

	/**
	 * @return the context of the open key session, or null if there is none
	 */
	public static ProtocolPartContext getKeySessionContext() {
		ProtocolPartSessionRepos repos = ProtocolPartSessionRepos.getRepos();
		if (repos == null) {
			return null;
		}
		ProtocolPartSession[] sessions = repos.getSessions();
		for (int i = sessions.length - 1; i >= 0; i--) {
			if (SESSION_TYPE.equals(sessions[i].getSessionType()) && !sessions[i].isClosed()) {
				return sessions[i].getSessionContext();
			}
		}
		return null;
	}

	/**
	 * @return the keys of the open key session of the meter whose serial number the context
	 *         carries, or null
	 */
	public static EchelonKeys getKeys(ProtocolPartContext context) {
		ProtocolPartSessionRepos repos = ProtocolPartSessionRepos.getRepos();
		Object serialNo = context == null ? null : context.getParam(ContextKey.SERIAL_NO);
		if (repos == null || serialNo == null) {
			return null;
		}
		ProtocolPartSession session = repos.findSession(SESSION_TYPE, ContextKey.SERIAL_NO, serialNo);
		return session != null && session.getSessionData() instanceof EchelonKeys ? (EchelonKeys) session.getSessionData() : null;
	}

	/**
	 * @return the digest of the bytes under the digest key
	 */
	public byte[] digest(byte[] data) {
		try {
			Mac mac = Mac.getInstance(DIGEST_ALGORITHM);
			mac.init(new SecretKeySpec(digestKey, DIGEST_ALGORITHM));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(DIGEST_ALGORITHM + " is not available", e);
		}
	}

	@Override
	public String toString() {
		return "Echelon meter " + serialNo + ", telegrams " + (telegramClass == null ? null : telegramClass.getSimpleName());
	}
}
