package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;
import com.belrarix.zigbee.zcl.ZclDataType;

/**
 * One attribute of a Read Attributes Response (ZigBee Cluster Library, as the 002
 * ZclReadAttributesResponse reads it): the attribute id, the status and, for Success, the data
 * type and the value. Without the status it is one attribute of a Report Attributes or Write
 * Attributes command.
 */
public class ReadAttributeResponseRecord extends AbstractZclAttributeData {
	private static final long serialVersionUID = 1L;

	/** The fields of the record. */
	public enum FieldId implements IFieldId {
		ATTRIBUTE_ID, STATUS, DATA_TYPE, LENGTH, VALUE
	}

	/**
	 * A record of a read attributes response.
	 */
	public ReadAttributeResponseRecord() {
		this(ZclCommand.ReadAttributesResponse);
	}

	/**
	 * @param command ReadAttributesResponse, or ReportAttributes or WriteAttributes for a record
	 *            without status
	 */
	public ReadAttributeResponseRecord(ZclCommand command) {
		super("Attribute", command);
		field(FieldId.ATTRIBUTE_ID, "Attribute id", 2, Format.HEX);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZclStatus.class).when(p -> ((ReadAttributeResponseRecord) p).hasStatus());
		field(FieldId.DATA_TYPE, "Data type", 1, Format.ENUM).enumOf(ZclDataType.class).when(p -> ((ReadAttributeResponseRecord) p).hasValue());
		valueFields(FieldId.LENGTH, FieldId.VALUE, "Value", FieldId.DATA_TYPE, p -> ((ReadAttributeResponseRecord) p).hasValue());
	}

	private boolean hasStatus() {
		return getZclCommand() == ZclCommand.ReadAttributesResponse;
	}

	private boolean hasValue() {
		return !hasStatus() || getLong(FieldId.STATUS) == ZclStatus.Success.value();
	}
}
