/*
 * Holds a device's id, security level and versioned pre-shared keys, and maps them to XML through
 * XStream. Changes made via setPskList or addPsk leave the key list sorted by ascending version,
 * while mergeIn ends with a descending sort. setupXstream must configure an XStream instance
 * before it reads or writes these records.
 */
package com.belrarix.amm.crypto;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class DeviceCryptoInfo {
	@XStreamAsAttribute
	private String id;
	@XStreamAsAttribute
	private SecurityLevel securityLevel;
	private List<PreSharedKeyInfo> pskList;
	
	public DeviceCryptoInfo() {}
	
	public DeviceCryptoInfo(String id, SecurityLevel lvl) {
		setId(id);
		setSecurityLevel(lvl);
	}
	
	public DeviceCryptoInfo(String id, SecurityLevel lvl, List<PreSharedKeyInfo> pskList) {
		this(id, lvl);
		setPskList(pskList);
	}
	
	public DeviceCryptoInfo(String id, SecurityLevel lvl, PreSharedKeyInfo newPsk) {
		this(id, lvl);
		// A null key leaves the list null, not empty.
		if (newPsk != null)
			addPsk(newPsk);
		else
			setPskList(null);
	}

	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}


	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}


	/**
	 * @return the securityLevel
	 */
	public SecurityLevel getSecurityLevel() {
		return securityLevel;
	}


	/**
	 * @param securityLevel the securityLevel to set
	 */
	public void setSecurityLevel(SecurityLevel securityLevel) {
		this.securityLevel = securityLevel;
	}


	/**
	 * @return the pskList
	 */
	public List<PreSharedKeyInfo> getPskList() {
		return pskList;
	}


	/**
	 * @param pskList the pskList to set
	 */
	public void setPskList(List<PreSharedKeyInfo> pskList) {
		this.pskList = pskList;
		update(false);
	}
	
	/**
	 * 
	 * @param newPsk
	 * @return <code>false</code> on failure
	 */
	public boolean addPsk(PreSharedKeyInfo newPsk) {
		if (pskList == null)
			setPskList(new ArrayList<PreSharedKeyInfo>());
		/**
		 * Make sure you don't override a PSK.
		 */
		for (PreSharedKeyInfo psk : pskList) {
			// An existing version is never replaced. The result is true only if the stored hex
			// equals the new one: stored version 1 "AA" against a new version 1 "AA" gives true,
			// against "BB" false. The list is unchanged either way.
			if (psk.getVersion() == newPsk.getVersion()) {
				return Objects.equals(psk.getKeyHex(), newPsk.getKeyHex());
			}
		}
		pskList.add(newPsk);
		update(false);
		return true;
	}

	/**
	 * Sorts the PSKs by version.
	 * @param descending
	 */
	protected void update(boolean descending) {
		if (pskList != null) {
			Collections.sort(pskList);
			if (descending)
				Collections.reverse(pskList);
		}
	}
	
	protected boolean mergeIn(DeviceCryptoInfo extra) {
		// Ids must match (null matches null) and so must levels. A conflict stops the loop with
		// false; keys added before it stay, and the list keeps ascending order.
		if (!Objects.equals(this.getId(), extra.getId()) || this.getSecurityLevel() != extra.getSecurityLevel())
			return false;
		if (extra.getPskList() != null) {
			for (PreSharedKeyInfo newPsk : extra.getPskList()) {
				if (!addPsk(newPsk))
					return false;
			}
		}
		update(true);
		return true;
	}
	
	public enum SecurityLevel {
		NotAllowed,
		NoEncryption,
		AES128_AKEP2;
	}

	public static void setupXstream(XStream xstream) {
		xstream.autodetectAnnotations(true);
		xstream.alias("devInfo", DeviceCryptoInfo.class);
		xstream.addImplicitCollection(DeviceCryptoInfo.class, "pskList", "psk", PreSharedKeyInfo.class);
	}

}
