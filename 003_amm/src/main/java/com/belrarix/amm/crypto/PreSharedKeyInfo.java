/*
 * Describes one pre-shared key by version, type and hex-encoded key, serialized as XStream
 * attributes and ordered by version.
 */
package com.belrarix.amm.crypto;

import com.belrarix.amm.common.Tools;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class PreSharedKeyInfo implements Comparable<PreSharedKeyInfo> {
	@XStreamAsAttribute
	private int version;
	@XStreamAsAttribute
	private PskType type;
	@XStreamAsAttribute
	private String key;
	
	public PreSharedKeyInfo() {}
	
	public PreSharedKeyInfo(PskType type, byte[] key) {
		this(type, Tools.toHexString(key));
	}

	public PreSharedKeyInfo(int version, PskType type, byte[] key) {
		this(version, type, Tools.toHexString(key));
	}
	
	public PreSharedKeyInfo(PskType type, String key) {
		// Without an explicit version the type's ordinal is used: Initial 0, Alternative 1, Custom
		// 2.
		this(type.ordinal(), type, key);
	}
	
	public PreSharedKeyInfo(int version, PskType type, String key) {
		setVersion(version);
		setPsk(type, key);
	}


	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}


	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}


	/**
	 * @return the type
	 */
	public PskType getType() {
		return type;
	}


	/**
	 * @return the psk as bytes
	 */
	public byte[] getKey() {
		// The hex string is the only stored form, so each call decodes a new byte array.
		return Tools.hexStringToByteArray(key);
	}

	
	/**
	 * @return the pskHex
	 */
	public String getKeyHex() {
		return key;
	}


	public void setPsk(PskType type, String keyHex) {
		this.type = type;
		this.key = keyHex;
	}


	public enum PskType {
		Initial,
		Alternative,
		Custom;
	}


	@Override
	public int compareTo(PreSharedKeyInfo o) {
		// This version ordering is what Collections.sort uses in DeviceCryptoInfo.update.
		return this.getVersion() - o.getVersion();
	}

}
