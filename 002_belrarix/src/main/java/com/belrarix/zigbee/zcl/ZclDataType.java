/*
 * Describes each ZCL data type code with its fixed byte width and an analog flag, and resolves a
 * code back to its constant. Decoders use length() to know how many value bytes follow the type
 * byte. A length of zero marks either Null or a variable-length type whose size comes from the
 * stream. typeof builds an int-keyed map on first use and returns Null for codes it does not know,
 * so such a code looks the same as a real 0x00.
 */
package com.belrarix.zigbee.zcl;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;
import java.util.Map;

/** Zigbee Cluster Library
 * Data type values
 */
public enum ZclDataType
{
	Null(0x00, 0, false),
	Data8bit(0x08, 1, false),
	Data16bit(0x09, 2, false),
	Data24bit(0x0a, 3, false),
	Data32bit(0x0b, 4, false),
	Data40bit(0x0c, 5, false),
	Data48bit(0x0d, 6, false),
	Data56bit(0x0e, 7, false),
	Data64bit(0x0f, 8, false),
	Boolean(0x10, 1, false),
	Bitmap8Bit(0x18, 1, false),
	Bitmap16Bit(0x19, 2, false),
	Bitmap24Bit(0x1a, 3, false),
	Bitmap32Bit(0x1b, 4, false),
	Bitmap40Bit(0x1c, 5, false),
	Bitmap48Bit(0x1d, 6, false),
	Bitmap56Bit(0x1e, 7, false),
	Bitmap64Bit(0x1f, 8, false),
	UInt8(0x20, 1, true),
	UInt16(0x21, 2, true),
	UInt24(0x22, 3, true),
	UInt32(0x23, 4, true),
	UInt40(0x24, 5, true),
	UInt48(0x25, 6, true),
	UInt56(0x26, 7, true),
	UInt64(0x27, 8, true),
	Int8(0x28, 1, true),
	Int16(0x29, 2, true),
	Int24(0x2a, 3, true),
	Int32(0x2b, 4, true),
	Int40(0x2c, 5, true),
	Int48(0x2d, 6, true),
	Int56(0x2e, 7, true),
	Int64(0x2f, 8, true),
	Enum8(0x30, 1, false),
	Enum16(0x31, 2, false),
	SemiPrecision(0x38, 2, true),
	SinglePrecision(0x39, 4, true),
	DoublePrecision(0x3a, 8, true),
	OctetString(0x41, 0, false), // Variable length
	AsciiString(0x42, 0, false), // Variable length
	LongOctetString(0x43, 0, false), // Variable length
	LongAsciiString(0x44, 0, false), // Variable length
	Array(0x48, 0, false), // Variable length
	Struct(0x4c, 0, false), // Variable length
	Set(0x50, 0, false), // Variable length
	Bag(0x51, 0, false), // Variable length
	Time(0xe0, 4, true),
	Date(0xe1, 4, true),
	UTC(0xe2, 4, true),
	ClusterId(0xe8, 2, false),
	AttributeId(0xe9, 2, false),
	BACnetOID(0xea, 4, false),
	IeeeAddress(0xf0, 8, false),
	SecurityKey(0xf1, 16, false);
	
	private int value;
	/**
	 * Fixed value width in bytes. It is 0 for Null and for the string and collection types such as
	 * OctetString, whose size is read separately.
	 */
	private int length;
	/**
	 * True for the integer, floating-point and time types; false for raw data, bitmaps, enums,
	 * identifiers and variable-length types.
	 */
	private boolean analog;
	private static Map<Integer, ZclDataType> valueMap = null;
	
	private ZclDataType(int type, int byteCount, boolean isAnalog)
	{
		value = type;
		length = byteCount;
		analog = isAnalog;
	}
	
	public static synchronized ZclDataType typeof(int valueImg)
	{
		ZclDataType res = null;
		
		// Lookup map is built lazily on first use
		if(valueMap == null)
		{
			valueMap = new HashMap<Integer,ZclDataType>();
			for (ZclDataType type : values())
				valueMap.put(type.value, type);
		}
		res = valueMap.get(valueImg);
		return (res == null ? Null : res);
	}
	
	/**
	 * Codes run from 0x00 to 0xf1, so a byte such as 0xe0, which is -32 when signed, must be
	 * widened without sign before the int lookup.
	 */
	public static ZclDataType typeof(byte valueImg)
	{
		return typeof(Tools.uByteToInt(valueImg));
	}
	
	public int value()
	{
		return value;
	}
	
	public int length()
	{
		return length;
	}
	
	public boolean isAnalog()
	{
		return analog;
	}
}
