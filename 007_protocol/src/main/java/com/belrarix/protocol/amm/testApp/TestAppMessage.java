package com.belrarix.protocol.amm.testApp;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.amm.testApp.resources.TestAppMessageType;

/**
 * A message to or from the gateway's test application (the TestApp SAP): the message type, then
 * the test frame of that type. There is no byte reference; the fields are those
 * TestAppSapTransmitPanel sets.
 */
public class TestAppMessage extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a test application message. */
	public enum FieldId implements IFieldId {
		MESSAGE_TYPE
	}

	public TestAppMessage() {
		super("Test App Message");
		field(FieldId.MESSAGE_TYPE, "Message type", 1, Format.ENUM).enumOf(TestAppMessageType.class).initial(TestAppMessageType.Unknown.value());
		payload((parent, bytes) -> payloadClass(((TestAppMessage) parent).getEnum(FieldId.MESSAGE_TYPE, TestAppMessageType.class)));
	}

	private static Class<? extends IProtocolPart> payloadClass(TestAppMessageType type) {
		if (type == null) {
			return null;
		}
		switch (type) {
		case YogaHubTest:
			return YogaHubTestFrame.class;
		case DevCom08ProductionTest:
			return DevCom08ProductionTestFrame.class;
		case EmbeddedLinuxTest:
			return EmbeddedLinuxTestFrame.class;
		default:
			return null;
		}
	}

	/**
	 * @param type the type; null is Unknown
	 */
	public void setMessageType(TestAppMessageType type) {
		setEnum(FieldId.MESSAGE_TYPE, type == null ? TestAppMessageType.Unknown : type);
	}
}
