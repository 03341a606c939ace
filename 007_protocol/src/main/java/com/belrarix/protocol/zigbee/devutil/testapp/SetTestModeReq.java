package com.belrarix.protocol.zigbee.devutil.testapp;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.zigbee.devutil.testapp.resources.TestMode;

/**
 * The request of a SetTestMode test application frame: the test mode byte. There is no byte
 * reference; the field is the one StepSetTestMode sets.
 */
public class SetTestModeReq extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the request. */
	public enum FieldId implements IFieldId {
		TEST_MODE
	}

	public SetTestModeReq() {
		super("Set Test Mode Request");
		field(FieldId.TEST_MODE, "Test mode", 1, Format.ENUM).enumOf(TestMode.class);
	}

	public void setTestMode(TestMode mode) {
		setEnum(FieldId.TEST_MODE, mode);
	}
}
