/*
 * Carries a raw byte payload under a data type set at run time, and is the class DataType gives
 * for unknown type codes. The payload can be set from bytes, a string or hex text.
 * insertBytesWOType copies it into a frame, and fillFromBytesWOType reads it back as every byte
 * from the offset to the end of the array.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class CustomDataUnit extends AbstractDataUnit {
	
	byte[] value;
	int myDataType = DataType.UNKNOWN.value();
	
	@Override
	public LinkedHashMap<String, Object> getValues() {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			
		// The type is shown as unpadded upper-case hex, so 0x0107 appears as "107".
		map.put("Datatype", Integer.toHexString(getDataTypeInt()).toUpperCase());
		map.put("Data", Tools.toHexString(getValue()));
			
		return map;
	}

	public byte[] getValue() {
		if (value==null)
			value = new byte[0];
		return value;
	}
	
	public void setValue(byte[] ba) {
		this.value = ba;
	}

	public void setValue(String s) {
		byte[] ba = new byte[s.length()+1];
		value=Tools.insertStringAsBytes(s, ba, 0);
	}

	public void setValueFromHexString(String s) {
		byte[] ba = Tools.hexStringToByteArray(s);
		value = ba;
	}
	
	public void setDataType(int dataType) {
		myDataType = dataType;
	}

	public void setDataType(DataType dataType) {
		myDataType = dataType.value();
	}
	
	@Override
	protected int _getDataTypeInt() {
		return myDataType;
	}

	@Override
	protected int getLengthWOType() {
		return (value==null)?0:value.length;
	}

	@Override
	protected int insertBytesWOType(byte[] bytes, int pos) {
		int len = getLengthWOType();
		
		// Writes nothing and returns pos unchanged when the target is null, has too little room
		// from pos, or the payload is empty.
		if (bytes==null || (bytes.length-pos<len) || len<=0) {
			return pos;
		} else {
			System.arraycopy(value, 0, bytes, pos, len);
			pos += len; 
		}
		return pos;
	}

	@Override
	public int fillFromBytesWOType(byte[] bytes, int pos, int len) {
		// Needs at least two bytes left from pos, and the payload then takes every remaining byte,
		// whatever len says.
		if (bytes!=null && pos<bytes.length-1) {
			// Reads the type code from the LENGTH_DATATYPE bytes just before pos, when there is
			// room for them, and keeps it as this unit's type.
			if (pos>=LENGTH_DATATYPE)
				setDataType(Tools.getIntFromBytes(bytes, pos-LENGTH_DATATYPE, 2, true));
			value = new byte[bytes.length-pos];
			System.arraycopy(bytes, pos, value, 0, value.length);
			pos += value.length;
		}
		return pos;
	}
}
