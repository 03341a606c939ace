package com.belrarix.protocol.zigbee.modem;

import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * A ZDO/ZDP message the modem itself sends or answers, laid out as the 002 ZDPRequest,
 * ZDPResponse and ZDPDataIn read it: the message type, the ZDP message type in its one-byte form
 * (002 ZDPMessageTypes.byteValue), then the destination network address of a request or the
 * status of a response, then the ZDP data, kept raw.
 */
public class ZDPZigBeeModemMessage extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of a modem ZDO/ZDP message. */
	public enum FieldId implements IFieldId {
		ZDP_MESSAGE_TYPE, DESTINATION_ADDRESS, STATUS
	}

	/**
	 * A request.
	 */
	public ZDPZigBeeModemMessage() {
		super("ZDO/ZDP Modem Message", ZigBeeModemMessageType.ZDOZDPRequest, ZigBeeModemMessageType.ZDOZDPRequestDirect,
				ZigBeeModemMessageType.ZDOZDPResponse, ZigBeeModemMessageType.ZDOZDPDataIn);
		field(FieldId.ZDP_MESSAGE_TYPE, "ZDP message type", 1, Format.HEX);
		field(FieldId.DESTINATION_ADDRESS, "Destination address", 2, Format.HEX).when(p -> ((ZDPZigBeeModemMessage) p).isRequest());
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZigbeeStatus.class)
				.when(p -> ((ZDPZigBeeModemMessage) p).getMessageType() == ZigBeeModemMessageType.ZDOZDPResponse);
		payload((parent, bytes) -> null);
	}

	private boolean isRequest() {
		ZigBeeModemMessageType type = getMessageType();
		return type == ZigBeeModemMessageType.ZDOZDPRequest || type == ZigBeeModemMessageType.ZDOZDPRequestDirect;
	}
}
