/*
 * Decodes a simple descriptor response body into fields, in this order: network address, a length
 * byte, endpoint, profile and device IDs, device version, then two counted lists of 16-bit cluster
 * IDs, input first and output second. Every read advances a local index through the shared Tools
 * helpers, with no bounds checks. The caller must therefore supply a buffer long enough for both
 * lists.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

public class ZDPSimpleDescriptorResponse implements IByteSerializable {
	@Override
	public int byteCount() {
		return 0;
	}

	@Override
	public boolean setFromBytes(byte[] buff, int idx) {
		// The layout is address 2, length 1, endpoint 1, profile 2, device 2 and version 1 bytes,
		// then input count 1 byte plus 2 per input cluster, then output count 1 byte plus 2 per
		// output cluster. For 2 input and 1 output clusters, that is 9 + 1 + 4 + 1 + 2 = 17 bytes.
		this.nwkOfInterest = ZigBeeNetworkAddress.unmarshall(buff, idx);
		idx += Short.BYTES;
		// The length byte is only stored: the two cluster counts decide how far parsing reads, not
		// this value.
		this.length = Tools.getIntFromBytes(buff, idx++, Byte.BYTES, false);
		this.endPointID = Tools.getIntFromBytes(buff, idx++, Byte.BYTES, false);
		this.profileID = Tools.getIntFromBytes(buff, idx, Short.BYTES, false);
		idx += Short.BYTES;
		this.deviceID = Tools.getIntFromBytes(buff, idx, Short.BYTES, false);
		idx += Short.BYTES;
		this.deviceVersion = Tools.getIntFromBytes(buff, idx++, Byte.BYTES, false);


		this.inputClusterCount = Tools.getIntFromBytes(buff, idx++, Byte.BYTES, false);
		// A count of 0 allocates no array, so the list stays null on a fresh object or keeps the
		// array from an earlier parse. Bound any loop over a list by its count, not by the list.
		if (this.inputClusterCount > 0) {
			this.inputClusterList = new int[this.inputClusterCount];
		}
		for (int i = 0; i < this.inputClusterCount; i++) {
			this.inputClusterList[i] = Tools.getIntFromBytes(buff, idx, Short.BYTES, false);
			idx += Short.BYTES;
		}

		// The output count comes right after the last input cluster, so its offset depends on the
		// input count.
		this.outputClusterCount = Tools.getIntFromBytes(buff, idx++, Byte.BYTES, false);
		if (this.outputClusterCount > 0) {
			this.outputClusterList = new int[this.outputClusterCount];
		}
		for (int i = 0; i < this.outputClusterCount; i++) {
			this.outputClusterList[i] = Tools.getIntFromBytes(buff, idx, Short.BYTES, false);
			idx += Short.BYTES;
		}

		return true;
	}

	@Override
	public boolean insertAsBytes(byte[] buff, int idx) {
		// Serialization is not supported
		return false;
	}

	public ZigBeeNetworkAddress getNwkOfInterest() {
		return nwkOfInterest;
	}

	public void setNwkOfInterest(ZigBeeNetworkAddress nwkOfInterest) {
		this.nwkOfInterest = nwkOfInterest;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getEndPointID() {
		return endPointID;
	}

	public void setEndPointID(int endPointID) {
		this.endPointID = endPointID;
	}

	public int getProfileID() {
		return profileID;
	}

	public void setProfileID(int profileID) {
		this.profileID = profileID;
	}

	public int getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(int deviceID) {
		this.deviceID = deviceID;
	}

	public int getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(int deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public int getInputClusterCount() {
		return inputClusterCount;
	}

	public void setInputClusterCount(int inputClusterCount) {
		this.inputClusterCount = inputClusterCount;
	}

	public int[] getInputClusterList() {
		return inputClusterList;
	}

	public void setInputClusterList(int[] inputClusterList) {
		this.inputClusterList = inputClusterList;
	}

	public int getOutputClusterCount() {
		return outputClusterCount;
	}

	public void setOutputClusterCount(int outputClusterCount) {
		this.outputClusterCount = outputClusterCount;
	}

	public int[] getOutputClusterList() {
		return outputClusterList;
	}

	public void setOutputClusterList(int[] outputClusterList) {
		this.outputClusterList = outputClusterList;
	}

	private static final long serialVersionUID = 4963104322142060007L;

	private ZigBeeNetworkAddress nwkOfInterest;
	private int length;
	private int endPointID;
	private int profileID;
	private int deviceID;
	private int deviceVersion;
	private int inputClusterCount;
	private int inputClusterList[];
	private int outputClusterCount;
	private int outputClusterList[];
}
