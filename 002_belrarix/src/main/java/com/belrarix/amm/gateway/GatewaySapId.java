/*
 * Lists the SAP codes used to route SmartAMMTelegram objects, with int and byte accessors and a
 * reverse lookup from a received byte that never returns null.
 */
package com.belrarix.amm.gateway;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;

/**
 * SAP ID for SmartAMMTelegram routing.
 */
public enum GatewaySapId
{

	ZigBeeModem(0),
	ZigBeeModemBypassCache(1),
	ZigBeeModemIndirectCache(2),
	UartGwModem(16),
	UartGwConfigManager(17),
	UartWanAdmin(18),
	Calendar(64),
	Log(68),
	Configuration(72),
	ZigbeeNetworkManager(76),
	SecurityManager(80),
	ESP(84),
	OTABootloader(88),
	GwApp(92),
	BelrarixApp(96),
	CustomerApp1(100),
	CustomerApp2(104),
	TestApp(156),
	SmsSysAdmin(160),
	SmsServer(164),
	SmsUser1(168),
	SmsUser2(172),
	SmsLocal(188),
	IpSysAdmin(192),
	IpServer(196),
	ServerDevUtils(198),
	IpUser1(200),
	IpUser2(204),
	IpLog(220),
	InternalGenericSapId(252),
	Unknown(255);

	private int val;

	private GatewaySapId(int val)
	{
		this.val = val;
	}

	public byte byteValue()
	{
		// Codes above 127 come out negative, e.g. IpSysAdmin 192 becomes (byte) -64.
		return (byte) val;
	}

	public int intValue()
	{
		return val;
	}

	public byte value()
	{
		return byteValue();
	}

	public int valueInt()
	{
		return val;
	}

	/**
	 * Built on the first valueOf(byte) call; the method is synchronized so the fill and the reads
	 * do not overlap.
	 */
	private static HashMap<Integer, GatewaySapId> map = null;

	public static synchronized GatewaySapId valueOf(byte val)
	{
		GatewaySapId result = null;
		// Java bytes hold 128 to 255 as negatives, so the byte is converted through
		// Tools.uByteToInt before being matched against the int codes.
		int intVal = Tools.uByteToInt(val);
		if (map == null)
		{
			map = new HashMap<Integer, GatewaySapId>();
			for (GatewaySapId e : GatewaySapId.values())
			{
				map.put(e.val, e);
			}
		}
		result = map.get(intVal);
		// Unmatched codes map to Unknown, e.g. 3 gives Unknown, as does 255 itself.
		return result != null ? result : Unknown;
	}

}
