package com.belrarix.protocol.zigbee.zcl;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclReportingDirection;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;
import com.belrarix.zigbee.zcl.ZclDataType;

/**
 * One attribute reporting configuration record (ZigBee Cluster Library, as the 002 ReportCfgRecord
 * holds it) of a Configure Reporting command: the direction and the attribute id, then for a
 * reported attribute its data type, the minimum and maximum reporting interval and, for an analog
 * type, the reportable change, or for a received one the timeout period. In a Read Reporting
 * Configuration command the record ends after the attribute id; in its response it starts with a
 * status and ends after the attribute id unless the status is Success.
 */
public class ConfigureReportingRecord extends AbstractZclAttributeData {
	private static final long serialVersionUID = 1L;

	/** The fields of the record. */
	public enum FieldId implements IFieldId {
		STATUS, DIRECTION, ATTRIBUTE_ID, DATA_TYPE, MIN_REPORTING_INTERVAL, MAX_REPORTING_INTERVAL, REPORTABLE_CHANGE, TIMEOUT_PERIOD
	}

	/** The maximum reporting interval that stops the reports. */
	private static final int STOP_REPORTING = 0xFFFF;

	/**
	 * A record of a Configure Reporting command.
	 */
	public ConfigureReportingRecord() {
		this(ZclCommand.ConfigureReporting);
	}

	/**
	 * @param command ConfigureReporting, ReadReportingConfiguration or
	 *            ReadReportingConfigurationResponse
	 */
	public ConfigureReportingRecord(ZclCommand command) {
		super("Attribute Reporting Configuration", command);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(ZclStatus.class)
				.when(p -> ((ConfigureReportingRecord) p).getZclCommand() == ZclCommand.ReadReportingConfigurationResponse);
		field(FieldId.DIRECTION, "Direction", 1, Format.ENUM).enumOf(ZclReportingDirection.class);
		field(FieldId.ATTRIBUTE_ID, "Attribute id", 2, Format.HEX);
		field(FieldId.DATA_TYPE, "Data type", 1, Format.ENUM).enumOf(ZclDataType.class).when(p -> ((ConfigureReportingRecord) p).isReported());
		field(FieldId.MIN_REPORTING_INTERVAL, "Minimum reporting interval", 2, Format.UNSIGNED)
				.when(p -> ((ConfigureReportingRecord) p).isReported());
		field(FieldId.MAX_REPORTING_INTERVAL, "Maximum reporting interval", 2, Format.UNSIGNED)
				.when(p -> ((ConfigureReportingRecord) p).isReported());
		valueFields(null, FieldId.REPORTABLE_CHANGE, "Reportable change", FieldId.DATA_TYPE,
				p -> ((ConfigureReportingRecord) p).isReported() && ((ConfigureReportingRecord) p).getDataType().isAnalog());
		field(FieldId.TIMEOUT_PERIOD, "Timeout period", 2, Format.UNSIGNED).when(p -> ((ConfigureReportingRecord) p).isReceived());
	}

	/**
	 * @return whether the configuration follows the attribute id
	 */
	private boolean isConfigured() {
		ZclCommand command = getZclCommand();
		return command != ZclCommand.ReadReportingConfiguration
				&& (command != ZclCommand.ReadReportingConfigurationResponse || getLong(FieldId.STATUS) == ZclStatus.Success.value());
	}

	private boolean isReported() {
		return isConfigured() && getLong(FieldId.DIRECTION) == ZclReportingDirection.AttributeReported.value();
	}

	private boolean isReceived() {
		return isConfigured() && getLong(FieldId.DIRECTION) == ZclReportingDirection.AttributeReceived.value();
	}

	public ZclDataType getDataType() {
		return dataType(FieldId.DATA_TYPE);
	}

	/**
	 * Sets the attribute id and its data type, and the attribute's cluster as that of the frame;
	 * null keeps them.
	 */
	public void setAttribute(ZclAttribute attribute) {
		if (attribute != null) {
			setHeader(getZclCommand(), attribute.getClusterId(), getDirection(), getManufacturerCode());
			setLong(FieldId.ATTRIBUTE_ID, attribute.value());
			setLong(FieldId.DATA_TYPE, attribute.getDataType().value());
			setBytes(FieldId.REPORTABLE_CHANGE, new byte[attribute.getDataType().length()]);
		}
	}

	public void setReportingDirection(ZclReportingDirection direction) {
		setEnum(FieldId.DIRECTION, direction);
	}

	public void setMinReportingInterval(int seconds) {
		setLong(FieldId.MIN_REPORTING_INTERVAL, seconds);
	}

	public void setMaxReportingInterval(int seconds) {
		setLong(FieldId.MAX_REPORTING_INTERVAL, seconds);
	}

	/**
	 * Sets the maximum reporting interval that stops the reports of the attribute.
	 */
	public void setStopReporting() {
		setMaxReportingInterval(STOP_REPORTING);
	}

	/**
	 * Sets the reportable change, in the length of the data type set before.
	 */
	public void setReportableChange(long change) {
		setBytes(FieldId.REPORTABLE_CHANGE, Tools.intToBytes(change, getDataType().length(), false));
	}

	/**
	 * Sets the invalid value of the data type as the reportable change.
	 */
	public void setInvalidReportableChange() {
		setBytes(FieldId.REPORTABLE_CHANGE, invalidValue(getDataType()));
	}
}
