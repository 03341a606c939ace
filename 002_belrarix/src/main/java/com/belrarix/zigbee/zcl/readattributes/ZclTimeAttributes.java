/*
 * Maps the Time cluster attribute ids 0 to 9 to named constants. Reserved, held at -1, is the
 * fallback for any id outside that range.
 */
package com.belrarix.zigbee.zcl.readattributes;

import java.util.HashMap;
import java.util.Map;

public enum ZclTimeAttributes {

	Reserved(-1),
	Time(0),
	TimeStatus(1),
	TimeZone(2),
	DstStart(3),
	DstEnd(4),
	DstShift(5),
	StandardTime(6),
	LocalTime(7),
	LastSetTime(8),
	ValidUntilTime(9);

	private int value;

	private ZclTimeAttributes(int value){
		this.value = value;
	}

	private static Map<Integer, ZclTimeAttributes> valueMap;

	/**
	 * Builds the lookup map once, under the class lock, on the first call. An unknown id such as
	 * 10 returns Reserved.
	 */
	public static synchronized ZclTimeAttributes getByValue(int attributeValue){
		if( valueMap == null ){
			valueMap = new HashMap<Integer, ZclTimeAttributes>();
			for (ZclTimeAttributes attribute : ZclTimeAttributes.values()) {
				valueMap.put(attribute.value, attribute);
			}
		}
		ZclTimeAttributes attribute = valueMap.get(attributeValue);
		return ( attribute != null ) ? attribute : ZclTimeAttributes.Reserved;
	}

	public int value(){
		return this.value;
	}

}
