/*
 * Holds a three-byte ZDP response frame header: the response marker, the one-byte ZDP message type
 * and a status byte, plus a payload view of the rest of the input array. The status is kept as a
 * plain int and mapped to ZigbeeStatus only when getZigbeeStatus is called.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

import java.nio.ByteBuffer;

public class ZDPResponse implements IByteSerializable {

	@Override
	public int byteCount() {
		return 3;
	}

	@Override
	public boolean setFromBytes(byte[] buff, int idx) {
		// The marker must match exactly; on a mismatch, false is returned before any field
		// changes.
		if (ZigBeeModemMessageType.ZDOZDPResponse.value() != buff[idx++]) {
			return false;
		}

		this.setZdpMessageType(buff[idx++]);
		// The status byte is read unsigned, giving 0 to 255.
		this.setStatus(Tools.uByteToInt(buff[idx++]));

		// The payload shares the backing array; its position starts after the header
		this.payload = ByteBuffer.wrap(buff, idx, (buff.length - idx));
		return true;
	}

	@Override
	public boolean insertAsBytes(byte[] buff, int idx) {
		buff[idx++] = ZigBeeModemMessageType.ZDOZDPResponse.value();
		buff[idx++] = this.getZdpMessageType().byteValue();
		// Writes a single status byte into the third header position.
		System.arraycopy(Tools.intToBytes(this.getStatus(), 1, true), 0, buff, idx++, 1);

		return true;
	}

	public ZDPMessageTypes getZdpMessageType() {
		return zdpMessageType;
	}

	public void setZdpMessageType(byte zdpMessageType) {
		this.setZdpMessageType(ZDPMessageTypes.typeof(zdpMessageType));
	}

	public void setZdpMessageType(ZDPMessageTypes zdpMessageType) {
		this.zdpMessageType = zdpMessageType;
	}

	public ZigbeeStatus getZigbeeStatus() {
		// The mapping is done on every call, so a change made through setStatus shows here at
		// once.
		return ZigbeeStatus.typeof(status);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public ByteBuffer getPayload() {
		return this.payload;
	}

	public void setPayload(ByteBuffer buff) {
		this.payload = buff;
	}

	private static final long serialVersionUID = 4963104322142060007L;

	private ZDPMessageTypes zdpMessageType;
	private int status;
	private ByteBuffer payload;
}
