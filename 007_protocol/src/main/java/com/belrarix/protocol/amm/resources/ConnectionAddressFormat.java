/*
 * Maps each way of writing a connection address to its one-byte code, which value() returns.
 */
package com.belrarix.protocol.amm.resources;

/**
 * How a connection address is written.
 */
public enum ConnectionAddressFormat {
	NotSet(0),
	TCP_IP(1),
	UDP_IP(2),
	Phonenumber(3),
	Win32_COMport(4),
	Unix_COMport(5),
	GenericTextAddress(6),
	Unknown(0xFF);

	private final int value;

	private ConnectionAddressFormat(int value) {
		this.value = value;
	}

	public byte value() {
		// The cast makes Unknown's 0xFF come back as -1, so mask with 0xFF before comparing.
		return (byte) value;
	}
}
