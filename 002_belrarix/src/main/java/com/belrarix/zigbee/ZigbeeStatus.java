/*
 * Maps integer status codes to named constants, with Unknown for any code not listed. The codes
 * fall within 0x00 to 0x09, 0x80 to 0x8E, 0xA0 to 0xB1, 0xC1 to 0xDF and 0xE0 to 0xF4.
 */
package com.belrarix.zigbee;

import java.util.HashMap;
import java.util.Map;

public enum ZigbeeStatus
{
	Unknown(-1),
	Success(0x00),
	Failed(0x01),
	NoMem(0x02),
	TooLarge(0x03),
	NotOnNetwork(0x04),
	PartialSuccess(0x05),
	RejoinTimeOut(0x06),
	BrocastAlreadyExist(0x07),
	MulticastMsgIsSending(0x08),
	Busy((0x09)),
	ApsAsduTooLong(0xA0),
	ApsDefragDeferred(0xA1),
	ApsDefragUnsupported(0xA2),
	ApsIllegalRequest(0xA3),
	ApsInvalidBinding(0xA4),
	ApsInvalidGroup(0xA5),
	ApsInvalidParameter((0xA6)),
	ApsNoAck(0xA7),
	ApsNoBoundDevice(0xA8),
	ApsNoShortAddress(0xA9),
	ApsNotSupported(0xAA),
	ApsSecuredLinkKey(0xAB),
	ApsSecuredNwkKey(0xAC),
	ApsSecurityFail(0xAD),
	ApsTableFull(0xAE),
	ApsUnsecured(0xAF),
	ApsUnsupportedAttribute(0xB0),
	TableFull(0xB1),
	ZclInvalidParameter(0xC1),
	InvalidRequest(0xC2),
	NotPermitted(0xC3),
	StartupFailure(0xC4),
	AlreadyPresent(0xC5),
	SyncFailure(0xC6),
	/**
	 * Declaration order does not follow code order here, since 0xC8 comes before 0xC7, so ordinal
	 * and values() order are not numeric.
	 */
	UnknownDevice(0xC8),
	NeighborTableFull(0xC7),
	ZclUnsupportedAttribute(0xC9),
	NoNetworks(0xCA),
	LeaveUnconfirmed(0xCB),
	MaxFrmCntr(0xCC),
	NoKey(0xCD),
	BadCcmOutput(0xCE),
	NoRoutingCapacity(0xCF),
	RouteDiscoveryFailed(0xD0),
	RouteError(0xD1),
	BtTableFull(0xD2),
	FrameNotBuffered(0xD3),
	ZbSourceRouteExpired(0xDC),
	ZbRouteExpired(0xDD),
	ZbNeighborExpired(0xDE),
	ZbDstNotAuthenticated(0xDF),
	ZdoInvalidRequestType(0x80),
	ZdoDeviceNotFound(0x81),
	ZdoInvalidEndPoint(0x82),
	ZdoNotActive(0x83),
	ZdoNotSupported(0x84),
	ZdoTimeOut(0x85),
	ZdoNoMatch(0x86),
	ZdoNoEntry(0x88),
	ZdoNoDescriptor(0x89),
	ZdoInsufficientSpace(0x8A),
	ZdoNotPermited(0x8B),
	ZdoTableFull(0x8C),
	ZdpNotAuthorized(0x8D),
	ZdoSetAddrMapFailure(0x8E),
	
	BeaconLoss(0xE0),
	ChannelAccessFailure(0xE1),
	Denied(0xE2),
	DisableTrxFailure(0xE3),
	FailedSecurityCheck(0xE4),
	FrameTooLong(0xE5),
	InvalidGts(0xE6),
	InvalidHandle(0xE7),
	InvalidParameter((0xE8)),
	NoAck(0xE9),
	NoBeacon(0xEA),
	NoData(0xEB),
	NoShortAddress(0xEC),
	OutOfCap(0xED),
	PanIdConflict(0xEE),
	Realignment(0xEF),
	TransactionExpired(0xF0),
	TransactionOverflow(0xF1),
	TxActive(0xF2),
	UnavailableKey(0xF3),
	UnsupportedAttribute(0xF4);
	
	
	private static Map<Integer, ZigbeeStatus> valueMap;
	
	private int value;
	
	private ZigbeeStatus(final int value)
	{
		this.value = value;
	}
	
	/**
	 * Builds the map once under the class lock. The argument is compared as an int, so a status
	 * read as a signed byte must be masked first: (byte)0xA0 widens to -96 and gives Unknown,
	 * while 0xA0 & 0xFF = 160 gives ApsAsduTooLong. Passing -1 also gives Unknown, since that is
	 * its own value.
	 */
	public static synchronized ZigbeeStatus typeof(final int value)
	{
		if (valueMap == null) {
			valueMap = new HashMap<Integer, ZigbeeStatus>();
			
			for(final ZigbeeStatus updatePeriodType : ZigbeeStatus.values()) {
				valueMap.put(updatePeriodType.value, updatePeriodType);
			}
		}
		
		final ZigbeeStatus result = valueMap.get(value);
		
		return result != null ? result : Unknown;
	}
	
	public int value() { return value; }
}
