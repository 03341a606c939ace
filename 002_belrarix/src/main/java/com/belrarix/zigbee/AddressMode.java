/*
 * Maps a byte address-mode code to its constant and the number of address bytes that mode uses.
 */
package com.belrarix.zigbee;

import java.util.HashMap;
import java.util.Map;

public enum AddressMode
{
	Indirect(0,2), Group(1,2), Network(2,2), EUI(3,8), Unknown(-1,2);
	
	private static Map<Byte,AddressMode> valueMap;
	
	private byte value;
	private int length;
	
	private AddressMode(int value, int numberOfBytes)
	{
		this.value = (byte)value;
		this.length = numberOfBytes;
	}
	
	/**
	 * Builds the map once under the class lock; an unlisted code such as 5 gives Unknown with
	 * length 2, while 3 gives EUI with length 8.
	 */
	public static synchronized AddressMode getByValue(byte enumValue)
	{
		if (valueMap == null) {
			valueMap = new HashMap<Byte, AddressMode>();
			
			for(final AddressMode updatePeriodType : AddressMode.values()) {
				valueMap.put(updatePeriodType.value, updatePeriodType);
			}
		}
		
		final AddressMode result = valueMap.get(enumValue);
		return result != null ? result : Unknown;
	}
	
	public byte value() { return value; }
	
	public int length() { return length; }
}
