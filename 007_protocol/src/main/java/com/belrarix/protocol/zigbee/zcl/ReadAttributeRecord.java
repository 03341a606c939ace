package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;

/**
 * One attribute id of a Read Attributes command (ZigBee Cluster Library).
 */
public class ReadAttributeRecord extends AbstractZclAttributeData {
	private static final long serialVersionUID = 1L;

	/** The fields of the record. */
	public enum FieldId implements IFieldId {
		ATTRIBUTE_ID
	}

	/**
	 * A record of attribute 0, to be decoded into.
	 */
	public ReadAttributeRecord() {
		super("Attribute", ZclCommand.ReadAttributes);
		field(FieldId.ATTRIBUTE_ID, "Attribute id", 2, Format.HEX);
	}

	/**
	 * A record of the attribute, on the attribute's cluster.
	 */
	public ReadAttributeRecord(ZclAttribute attribute) {
		this();
		setHeader(getZclCommand(), attribute.getClusterId(), getDirection(), getManufacturerCode());
		setLong(FieldId.ATTRIBUTE_ID, attribute.value());
	}
}
