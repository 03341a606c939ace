package com.belrarix.protocol.zigbee.zcl.resources;

/**
 * ZCL status codes (ZigBee Cluster Library, as in the 002 AttributeStatus; the OTA upgrade codes
 * from the ZigBee OTA upgrade cluster specification).
 */
public enum ZclStatus {
	Success(0x00),
	Failure(0x01),
	UnsupportedAttribute(0x86),
	Abort(0x95),
	WaitForData(0x97),
	NoImageAvailable(0x98);

	private final int value;

	private ZclStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
