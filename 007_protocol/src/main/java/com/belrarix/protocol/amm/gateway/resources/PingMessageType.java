package com.belrarix.protocol.amm.gateway.resources;

/**
 * The one-byte messages of the gateway application that check a link.
 */
public enum PingMessageType {
	Ping(0x01);

	private final int value;

	private PingMessageType(int value) {
		this.value = value;
	}

	public byte value() {
		return (byte) value;
	}
}
