package com.belrarix.protocol.zigbee.zcl.tunneling.resources;

/**
 * The status of a Transfer Data Error (Smart Energy specification, tunneling cluster).
 */
public enum TransferDataStatus {
	NoSuchTunnel(0x00),
	WrongDevice(0x01),
	DataOverflow(0x02);

	private final int value;

	private TransferDataStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
