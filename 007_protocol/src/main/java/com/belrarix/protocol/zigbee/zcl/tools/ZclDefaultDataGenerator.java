/*
 * Builds a sample Report Attributes payload to start editing from. The command is wrapped for the
 * given cluster, direction and manufacturer code, and gets one record for the first attribute that
 * ZclAttribute lists for that cluster and side, with a value of zero bytes.
 */
package com.belrarix.protocol.zigbee.zcl.tools;

import java.util.LinkedList;
import java.util.List;

import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.AbstractZclAttributeData.ZclAttributeSide;
import com.belrarix.protocol.zigbee.zcl.IZclData;
import com.belrarix.protocol.zigbee.zcl.ReadAttributeResponseRecord;
import com.belrarix.protocol.zigbee.zcl.ZclRecordsWrapper;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;

/**
 * Makes data to start editing a ZCL payload from.
 */
public class ZclDefaultDataGenerator {

	private ZclDefaultDataGenerator() {
	}

	/**
	 * @return for Report Attributes, a report of the first attribute of the cluster (of the server
	 *         side when sent from the server) with the value zero; for other commands null
	 */
	public static IZclData getZclReportTestRecord(ZclCommand command, ZclClusterId clusterId, Direction direction,
			ManufacturerCode manufacturerCode) {
		// Every other command gets null, not an empty wrapper.
		if (command != ZclCommand.ReportAttributes) {
			return null;
		}
		ZclRecordsWrapper report = new ZclRecordsWrapper(command, clusterId, direction, manufacturerCode);
		// Only server2client maps to the server side. Client2server and None map to the client
		// side, where ZclAttribute lists nothing, so the report gets no record.
		ZclAttributeSide side = direction == Direction.server2client ? ZclAttributeSide.ServerSide : ZclAttributeSide.ClientSide;
		List<ZclAttribute> attributes = ZclAttribute.valueOf(clusterId, manufacturerCode, side);
		// With no attributes, the wrapper is returned without any payload parts set.
		if (!attributes.isEmpty()) {
			ReadAttributeResponseRecord record = new ReadAttributeResponseRecord(command);
			// For example, Basic sent from the server gives ZCLVersion, id 0x0000, of type UInt8.
			record.setLong(ReadAttributeResponseRecord.FieldId.ATTRIBUTE_ID, attributes.get(0).value());
			record.setLong(ReadAttributeResponseRecord.FieldId.DATA_TYPE, attributes.get(0).getDataType().value());
			// The value is as many zero bytes as the data type's length() gives.
			record.setBytes(ReadAttributeResponseRecord.FieldId.VALUE, new byte[attributes.get(0).getDataType().length()]);
			LinkedList<ReadAttributeResponseRecord> records = new LinkedList<ReadAttributeResponseRecord>();
			records.add(record);
			report.setPayloadParts(records);
		}
		return report;
	}
}
