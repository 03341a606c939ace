/*
 * Encodes and decodes the three-byte body of a simple descriptor request: a two-byte network
 * address followed by a one-byte endpoint. No marker or type byte is read or written, so idx must
 * point at the body itself.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

public class ZDPSimpleDescriptorRequest implements IByteSerializable {

	public ZDPSimpleDescriptorRequest() {
	}

	@Override
	public int byteCount() {
		return 3;
	}

	@Override
	public boolean setFromBytes(byte[] buff, int idx) {
		this.setNwkOfInterest(ZigBeeNetworkAddress.unmarshall(buff, idx));
		// idx is passed by value and unmarshall cannot move it, so it is stepped past the two
		// address bytes here; encoding below does the same.
		idx += 2;
		this.setEndPoint(Tools.getIntFromBytes(buff, idx, 1, false));
		return true;
	}

	@Override
	public boolean insertAsBytes(byte[] buff, int idx) {
		this.nwkOfInterest.insertAsBytes(buff, idx);
		idx += 2;
		Tools.insertIntAsBytes(this.endPoint, buff, idx, 1, false);
		return true;
	}

	public ZigBeeNetworkAddress getNwkOfInterest() {
		return nwkOfInterest;
	}

	public void setNwkOfInterest(ZigBeeNetworkAddress nwkOfInterest) {
		this.nwkOfInterest = nwkOfInterest;
	}

	public int getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(int endPoint) {
		this.endPoint = endPoint;
	}

	private static final long serialVersionUID = 4963104322142060007L;

	private ZigBeeNetworkAddress nwkOfInterest;
	private int endPoint;
}
