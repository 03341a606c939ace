package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.zigbee.zcl.ZclDataType;

/**
 * One attribute of a Discover Attributes Response (ZigBee Cluster Library): its id and data type.
 */
public class DiscoverAttributeResponseRecord extends AbstractZclAttributeData {
	private static final long serialVersionUID = 1L;

	/** The fields of the record. */
	public enum FieldId implements IFieldId {
		ATTRIBUTE_ID, DATA_TYPE
	}

	public DiscoverAttributeResponseRecord() {
		super("Attribute", ZclCommand.DiscoverAttributesResponse);
		field(FieldId.ATTRIBUTE_ID, "Attribute id", 2, Format.HEX);
		field(FieldId.DATA_TYPE, "Data type", 1, Format.ENUM).enumOf(ZclDataType.class);
	}

	public int getAttributeAsInt() {
		return (int) getLong(FieldId.ATTRIBUTE_ID);
	}
}
