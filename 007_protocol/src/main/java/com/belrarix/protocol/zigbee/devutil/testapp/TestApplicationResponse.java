package com.belrarix.protocol.zigbee.devutil.testapp;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.zigbee.ZigbeeStatus;

/**
 * A device's answer to a test application request that returns no data (SetTestMode): a ZigBee
 * status byte. There is no byte reference; the status is the field StepSetTestMode filters on.
 */
public class TestApplicationResponse extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the response. */
	public enum FieldId implements IFieldId {
		STATUS
	}

	public TestApplicationResponse() {
		super("Test Application Response");
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZigbeeStatus.class);
	}
}
