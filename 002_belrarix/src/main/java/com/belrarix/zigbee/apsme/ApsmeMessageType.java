package com.belrarix.zigbee.apsme;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;
import java.util.Map;

/**
 * APSME primitive codes as carried in the one-byte type field of modem messages.
 */
public enum ApsmeMessageType
{
	/**
	 * Unknown message type
	 */
	Unknown(-1),
	/**
	 * APSME-ADD-GROUP Confirm
	 */
	AddGroupCnf(0xeb),
	/**
	 * APSME-ADD-GROUP Request
	 */
	AddGroupReq(0xe8),
	/**
	 * APSME-ESTABLISH-KEY Confirm
	 */
	EstKeyConf(0xd5),
	/**
	 * APSME-ESTABLISH-KEY Indication
	 */
	EstKeyInd(0xd6),
	/**
	 * APSME-ESTABLISH-KEY Request
	 */
	EstKeyReq(0xcf),
	/**
	 * APSME-ESTABLISH-KEY Response
	 */
	EstKeyResp(0xd0),
	/**
	 * APSME-REMOVE-ALL-GROUPS Confirm
	 */
	RemoveAllGroupsCnf(0xed),
	/**
	 * APSME-REMOVE-ALL-GROUPS Request
	 */
	RemoveAllGroupsReq(0xea),
	/**
	 * APSME-REMOVE-DEVICE Indication
	 */
	RemoveDevInd(0xd8),
	/**
	 * APSME-REMOVE-DEVICE Request
	 */
	RemoveDeviceReq(0xf4),
	/**
	 * APSME-REMOVE-DEVICE Confirm
	 */
	RemoveDevCnf(0xc3),
	/**
	 * APSME-REMOVE-GROUP Confirm
	 */
	RemoveGroupCnf(0xec),
	/**
	 * APSME-REMOVE-GROUP Request
	 */
	RemoveGroupReq(0xe9),
	/**
	 * APSME-REQUEST-KEY Indication
	 */
	ReqKeyInd(0xd9),
	/**
	 * APSME-REQUEST-KEY Request
	 */
	RequestKeyReq(0xd3),
	/**
	 * APSME-REQUEST-KEY Confirm
	 */
	ReqKeyCnf(0xc2),
	/**
	 * APSME-SWITCH-KEY Indication
	 */
	SwitchKeyInd(0xf1),
	/**
	 * APSME-SWITCH-KEY Request
	 */
	SwitchKeyReq(0xd4),
	/**
	 * APSME-SWITCH-KEY Confirm
	 */
	SwitchKeyCnf(0xc1),
	/**
	 * APSME-TRANSPORT-KEY Indication
	 */
	TranspKeyInd(0xf2),
	/**
	 * APSME-TRANSPORT-KEY Request
	 */
	TranspKeyReq(0xd1),
	/**
	 * APSME-TRANSPORT-KEY Confirm
	 */
	TranspKeyCnf(0xc0),
	/**
	 * APSME-UPDATE-DEVICE Indication
	 */
	UpdateDevInd(0xd7),
	/**
	 * APSME-UPDATE-DEVICE Request
	 */
	UpdateDevReq(0xf3),
	/**
	 * APSME-UPDATE-DEVICE Confirm
	 */
	UpdateDevCnf(0xc4),
	/**
	 * APSME-AUTHENTICATE Request
	 */
	AuthenticateReq(0xf5),
	/**
	 * APSME-AUTHENTICATE Indication
	 */
	AuthenticateInd(0xf6),
	/**
	 * APSME-AUTHENTICATE Confirm
	 */
	AuthenticateConf(0xf7),
	/**
	 * Call to get MAC information
	 */
	EaInitMacData(0xF8),
	/**
	 * Response to MAC information request
	 */
	EaRspMacData(0xF9),
	/**
	 * Used in join redirection
	 */
	RedirectReq(0xFA),
	/**
	 * APSME-TUNNEL Request
	 */
	TunnelReq(0xFB),
	/**
	 * APSME-TUNNEL Confirm
	 */
	TunnelCnf(0xC5),
	/**
	 * APSME Process Secure Frame message
	 */
	ProcessSecureFrame(0xCC)
	;
	
	private static Map<Byte,ApsmeMessageType> byteMap = null;
	private static Map<Integer,ApsmeMessageType> intMap = null;
	
	private int value;
	private byte byteValue;
	
	private ApsmeMessageType(int value)
	{
		this.value = value;
		// Adds the two bytes from Tools.intToBytes. For a code that fits in one byte the other
		// byte is zero, so 0xeb gives (byte)0xeb.
		byte[] msv = Tools.intToBytes(value, 2, true);
		byteValue = (byte) (msv[0] + msv[1]);
	}
	
	public byte byteValue()
	{
		return byteValue;
	}
	
	public int intValue()
	{
		return value;
	}
	
	/**
	 * Resolve the single byte in the argument to the {@code ApsmeMessageType} instance.
	 * This method is intended for messages on the UART where only a single byte
	 * of the enum value is kept in the message.
	 * <p>Returns {@code Unknown} if the byte cannot be resolved to an enum instance.
	 * 
	 * @param b A byte identifying the message type.
	 * @return The enum value or {@code Unknown}.
	 */
	public static synchronized ApsmeMessageType typeof(byte b)
	{
		// The lookup map is built on first use. Byte values must stay distinct; otherwise the
		// constant declared later silently wins the key.
		if (byteMap == null)
		{
			byteMap = new HashMap<Byte, ApsmeMessageType>();
			for (ApsmeMessageType mt : ApsmeMessageType.values())
				byteMap.put(mt.byteValue(), mt);
		}
		// An unmatched byte yields Unknown, never null.
		ApsmeMessageType type = byteMap.get(b);
		if (type != null) return type;
		return Unknown;
	}
	
	/**
	 * Matches the full int value, so a sign-extended byte such as -21 for 0xeb finds nothing and
	 * yields Unknown. Use the byte overload for raw UART bytes.
	 */
	public static synchronized ApsmeMessageType typeof(int value)
	{
		if (intMap == null)
		{
			intMap = new HashMap<Integer, ApsmeMessageType>();
			for (ApsmeMessageType mt : ApsmeMessageType.values())
				intMap.put(mt.intValue(), mt);
		}
		ApsmeMessageType type = intMap.get(value);
		if (type != null) return type;
		return Unknown;
	}

}
