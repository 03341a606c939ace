package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclReportingDirection;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;

/**
 * One attribute status record of a Configure Reporting Response (ZigBee Cluster Library, 4 bytes as
 * the 002 ZclConfigureReportingRsp reads it): the status, the direction and the attribute id. A
 * response that reports Success for all attributes may hold the status alone; the direction and
 * attribute id are then empty.
 */
public class ConfigureReportingResponseRecord extends AbstractZclAttributeData {
	private static final long serialVersionUID = 1L;

	/** The fields of the record. */
	public enum FieldId implements IFieldId {
		STATUS, DIRECTION, ATTRIBUTE_ID
	}

	public ConfigureReportingResponseRecord() {
		super("Attribute Status", ZclCommand.ConfigureReportingResponse);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZclStatus.class);
		field(FieldId.DIRECTION, "Direction", 1, Format.ENUM).enumOf(ZclReportingDirection.class)
				.length((p, bytes, pos, end) -> pos < end ? 1 : 0);
		field(FieldId.ATTRIBUTE_ID, "Attribute id", 2, Format.HEX).length((p, bytes, pos, end) -> pos < end ? 2 : 0);
	}
}
