/*
 * Represents one four-byte log record, a three-byte entry value followed by a raw status byte,
 * with matching read and write methods.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.Map;

public class PowerMeterMeterLogEntry {

	private long entry;
	private byte status;
	
	static public final int LENGTH = 4;
	
	public Map<String, Object> addValues(String prefix, Map<String, Object> map) {
		
		// The entry is shown in hex and the status as Tools.toBinaryString with its first four
		// characters dropped; toString shows the entry in decimal, so 255 appears as ff here and
		// as 255 there.
		map.put(prefix, Long.toHexString(getEntry()) + "/" + Tools.toBinaryString(getStatus()).substring(4) );
		return map;
	}

	public int fillFromBytes(byte[] bytes, int offset) {
		setEntry(Tools.getLongFromBytes(bytes, offset, 3, true));
		offset += 3;
		
		setStatus(bytes[offset++]);
		return offset;
	}

	public int insertBytes(byte[] bytes, int offset) {
		Tools.insertLongAsBytes(getEntry(), bytes, offset, 3, true);
		offset += 3;
		bytes[offset++] = getStatus();
		return offset;
	}
	
	public long getEntry() {
		return entry;
	}

	public void setEntry(long entry) {
		this.entry = entry;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}
	
	@Override
	public String toString()
	{
		return Long.toString(getEntry()) + " (" + Tools.toBinaryString(getStatus()).substring(4) + ")";
	}

}
