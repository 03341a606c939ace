package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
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

	/**
	 * Sets the attribute id and its data type, and the attribute's cluster as that of the frame;
	 * null keeps them. The value becomes zeros of the type's length.
	 */
	public void setAttribute(ZclAttribute attribute) {
		if (attribute != null) {
			setHeader(getZclCommand(), attribute.getClusterId(), getDirection(), getManufacturerCode());
			setLong(FieldId.ATTRIBUTE_ID, attribute.value());
			setLong(FieldId.DATA_TYPE, attribute.getDataType().value());
			setBytes(FieldId.VALUE, new byte[Math.max(0, attribute.getDataType().length())]);
		}
	}

	/**
	 * Sets the status of a read attributes response record; a record without Success has no value.
	 */
	public void setStatus(ZclStatus status) {
		setEnum(FieldId.STATUS, status);
	}

	/**
	 * Sets the value, in the data type set before, from text as the record shows it.
	 * @throws ProtocolPartException for text that is no value of the data type
	 */
	public void setValue(String text) throws ProtocolPartException {
		setValueText(text);
	}

	private boolean hasStatus() {
		return getZclCommand() == ZclCommand.ReadAttributesResponse;
	}

	private boolean hasValue() {
		return !hasStatus() || getLong(FieldId.STATUS) == ZclStatus.Success.value();
	}
}
