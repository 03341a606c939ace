package com.belrarix.protocol.amm.resources;

/**
 * The state of a remote host (gateway) as a server reports it.
 */
public enum RemoteHostStatus {
	Connected(0),
	Disconnected(1),
	AvailableDatagram(2),
	Unknown(0xFF);

	private final int value;

	private RemoteHostStatus(int value) {
		this.value = value;
	}

	public byte value() {
		return (byte) value;
	}
}
