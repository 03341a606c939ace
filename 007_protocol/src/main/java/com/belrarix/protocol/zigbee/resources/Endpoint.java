package com.belrarix.protocol.zigbee.resources;

import com.belrarix.protocol.DefaultProtocolPart;

/**
 * One endpoint of a device, as a ZDP active endpoint response lists them (ZigBee specification,
 * Active_EP_rsp).
 */
public class Endpoint extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of an endpoint. */
	public enum FieldId implements IFieldId {
		ENDPOINT
	}

	public Endpoint() {
		super("Endpoint");
		field(FieldId.ENDPOINT, "Endpoint", 1, Format.HEX);
	}

	public byte getEndpoint() {
		return (byte) getLong(FieldId.ENDPOINT);
	}
}
