package com.belrarix.protocol.test;

import java.util.LinkedList;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.zcl.AbstractZclAttributeData.ZclAttributeSide;
import com.belrarix.protocol.zigbee.zcl.ReadAttributeRecord;
import com.belrarix.protocol.zigbee.zcl.ReadAttributeResponseRecord;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.ZclRecordsWrapper;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;

/**
 * Answers a ZCL Read Attributes in a generic data out with a Read Attributes Response of its
 * transaction sequence number, one record for each attribute id asked for: a known attribute
 * ({@link ZclAttribute}) with Success, its data type and the value zero (an empty string), an
 * unknown one with UnsupportedAttribute; for a failure response all with UnsupportedAttribute.
 */
public class ZclAttrResponseSimulator extends AbstractResponseSimulator {

	public ZclAttrResponseSimulator(SimulatorState state, IProtocolPart response) {
		super(state, response);
	}

	@Override
	protected IProtocolPart respond(IProtocolPart request, boolean success) throws ProtocolPartException {
		ZclFrame frame = zclRequest(request, ZclCommand.ReadAttributes);
		if (frame == null) {
			return null;
		}
		ZclRecordsWrapper read = (ZclRecordsWrapper) frame.getSinglePayload();
		ZclAttributeSide side = read.getDirection() == Direction.server2client ? ZclAttributeSide.ClientSide : ZclAttributeSide.ServerSide;
		LinkedList<ReadAttributeResponseRecord> records = new LinkedList<ReadAttributeResponseRecord>();
		for (IProtocolPart asked : read.getPayloadParts()) {
			int id = (int) ((ReadAttributeRecord) asked).getLong(ReadAttributeRecord.FieldId.ATTRIBUTE_ID);
			ZclAttribute attribute = ZclAttribute.valueOf(id, frame.getClusterId(), read.getManufacturerCode(), side);
			ReadAttributeResponseRecord record = new ReadAttributeResponseRecord();
			record.setLong(ReadAttributeResponseRecord.FieldId.ATTRIBUTE_ID, id);
			if (success && attribute != ZclAttribute.Unknown) {
				record.setEnum(ReadAttributeResponseRecord.FieldId.STATUS, ZclStatus.Success);
				record.setLong(ReadAttributeResponseRecord.FieldId.DATA_TYPE, attribute.getDataType().value());
				record.setBytes(ReadAttributeResponseRecord.FieldId.VALUE, new byte[attribute.getDataType().length()]);
			} else {
				record.setEnum(ReadAttributeResponseRecord.FieldId.STATUS, ZclStatus.UnsupportedAttribute);
			}
			records.add(record);
		}
		ZclRecordsWrapper response = new ZclRecordsWrapper(ZclCommand.ReadAttributesResponse, frame.getClusterId(),
				read.getDirection().opposite(), read.getManufacturerCode());
		response.setPayloadParts(records);
		return zclResponse(frame, response);
	}
}
