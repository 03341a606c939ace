/*
 * Translates ZCL attribute status bytes into enum constants and back. Each constant keeps its code
 * as a signed byte, and typeof looks a byte up in a map that it fills from values() on the first
 * call. Any code that is not listed falls back to Unknown.
 */
package com.belrarix.zigbee.zcl;

import java.util.HashMap;
import java.util.Map;

public enum AttributeStatus
{
	Unknown(-1),
	Success(0),
	Failure(0x01),
	NotAuthorized(0x7e),
	ReservedFieldNotZero(0x7f),
	MalformedCommand(0x80),
	UnsupClusterCommand(0x81),
	UnsupGeneralCommand(0x82),
	UnsupManufClusterCommand(0x83),
	UnsupManufGeneralCommand(0x84),
	InvalidField(0x85),
	UnsupportedAttribute(0x86),
	InvalidValue(0x87),
	ReadOnly(0x88),
	InsufficientSpace(0x89),
	DuplicateExists(0x8a),
	NotFound(0x8b),
	UnreportableAttribute(0x8c),
	InvalidDataType(0x8d),
	InvalidSelector(0x8e),
	WriteOnly(0x8f),
	InconsistentStartupState(0x90),
	DefinedOutOfBand(0x91),
	HardwareFailure(0xc0),
	SoftwareFailure(0xc1),
	CalibrationError(0xc2);
	
	private byte value;
	private static Map<Byte, AttributeStatus> valueMap = null;
	
	private AttributeStatus(int v)
	{
		// The cast keeps only the low eight bits, so 0xc0 is stored as -64 and Unknown's -1 as
		// 0xff, which matches raw bytes read from a frame.
		value = (byte) v;
	}
	
	public byte value()
	{
		return value;
	}
	
	public static synchronized AttributeStatus typeof(byte typeValue)
	{
		AttributeStatus res = null;
		
		// Lookup map is built lazily on first use
		if(valueMap == null)
		{
			valueMap = new HashMap<Byte,AttributeStatus>();
			for (AttributeStatus type : values())
				valueMap.put(type.value, type);
		}
		res = valueMap.get(typeValue);
		return res == null ? Unknown : res;
	}
}
