/*
 * Holds a ZDP request frame header: a modem marker byte, the one-byte ZDP message type and a
 * two-byte destination network address, plus a payload view of the rest of the input array.
 * Decoding accepts either of two marker values, while encoding always writes the request marker.
 * Encoding also writes only the four header bytes, so a decoded frame re-encodes with a possibly
 * different first byte.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

import java.nio.ByteBuffer;

public class ZDPRequest implements IByteSerializable {

	@Override
	public int byteCount() {
		// Counts the header only: the marker, the type byte and the two address bytes.
		return 4;
	}

	@Override
	public boolean setFromBytes(byte[] buff, int idx) {
		if (ZigBeeModemMessageType.ZDOZDPDataIn.value()  != buff[idx]  &&
			ZigBeeModemMessageType.ZDOZDPRequest.value() != buff[idx]) {
			// Returns before any field is set, so a rejected buffer leaves the object unchanged.
			return false;
		}
		idx++;

		this.setZdpMessageType(buff[idx++]);
		this.setDstNwkAddr(ZigBeeNetworkAddress.unmarshall(buff, idx));
		// idx is passed by value, so unmarshall cannot move it; it is stepped past the two address
		// bytes here.
		idx += Short.BYTES;

		// The payload shares the backing array; its position starts after the header
		this.payload = ByteBuffer.wrap(buff, idx, (buff.length - idx));

		return true;
	}

	@Override
	public boolean insertAsBytes(byte[] buff, int idx) {
		buff[idx++] = ZigBeeModemMessageType.ZDOZDPRequest.value();
		// Requires zdpMessageType and dstNwkAddr to be set, since a null in either throws
		// NullPointerException.
		buff[idx++] = this.getZdpMessageType().byteValue();
		this.dstNwkAddr.insertAsBytes(buff, idx);
		idx += Short.BYTES;
		// Only the header is written; the payload is not serialized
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

	public ZigBeeNetworkAddress getDstNwkAddr() {
		return dstNwkAddr;
	}

	public void setDstNwkAddr(ZigBeeNetworkAddress dstNwkAddr) {
		this.dstNwkAddr = dstNwkAddr;
	}

	public ByteBuffer getPayload() {
		return payload;
	}

	public void setPayload(ByteBuffer payload) {
		this.payload = payload;
	}

	private static final long serialVersionUID = 4963104322142060007L;

	private ZDPMessageTypes zdpMessageType;
	private ZigBeeNetworkAddress dstNwkAddr;
	private ByteBuffer payload;
}
