/*
 * Maps ZCL command identifier bytes to enum constants and back. getByValue fills a byte-keyed map
 * once under the class lock and returns DIRECT for any byte outside the listed general commands.
 */
package com.belrarix.zigbee.zcl;

import java.util.HashMap;
import java.util.Map;

/** Zigbee Cluster Library
 * Command Identifier field values
 */
public enum ZclCommand
{
    DIRECT(-1),
	READ_ATTRIBUTES(0x00),
	READ_ATTRIBUTES_RESPONSE(0x01),
	WRITE_ATTRIBUTES(0x02),
	WRITE_ATTRIBUTES_UNDIVIDED(0x03),
	WRITE_ATTRIBUTES_RESPONSE(0x04),
	WRITE_ATTRIBUTES_NO_RESPONSE(0x05),
	CONFIGURE_REPORTING(0x06),
	CONFIGURE_REPORTING_RESPONSE(0x07),
	READ_REPORTING_CONFIGURATION(0x08),
	READ_REPORTING_CONFIGURATION_RESPONSE(0x09),
	REPORT_ATTRIBUTES(0x0A),
	DEFAULT_RESPONSE(0x0B),
	DISCOVER_ATTRIBUTES(0x0C),
	DISCOVER_ATTRIBUTES_RESPONSE(0x0D),
	READ_ATTRIBUTE_STRUCTURED(0x0e),
	WRITE_ATTRIBUTE_STRUCTURED(0x0f),
	WRITE_ATTRIBUTE_STRUCTURED_RESPONSE(0x10);
	
	private byte value;
	private static Map<Byte, ZclCommand> valueMap = null;
	
	ZclCommand(int v)
	{
		// Narrowing to byte stores DIRECT's -1 as 0xff, so getByValue((byte) 0xff) also yields
		// DIRECT.
		value = (byte) v;
	}
	
	public byte value() { return value; }

	/**
	 * Synchronized so that a single thread fills the lazily built map before any lookup reads it.
	 */
	public static synchronized ZclCommand getByValue(byte valueImg)
	{
		ZclCommand res = null;
		
		if(valueMap == null)
		{
			valueMap = new HashMap<Byte,ZclCommand>();
			for (ZclCommand type : values())
				valueMap.put(type.value, type);
		}
		res = valueMap.get(valueImg);
		return (res == null ? DIRECT : res);
	}
}
