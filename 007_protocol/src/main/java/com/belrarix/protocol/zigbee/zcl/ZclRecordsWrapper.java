package com.belrarix.protocol.zigbee.zcl;

import java.util.LinkedList;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;

/**
 * The data of a ZCL command that is a list of attribute records (ZigBee Cluster Library): Read
 * Attributes, its response, Write Attributes, Report Attributes, Configure Reporting, its response,
 * Read Reporting Configuration and its response.
 */
public class ZclRecordsWrapper extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/**
	 * An empty list of the records of the command.
	 */
	public ZclRecordsWrapper(ZclCommand command, ZclClusterId clusterId, Direction direction, ManufacturerCode manufacturerCode) {
		super(title(command), command);
		setHeader(command, clusterId, direction, manufacturerCode);
		Class<? extends IProtocolPart> recordClass = recordClass(command);
		if (recordClass != null) {
			payloadList(recordClass);
		}
	}

	/**
	 * A list of records, with the header of the first.
	 */
	public ZclRecordsWrapper(LinkedList<? extends AbstractZclData> records) {
		this(records.isEmpty() ? ZclCommand.Unknown : records.getFirst().getZclCommand(), ZclClusterId.None, Direction.None,
				ManufacturerCode.None);
		if (!records.isEmpty()) {
			AbstractZclData first = records.getFirst();
			setHeader(first.getZclCommand(), first.getZclClusterId(), first.getDirection(), first.getManufacturerCode());
		}
		setPayloadParts(records);
	}

	@Override
	protected Object[] getDecoderParams() {
		return new Object[] { getZclCommand() };
	}

	/**
	 * @return the class of the records of the command, or null if it has none
	 */
	static Class<? extends IProtocolPart> recordClass(ZclCommand command) {
		switch (command) {
		case ReadAttributes:
			return ReadAttributeRecord.class;
		case ReadAttributesResponse:
		case WriteAttributes:
		case ReportAttributes:
			return ReadAttributeResponseRecord.class;
		case ConfigureReporting:
		case ReadReportingConfiguration:
		case ReadReportingConfigurationResponse:
			return ConfigureReportingRecord.class;
		case ConfigureReportingResponse:
			return ConfigureReportingResponseRecord.class;
		default:
			return null;
		}
	}

	/**
	 * @return the command's name in words, e.g. "Read Attributes"
	 */
	private static String title(ZclCommand command) {
		return command == ZclCommand.Unknown ? "ZCL Records" : command.name().replaceAll("([a-z])([A-Z])", "$1 $2");
	}
}
