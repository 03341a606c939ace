package com.belrarix.protocol.zigbee.espbackend;

import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * A request to the modem's ESP backend, or its response, laid out as the 002 ESPBackendRsp reads a
 * response: the message type, the ESP message type (002 ESPMessageType, one byte), then the status
 * of a response or the data of a request, kept raw.
 */
public class ESPBackendMessage extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of an ESP backend message. */
	public enum FieldId implements IFieldId {
		ESP_MESSAGE_TYPE, STATUS
	}

	/**
	 * A request.
	 */
	public ESPBackendMessage() {
		super("ESP Backend Message", ZigBeeModemMessageType.ESPBackendRequest, ZigBeeModemMessageType.ESPBackendResponse);
		field(FieldId.ESP_MESSAGE_TYPE, "ESP message type", 1, Format.HEX);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZigbeeStatus.class)
				.when(p -> ((ESPBackendMessage) p).getMessageType() == ZigBeeModemMessageType.ESPBackendResponse);
		payload((parent, bytes) -> null);
	}
}
