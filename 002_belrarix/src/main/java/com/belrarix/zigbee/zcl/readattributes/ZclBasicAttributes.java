/*
 * Lists the attribute identifiers of the ZCL Basic cluster and resolves an identifier back to its
 * constant. The lookup uses a map built on the first call, and unknown identifiers give Reserved.
 */
package com.belrarix.zigbee.zcl.readattributes;

import java.util.HashMap;
import java.util.Map;

/** Attribute identifiers of the ZCL Basic cluster
 */
public enum ZclBasicAttributes
{
	Reserved(-1),
	ZCLVersion(0x00),
	ApplicationVersion(0x01),
	StackVersion(0x02),
	HWVersion(0x03),
	ManufacturerName(0x04),
	ModelIdentifier(0x05),
	DateCode(0x06),
	PowerSource(0x07),
	LocationDescription(0x10),
	PhysicalEnvironment(0x11),
	DeviceEnabled(0x12),
	AlarmMask(0x13),
	DisableLocalConfig(0x14);
	
	private int value;
	private static Map<Integer, ZclBasicAttributes> valueMap = null;
	
	ZclBasicAttributes(int v)
	{
		value = v;
	}
	
	public int value() { return value; }

	/**
	 * Synchronized so the first caller fills the map before any other thread reads it.
	 */
	public static synchronized ZclBasicAttributes getByValue(int valueImg)
	{
		ZclBasicAttributes res = null;
		
		if(valueMap == null)
		{
			valueMap = new HashMap<Integer,ZclBasicAttributes>();
			for (ZclBasicAttributes type : values())
				valueMap.put(type.value, type);
		}
		res = valueMap.get(valueImg);
		return (res == null ? Reserved : res);
	}
}
