package com.belrarix.protocol.zigbee.modem;

import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * A dev util lite request to the modem, or its response: the message type, then a test
 * application frame. Until the part of that frame is written, its bytes are kept raw.
 */
public class DevUtilLite extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/**
	 * A request.
	 */
	public DevUtilLite() {
		super("DevUtil Lite", ZigBeeModemMessageType.DevUtilsLiteRequest, ZigBeeModemMessageType.DevUtilsLiteResponse);
		payload((parent, bytes) -> null);
	}
}
