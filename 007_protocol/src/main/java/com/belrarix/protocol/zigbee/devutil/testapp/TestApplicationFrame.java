package com.belrarix.protocol.zigbee.devutil.testapp;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.zigbee.devutil.testapp.resources.TestApplicationCommand;

/**
 * A frame of a device's test application, as DevUtilLite, the gateway application or the debug
 * cluster carry it: one byte with the command (bits 0-6) and whether the frame is a response (bit
 * 7), then the command's request or response. There is no byte reference; the fields are those
 * the scripting steps set and filter on.
 */
public class TestApplicationFrame extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the frame. */
	public enum FieldId implements IFieldId {
		COMMAND, RESPONSE
	}

	/**
	 * A request.
	 */
	public TestApplicationFrame() {
		this(true);
	}

	/**
	 * @param request true for a request, false for a response
	 */
	public TestApplicationFrame(boolean request) {
		super("Test Application Frame");
		field(FieldId.COMMAND, "Command", 1, Format.ENUM).bits(0x7F).enumOf(TestApplicationCommand.class);
		field(FieldId.RESPONSE, "Response", 1, Format.BOOLEAN).bits(0x80).initial(request ? 0 : 1);
		payload((parent, bytes) -> ((TestApplicationFrame) parent).payloadClass());
	}

	/**
	 * @return the class of the command's request or response, or null for raw bytes
	 */
	private Class<? extends IProtocolPart> payloadClass() {
		TestApplicationCommand command = getEnum(FieldId.COMMAND, TestApplicationCommand.class);
		boolean response = getLong(FieldId.RESPONSE) != 0;
		if (command == TestApplicationCommand.SetTestMode) {
			return response ? TestApplicationResponse.class : SetTestModeReq.class;
		}
		if (command == TestApplicationCommand.DebugLogIndex || command == TestApplicationCommand.DebugLogLast) {
			return response ? DebugLogIndexRsp.class : DebugLogIndexReq.class;
		}
		return null;
	}

	public void setCommand(TestApplicationCommand command) throws ProtocolPartException {
		if (command == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No test application command");
		}
		setEnum(FieldId.COMMAND, command);
	}

	/**
	 * Sets the command's request or response; null for none.
	 * @param interpret true to read the payload as the part the command calls for, which it must
	 *            be; false to keep it as it is
	 * @throws ProtocolPartException if the payload is not what the command calls for
	 */
	public void setPayload(IProtocolPart payload, boolean interpret) throws ProtocolPartException {
		Class<? extends IProtocolPart> partClass = payloadClass();
		if (payload == null || !interpret || partClass == null || partClass.isInstance(payload)) {
			setPayload(payload);
			return;
		}
		IProtocolPart part = decodeAs(partClass, Tools.hexStringToByteArray(payload.getToHexString()));
		if (part == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Not a payload of " + getFieldValueText(FieldId.COMMAND) + ": "
					+ payload.getToHexString());
		}
		setPayload(part);
	}
}
