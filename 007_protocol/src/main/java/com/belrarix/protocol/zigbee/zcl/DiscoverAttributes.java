package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;

/**
 * A Discover Attributes command (ZigBee Cluster Library): the attribute id to start from and the
 * maximum number of attribute ids to return.
 */
public class DiscoverAttributes extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The fields of the command. */
	public enum FieldId implements IFieldId {
		START_ATTRIBUTE, MAX_ATTRIBUTE_IDS
	}

	/**
	 * @param command DiscoverAttributes
	 */
	public DiscoverAttributes(ZclCommand command, ZclClusterId clusterId, Direction direction, ManufacturerCode manufacturerCode) {
		super("Discover Attributes", command);
		setHeader(command, clusterId, direction, manufacturerCode);
		field(FieldId.START_ATTRIBUTE, "Start attribute id", 2, Format.HEX);
		field(FieldId.MAX_ATTRIBUTE_IDS, "Maximum attribute ids", 1, Format.UNSIGNED);
	}

	public void setStartAttribute(int attributeId) {
		setLong(FieldId.START_ATTRIBUTE, attributeId);
	}

	public void setMaxAttributeIds(int count) {
		setLong(FieldId.MAX_ATTRIBUTE_IDS, count);
	}
}
