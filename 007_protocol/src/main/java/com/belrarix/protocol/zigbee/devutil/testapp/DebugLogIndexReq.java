package com.belrarix.protocol.zigbee.devutil.testapp;

import com.belrarix.protocol.DefaultProtocolPart;

/**
 * The request of a DebugLogIndex test application frame: the index of the debug log entry to
 * read, two bytes, least significant first. There is no byte reference; the field is the one
 * StepGetDebugLog sets (indexes up to 0xFFFF).
 */
public class DebugLogIndexReq extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the request. */
	public enum FieldId implements IFieldId {
		INDEX
	}

	public DebugLogIndexReq() {
		super("Debug Log Index Request");
		field(FieldId.INDEX, "Index", 2, Format.UNSIGNED);
	}

	public void setIndex(int index) {
		setLong(FieldId.INDEX, index);
	}
}
