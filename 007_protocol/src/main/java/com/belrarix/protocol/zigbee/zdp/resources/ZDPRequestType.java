package com.belrarix.protocol.zigbee.zdp.resources;

/**
 * The request type of a ZDP NWK_addr_req or IEEE_addr_req (ZigBee specification): the device's
 * own address only, or also those of its associated devices.
 */
public enum ZDPRequestType {
	SingleDeviceResponse(0x00),
	ExtendedResponse(0x01);

	private final int value;

	private ZDPRequestType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
