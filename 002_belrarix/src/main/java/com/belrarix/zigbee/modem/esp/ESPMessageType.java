/*
 * Lists ESP request and response codes with their int values and a derived byte form, and maps a
 * received byte or int back to a constant through lookup tables. Each response code is its request
 * code plus 128, e.g. 1 and 129, 64 and 192.
 */
package com.belrarix.zigbee.modem.esp;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;
import java.util.Map;

public enum ESPMessageType {
	Unknown(-1),
	ScheduleServerPriceReq(1),
	UpdateServerPriceReq(2),
	DeleteServerPriceEventsReq(3),
	DefineRecurringDayScheduleReq(4),
	DisplayMessageReq(16),
	CancelMessageReq(17),
	ScheduleLoadControlEventReq(32),
	CancelLoadControlEventReq(33),
	CancelAllLoadControlEventsReq(34),
	CreateMirrorReq(48),
	RemoveMirrorReq(49),
	InitiateKeyEstablishmentReq(64),
	ScheduleServerPriceRsp(129),
	UpdateServerPriceRsp(130),
	DeleteServerPriceEventsRsp(131),
	DefineRecurringDayScheduleRsp(132),
	DisplayMessageRsp(144),
	CancelMessageRsp(145),
	ScheduleLoadControlEventRsp(160),
	CancelLoadControlEventRsp(161),
	CancelAllLoadControlEventsRsp(162),
	CreateMirrorRsp(176),
	RemoveMirrorRsp(177),
	InitiateKeyEstablishment_Rsp(192);
	
	/**
	 * Both maps are built on the first call of the matching typeof and reused afterwards;
	 * synchronized on the class, so building and reading never overlap.
	 */
	private static Map<Byte, ESPMessageType> byteMap = null;
	private static Map<Integer, ESPMessageType> intMap = null;
	
	private byte byteValue;
	private int value;
	
	private ESPMessageType(int value) {
		this.value = value;
		
		byte[] b = Tools.intToBytes(value, 2, true);
		// typeof(byte) keys on this byte, so a frame byte is only recognised when it equals this
		// sum.
		byteValue = (byte) (b[0] + b[1]); 
	}
	
	public byte byteValue() {
		return byteValue;
	}
	
	public int intValue() {
		return value;
	}
	
	public static synchronized ESPMessageType typeof(byte value) {
		if (byteMap == null) {
			byteMap = new HashMap<Byte, ESPMessageType>();
			for (ESPMessageType t : values()) {
				// If two constants had the same byteValue, the later one in declaration order
				// would win, since put overwrites.
				byteMap.put(t.byteValue(), t);
			}
		}
		
		ESPMessageType type = byteMap.get(value);
		
		// A byte with no constant yields Unknown, never null.
		return (type == null ? Unknown : type);
	}
	
	public static synchronized ESPMessageType typeof(int value) {
		if (intMap == null) {
			intMap = new HashMap<Integer, ESPMessageType>();
			for (ESPMessageType t : values()) {
				intMap.put(t.intValue(), t);
			}
		}
		
		ESPMessageType type = intMap.get(value);
		
		// E.g. typeof(129) gives ScheduleServerPriceRsp and typeof(5) gives Unknown.
		return (type == null ? Unknown : type);
	}
}
