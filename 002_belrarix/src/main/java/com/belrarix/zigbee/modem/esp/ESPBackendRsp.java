/*
 * Reads the modem's reply to an ESP backend request from three consecutive bytes: a frame type
 * that must match ESPBackendResponse, the ESP message type, and a status that getZigbeeStatus maps
 * to a ZigbeeStatus.
 */
package com.belrarix.zigbee.modem.esp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

public class ESPBackendRsp implements IByteSerializable {

	private static final long serialVersionUID = 4963104322142060007L;

	private ESPMessageType espMsg;
	private int status;
	
	@Override
	public int byteCount() {
		return 4;
	}

	@Override
	public boolean setFromBytes(byte[] buffer, int fromPos) {
		// A wrong leading byte returns false and leaves both fields unchanged.
		if (ZigBeeModemMessageType.ESPBackendResponse.value() != buffer[fromPos++])
			return false;
		
		espMsg = ESPMessageType.typeof(buffer[fromPos++]);
		// Read unsigned, so a status byte of 0xFF becomes 255 rather than -1.
		status = Tools.uByteToInt(buffer[fromPos]);
		return true;
	}

	@Override
	public boolean insertAsBytes(byte[] buffer, int fromPos) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public ESPMessageType getMessageType() {
		return espMsg;		
	}

	public ZigbeeStatus getZigbeeStatus() {
		return ZigbeeStatus.typeof(status);
	}
	
	public int getStatus() {
		return status;		
	}

}
