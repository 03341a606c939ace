/*
 * Lists the attributes that this protocol code can name, each with its cluster, its attribute id
 * and its ZCL data type, and offers two lookups. The list lookup keeps the attributes of one
 * cluster, but only for the server side and only without a manufacturer code; the id lookup then
 * searches that list. An id alone does not identify an attribute, because the same id comes back
 * in several clusters.
 */
package com.belrarix.protocol.zigbee.zcl.resources;

import java.util.ArrayList;
import java.util.List;

import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.AbstractZclAttributeData.ZclAttributeSide;
import com.belrarix.zigbee.zcl.ZclDataType;

/**
 * Server side attributes of the Basic and Time clusters (ZigBee Cluster Library) and of the
 * Metering cluster (Smart Energy specification; ids and data types as in the 002
 * ZclSeMeterAttributes), each with its cluster and data type.
 */
public enum ZclAttribute {
	/**
	 * Unknown has cluster Unknown and id -1. Both lookups skip it, so it only comes back as the id
	 * lookup's fallback.
	 */
	Unknown(ZclClusterId.Unknown, -1, ZclDataType.Null),
	ZCLVersion(ZclClusterId.Basic, 0x0000, ZclDataType.UInt8),
	ApplicationVersion(ZclClusterId.Basic, 0x0001, ZclDataType.UInt8),
	StackVersion(ZclClusterId.Basic, 0x0002, ZclDataType.UInt8),
	HWVersion(ZclClusterId.Basic, 0x0003, ZclDataType.UInt8),
	ManufacturerName(ZclClusterId.Basic, 0x0004, ZclDataType.AsciiString),
	ModelIdentifier(ZclClusterId.Basic, 0x0005, ZclDataType.AsciiString),
	DateCode(ZclClusterId.Basic, 0x0006, ZclDataType.AsciiString),
	PowerSource(ZclClusterId.Basic, 0x0007, ZclDataType.Enum8),
	/**
	 * Ids start again in each cluster: 0x0000 is ZCLVersion in Basic, Time in Time and
	 * CurrentSummationDelivered in Metering.
	 */
	Time(ZclClusterId.Time, 0x0000, ZclDataType.UTC),
	TimeStatus(ZclClusterId.Time, 0x0001, ZclDataType.Bitmap8Bit),
	TimeZone(ZclClusterId.Time, 0x0002, ZclDataType.Int32),
	LocalTime(ZclClusterId.Time, 0x0007, ZclDataType.UInt32),
	CurrentSummationDelivered(ZclClusterId.Metering, 0x0000, ZclDataType.UInt48),
	CurrentSummationReceived(ZclClusterId.Metering, 0x0001, ZclDataType.UInt48),
	CurrentMaxDemandDelivered(ZclClusterId.Metering, 0x0002, ZclDataType.UInt48),
	CurrentMaxDemandReceived(ZclClusterId.Metering, 0x0003, ZclDataType.UInt48),
	PowerFactor(ZclClusterId.Metering, 0x0006, ZclDataType.Int8),
	ReadingSnapShotTime(ZclClusterId.Metering, 0x0007, ZclDataType.UTC),
	/**
	 * In Metering, the high byte of the id is the attribute set: 0x0200 >> 8 gives 0x02, which
	 * ZclAttributeSet.getAttributes matches to MeterStatus.
	 */
	MeteringStatus(ZclClusterId.Metering, 0x0200, ZclDataType.Bitmap8Bit),
	UnitOfMeasure(ZclClusterId.Metering, 0x0300, ZclDataType.Enum8),
	Multiplier(ZclClusterId.Metering, 0x0301, ZclDataType.UInt24),
	Divisor(ZclClusterId.Metering, 0x0302, ZclDataType.UInt24),
	SummationFormatting(ZclClusterId.Metering, 0x0303, ZclDataType.Bitmap8Bit),
	DemandFormatting(ZclClusterId.Metering, 0x0304, ZclDataType.Bitmap8Bit),
	MeteringDeviceType(ZclClusterId.Metering, 0x0306, ZclDataType.Bitmap8Bit),
	InstantaneousDemand(ZclClusterId.Metering, 0x0400, ZclDataType.Int24),
	CurrentDayConsumptionDelivered(ZclClusterId.Metering, 0x0401, ZclDataType.UInt24),
	/**
	 * values() keeps this order, so the lists do too. ZclDefaultDataGenerator takes the first
	 * entry of a list, for example CurrentSummationDelivered for Metering.
	 */
	PreviousDayConsumptionDelivered(ZclClusterId.Metering, 0x0403, ZclDataType.UInt24);

	private final ZclClusterId clusterId;
	private final int value;
	private final ZclDataType dataType;

	private ZclAttribute(ZclClusterId clusterId, int value, ZclDataType dataType) {
		this.clusterId = clusterId;
		this.value = value;
		this.dataType = dataType;
	}

	public int value() {
		return value;
	}

	public ZclDataType getDataType() {
		return dataType;
	}

	public ZclClusterId getClusterId() {
		return clusterId;
	}

	/**
	 * @return the attributes of the cluster on the side; all are server side attributes without a
	 *         manufacturer code
	 */
	public static List<ZclAttribute> valueOf(ZclClusterId clusterId, ManufacturerCode manufacturerCode, ZclAttributeSide side) {
		// Each call builds a new list, so a caller may change it without affecting later calls.
		List<ZclAttribute> attributes = new ArrayList<ZclAttribute>();
		// Any other side, or a manufacturer code other than null or None, gives an empty list. The
		// id lookup then returns Unknown.
		if (side == ZclAttributeSide.ServerSide && (manufacturerCode == null || manufacturerCode == ManufacturerCode.None)) {
			for (ZclAttribute attribute : values()) {
				// Passing ZclClusterId.Unknown matches nothing, because the only attribute in that
				// cluster is Unknown, and it is skipped.
				if (attribute != Unknown && attribute.clusterId == clusterId) {
					attributes.add(attribute);
				}
			}
		}
		return attributes;
	}

	/**
	 * @return the attribute with the id, or Unknown
	 */
	public static ZclAttribute valueOf(int attributeId, ZclClusterId clusterId, ManufacturerCode manufacturerCode, ZclAttributeSide side) {
		// The id is matched only within the chosen cluster: 0x0001 gives TimeStatus for Time but
		// ApplicationVersion for Basic.
		for (ZclAttribute attribute : valueOf(clusterId, manufacturerCode, side)) {
			if (attribute.value == attributeId) {
				return attribute;
			}
		}
		return Unknown;
	}
}
