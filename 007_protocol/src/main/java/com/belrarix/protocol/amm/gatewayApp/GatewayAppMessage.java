package com.belrarix.protocol.amm.gatewayApp;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.gatewayApp.resources.GatewayAppMessageType;
import com.belrarix.protocol.zigbee.devutil.testapp.TestApplicationFrame;

/**
 * A message to or from the gateway application (the GwApp SAP): the message type, then the
 * message. A TestApp message carries a test-application frame for the gateway itself, an
 * InitiateOTAUpgrade message an {@link InitiateOTAUpgradeRequest}. The one-byte type follows the
 * ping the singlegateway sends; there is no other byte reference.
 */
public class GatewayAppMessage extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a gateway application message. */
	public enum FieldId implements IFieldId {
		MESSAGE_TYPE
	}

	public GatewayAppMessage() {
		super("Gateway App Message");
		field(FieldId.MESSAGE_TYPE, "Message type", 1, Format.ENUM).enumOf(GatewayAppMessageType.class);
		payload((parent, bytes) -> payloadClass(((GatewayAppMessage) parent).getEnum(FieldId.MESSAGE_TYPE, GatewayAppMessageType.class)));
	}

	private static Class<? extends IProtocolPart> payloadClass(GatewayAppMessageType type) {
		if (type == GatewayAppMessageType.TestApp) {
			return TestApplicationFrame.class;
		}
		if (type == GatewayAppMessageType.InitiateOTAUpgrade) {
			return InitiateOTAUpgradeRequest.class;
		}
		return null;
	}

	/**
	 * Makes the message a TestApp message carrying the frame.
	 */
	public void setTestAppPayload(TestApplicationFrame frame) throws ProtocolPartException {
		setEnum(FieldId.MESSAGE_TYPE, GatewayAppMessageType.TestApp);
		setPayload(frame);
	}
}
