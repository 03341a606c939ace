/*
 * Checks ZCL read attributes traffic on the Metering cluster in both directions. Records and
 * frames built for sending must serialize to exact hex. A received response telegram must decode
 * into one typed record per attribute, which a field filter can match and which re-serializes
 * unchanged. The second test feeds malformed or short input and expects a raw payload part, null
 * or a ProtocolPartException.
 */
package com.belrarix.protocol.zigbee.zcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.resources.BelrarixEndpoint;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.zigbee.zcl.ZclDataType;

public class ZclReadAttributesTest {

	@Test
	public void aReadAttributesRequestIsSentAndItsResponseRead() throws Exception {
		// the records of the read attributes panel, shown as hex, then sent as ZclTransmitPanel sends them
		LinkedList<ReadAttributeRecord> records = new LinkedList<ReadAttributeRecord>();
		// Attribute ids are written low byte first. CurrentSummationDelivered gives 0000 and
		// Multiplier gives 0103, which together make the payload asserted below.
		records.add(new ReadAttributeRecord(ZclAttribute.CurrentSummationDelivered));
		records.add(new ReadAttributeRecord(ZclAttribute.Multiplier));
		IZclData panelPayload = new ZclRecordsWrapper(records);
		assertEquals("00000103", panelPayload.getToHexString());
		ZclFrame zclFrame = new ZclFrame(ZclClusterId.Metering);
		zclFrame.setCommand(ZclCommand.ReadAttributes);
		zclFrame.setDirection(Direction.client2server);
		zclFrame.setManufacturerCode(ManufacturerCode.None);
		zclFrame.setTransactionSeqNo(5);
		zclFrame.setDisableDefaultResponse(false);
		// The hex payload is parsed again under the frame's ReadAttributes command, which is why a
		// records wrapper comes back further down.
		zclFrame.setPayload(panelPayload.getToHexString(), true);
		GenericDataOutMessage dataOut = new GenericDataOutMessage();
		dataOut.setDestinationEUIAddress(ZclTestSupport.DEVICE);
		dataOut.setProfileId(ProfileIDs.SmartEnergy);
		dataOut.setDestinationEndPoint((byte) 1);
		dataOut.setBelrarixSourceEndPoint(BelrarixEndpoint.DP_Generic_EP);
		dataOut.setTxOptions(new TxOptions());
		dataOut.setZclPayload(zclFrame);
		// setZclPayload passes the frame's cluster on to the message; the frame got Metering in
		// its constructor, giving 0x0702.
		assertEquals(0x0702, dataOut.getClusterId());
		// The header is 00 05 00: frame control 00 (client to server, no manufacturer code,
		// default response wanted), then sequence number 5, then command 00, ReadAttributes.
		assertEquals("000500" + "00000103", zclFrame.getToHexString());
		assertTrue(zclFrame.getSinglePayload() instanceof ZclRecordsWrapper);
		// as ExploreDeviceSequence asks for one attribute
		IZclData one = ZclDataFactory.getZclData("0003", ZclCommand.ReadAttributes, ZclClusterId.Metering, Direction.client2server,
				ManufacturerCode.Belrarix);
		// No cluster is passed here, so the frame takes Metering from its payload, as the next
		// assertion shows.
		ZclFrame explore = new ZclFrame();
		explore.setTransactionSeqNo(6);
		explore.setPayload(one);
		assertEquals(ZclClusterId.Metering, explore.getClusterId());
		// Frame control 04 sets the manufacturer-specific bit. The two-byte manufacturer code 0112
		// therefore comes before sequence number 06, command 00 and attribute id 0003, which is
		// 0x0300 low byte first.
		assertEquals("04" + "0112" + "06" + "00" + "0003", explore.getToHexString());

		// the response: a summation (UInt48), a demand (Int24), the status bitmap, the unit (enum),
		// a string and an attribute the meter does not have
		String rsp = "18" + "05" + "01" + "0000" + "00" + "25" + "563412000000" + "0004" + "00" + "2A" + "FEFFFF" + "0002" + "00" + "18" + "05"
				+ "0003" + "00" + "30" + "00" + "0803" + "00" + "42" + "03" + "414243" + "FFFF" + "86";
		// received wraps the ZCL frame in a GenericDataIn from the device on the given profile and
		// cluster, then parses the whole telegram from its hex.
		SmartAMMTelegramProtocol telegram = ZclTestSupport.received(ProfileIDs.SmartEnergy.value(), 0x0702, rsp);
		ProtocolPartFilter filter = new ProtocolPartFilter("Read Attribute Response Filter");
		filter.addFieldValueToFilter(GenericDataInMessage.FieldId.PROFILE_ID, ProfileIDs.SmartEnergy.value());
		filter.addFieldValueToFilter(GenericDataInMessage.FieldId.CLUSTER_ID, ZclClusterId.Metering.value());
		filter.addFieldValueToFilter(ZclFrame.FieldId.TRANSACTION_SEQ_NO, 5);
		// This value picks out the second record. Its attribute 0004 is 0x0400, with status 00,
		// type 2A (Int24) and value FEFFFF, which is 0xFFFFFE = -2.
		filter.addFieldValueToFilter(ReadAttributeResponseRecord.FieldId.ATTRIBUTE_ID, 0x0400);
		// Frame control 18 marks server to client with default response disabled, and command 01
		// makes this a read attributes response.
		assertTrue(filter.runFilter(telegram));
		assertTrue(filter.getProtocolPart(ZclFrame.class).getInterpretedFields(" ").contains("Command: ReadAttributesResponse (0x01)"));
		List<IProtocolPart> read = filter.getProtocolParts(ReadAttributeResponseRecord.class);
		// There are six records: the five successful ones plus FFFF with status 86, which carries
		// no type and no value.
		assertEquals(6, read.size());
		String[] values = { "Value: 1193046", "Value: -2", "Value: 05", "Value: 00", "Value: ABC" };
		ZclDataType[] types = { ZclDataType.UInt48, ZclDataType.Int24, ZclDataType.Bitmap8Bit, ZclDataType.Enum8, ZclDataType.AsciiString };
		// Worked first case: type 25 is UInt48, and 563412000000 read low byte first is 0x123456 =
		// 1193046. The string record reads its length 03 and then 414243 as ABC.
		for (int i = 0; i < values.length; i++) {
			ReadAttributeResponseRecord record = (ReadAttributeResponseRecord) read.get(i);
			assertEquals(types[i], record.getEnum(ReadAttributeResponseRecord.FieldId.DATA_TYPE, ZclDataType.class));
			assertEquals(values[i], record.getInterpretedField(ReadAttributeResponseRecord.FieldId.VALUE, " "));
			// Only the two numeric types, UInt48 and Int24, count as analog; the bitmap, enum and
			// string types do not.
			assertEquals(i < 2, types[i].isAnalog());
		}
		ReadAttributeResponseRecord missing = (ReadAttributeResponseRecord) read.get(5);
		assertEquals(0xFFFF, missing.getLong(ReadAttributeResponseRecord.FieldId.ATTRIBUTE_ID));
		assertEquals(ZclStatus.UnsupportedAttribute, missing.getEnum(ReadAttributeResponseRecord.FieldId.STATUS, ZclStatus.class));
		assertFalse(missing.hasField(ReadAttributeResponseRecord.FieldId.VALUE));
		// Decoding drops no byte, so the frame's hex equals the response string.
		assertEquals(rsp, filter.getProtocolPart(ZclFrame.class).getToHexString());
		// the tree's text reads back to the same telegram
		assertEquals(telegram.getToHexString(),
				ProtocolPartSerializer.importFromText(ProtocolPartSerializer.exportToText(telegram), SmartAMMTelegramProtocol.class, null).getToHexString());
	}

