package com.belrarix.protocol.zigbee.zcl.resources;

import java.util.ArrayList;
import java.util.List;

import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.AbstractZclAttributeData.ZclAttributeSide;

/**
 * The attribute sets of the Metering cluster (Smart Energy specification): the high byte of an
 * attribute id is its set.
 */
public enum ZclAttributeSet {
	ReadingInformation(ZclClusterId.Metering, 0x00),
	MeterStatus(ZclClusterId.Metering, 0x02),
	Formatting(ZclClusterId.Metering, 0x03),
	HistoricalConsumption(ZclClusterId.Metering, 0x04);

	private final ZclClusterId clusterId;
	private final int value;

	private ZclAttributeSet(ZclClusterId clusterId, int value) {
		this.clusterId = clusterId;
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * @return the attributes of the set
	 */
	public List<ZclAttribute> getAttributes() {
		List<ZclAttribute> attributes = new ArrayList<ZclAttribute>();
		for (ZclAttribute attribute : ZclAttribute.values()) {
			if (attribute != ZclAttribute.Unknown && attribute.getClusterId() == clusterId && attribute.value() >> 8 == value) {
				attributes.add(attribute);
			}
		}
		return attributes;
	}

	/**
	 * @return the sets of the cluster on the side, none for a cluster without sets
	 */
	public static List<ZclAttributeSet> valueOf(ZclClusterId clusterId, ManufacturerCode manufacturerCode, ZclAttributeSide side) {
		List<ZclAttributeSet> sets = new ArrayList<ZclAttributeSet>();
		if (side == ZclAttributeSide.ServerSide && (manufacturerCode == null || manufacturerCode == ManufacturerCode.None)) {
			for (ZclAttributeSet set : values()) {
				if (set.clusterId == clusterId) {
					sets.add(set);
				}
			}
		}
		return sets;
	}
}
