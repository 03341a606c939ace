/*
 * Gives every data unit a wire layout of a type code of LENGTH_DATATYPE bytes followed by a body
 * that subclasses size, write and read. Writing puts the type first and then the body. Reading
 * skips the type slot without checking it, so the caller must already have picked the right
 * subclass.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public abstract class AbstractDataUnit {
	/**
	 * MAX_DATAYPE_VALUE is computed once from this value when the class loads, so changing it
	 * later leaves that maximum stale.
	 */
	public static int LENGTH_DATATYPE = 2;

	// Maximum value that an integer of "LENGTH_DATATYPE" bytes can include when unsigned. 
	public static final int MAX_DATAYPE_VALUE = (int) (Math.pow(2.0, LENGTH_DATATYPE * 8)) - 1; 
	
	public final byte[] getBytes() {
		// The buffer is sized by getLength, so the size check in insertBytes always passes here.
		byte[] data = new byte[getLength()];
		insertBytes(data, 0);
		return data;
	}
	
	public final byte[] getBytesWoType() {
		byte[] data = new byte[getLengthWOType()];
		insertBytesWOType(data, 0);
		return data;
	}
	
	public DataType getDataType() {
		return DataType.getDataType(_getDataTypeInt());
	}
	
	public int getDataTypeInt() {
		return _getDataTypeInt();
	}
	
	protected abstract int _getDataTypeInt();
	
	public final int fillFromBytes(byte[] data, int offset, int maxlength) {
		// The type bytes are skipped, not read, and maxlength shrinks by the same amount.
		return fillFromBytesWOType(data, offset + LENGTH_DATATYPE, maxlength - LENGTH_DATATYPE);
	}
	
	public abstract int fillFromBytesWOType(byte[] data, int offset, int maxlength);
	
	public final int insertBytes(byte[] data, int offset) {
		// On a null or too-short buffer nothing is written and the start offset comes back
		// unchanged, which callers can compare against.
		if(data != null && (data.length - offset) >= getLength()) {
			Tools.insertIntAsBytes(getDataTypeInt(), data, offset, LENGTH_DATATYPE, true);
			return insertBytesWOType(data, offset + LENGTH_DATATYPE);
		}
		return offset;
	}
	
	protected abstract int insertBytesWOType(byte[] data, int offset);
	
	protected abstract int getLengthWOType();
	
	public abstract LinkedHashMap<String, Object> getValues();
	
	public final int getLength() {
		// For example, a CalibrationCommand gives 2 + 5 = 7 bytes.
		return LENGTH_DATATYPE + getLengthWOType();
	}
	
	@Override
	public String toString() {
		LinkedHashMap<String, Object> values = getValues();
		StringBuffer buf = new StringBuffer();
		// Keys come out in insertion order, one per line.
		for(String key : values.keySet()) {
			buf.append(key + " : " + values.get(key) + Tools.EOL);
		}
		return buf.toString();
	}
}