	@Test
	public void badPayloadsAreRefused() throws Exception {
		// an unknown data type (0x07) leaves the records raw
		ZclFrame frame = (ZclFrame) ProtocolPartSerializer.unmarshall("180501" + "0000" + "00" + "07" + "01", ZclFrame.class, ZclClusterId.Metering);
		assertEquals(DefaultProtocolPart.class, frame.getSinglePayload().getClass());
		// Three hex digits cannot form whole bytes, so the factory returns null.
		assertNull(ZclDataFactory.getZclData("000", ZclCommand.ReadAttributes, ZclClusterId.Metering, Direction.client2server, ManufacturerCode.None));
		// Frame control and sequence number alone, with no command byte, give no frame.
		assertNull(ProtocolPartSerializer.unmarshall("1805", ZclFrame.class, ZclClusterId.Metering));
		ZclFrame toSend = new ZclFrame(ZclClusterId.Metering);
		try {
			toSend.setCommand(null);
			fail("no command");
		} catch (ProtocolPartException expected) {
		}
		toSend.setCommand(ZclCommand.DiscoverAttributes);
		try {
			// A discover attributes payload holds a two-byte start attribute and a one-byte
			// maximum count, as 1000 10 in ZclReportingTest shows, so two bytes are rejected.
			toSend.setPayload("0000", true);
			fail("too few bytes for a discover attributes command");
		} catch (ProtocolPartException expected) {
		}
	}
}
