/*
 * Parses a modem message into a modem message type, an APSME message type and the payload that
 * follows them. setFromBytes reads the first byte and rejects any type other than APSME
 * indication, request or response. It then reads the APSME type byte and wraps the rest of the
 * array as the payload. The getters are meaningful only after a successful call.
 */
package com.belrarix.zigbee.apsme;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

import java.nio.ByteBuffer;

public class ApsmeFrame implements IByteSerializable
{
	private static final long serialVersionUID = 4963104322142060007L;
	private ZigBeeModemMessageType      zbModemMsgtype;
	private ApsmeMessageType            messageType;
	private ByteBuffer                  payload;
	
	@Override
	public int byteCount() {
		return 0;
	}

	@Override
	public boolean setFromBytes(byte[] bytes, int offset) {
		zbModemMsgtype = ZigBeeModemMessageType.typeof(bytes[offset++]);
		if ((zbModemMsgtype != ZigBeeModemMessageType.APSMEIndication) && (zbModemMsgtype != ZigBeeModemMessageType.APSMERequest)) {
			if (zbModemMsgtype != ZigBeeModemMessageType.APSMEResponse)
				return false;
		}
		messageType = ApsmeMessageType.typeof(bytes[offset++]);
		// The buffer is a view on the caller's array rather than a copy, so later writes to that
		// array show through, and it runs to the end of the array.
		payload = ByteBuffer.wrap(bytes, offset, bytes.length - offset);
		return true;
	}

	@Override
	public boolean insertAsBytes(byte[] bytes, int offset) {
		return false;
	}
	
	public ZigBeeModemMessageType getModemType()
	{
		return zbModemMsgtype;
	}
	
	public ApsmeMessageType getMessageType()
	{
		return messageType;
	}
	
	public ByteBuffer getPayload()
	{
		return payload;
	}

}
