package com.belrarix.protocol.zigbee.zcl.resources;

/**
 * The direction of an attribute reporting configuration record (ZigBee Cluster Library): whether
 * the receiver reports the attribute, or receives reports of it.
 */
public enum ZclReportingDirection {
	AttributeReported(0x00),
	AttributeReceived(0x01);

	private final int value;

	private ZclReportingDirection(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
