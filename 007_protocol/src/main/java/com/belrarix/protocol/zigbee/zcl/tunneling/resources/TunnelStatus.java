package com.belrarix.protocol.zigbee.zcl.tunneling.resources;

/**
 * The status of a Request Tunnel Response (Smart Energy specification, tunneling cluster).
 */
public enum TunnelStatus {
	Success(0x00),
	Busy(0x01),
	NoMoreTunnelIds(0x02),
	ProtocolNotSupported(0x03),
	FlowControlNotSupported(0x04);

	private final int value;

	private TunnelStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
