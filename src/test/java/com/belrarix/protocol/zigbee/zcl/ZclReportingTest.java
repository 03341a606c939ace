/*
 * Exercises the ZCL reporting commands on the Metering cluster. Configure reporting records are
 * built, framed and read back from exact hex, and their responses are matched by field filters.
 * Discover attributes and read reporting configuration exchanges are checked the same way. The
 * last test calls the library's own response and attribute decoders directly, outside the protocol
 * part tree.
 */
package com.belrarix.protocol.zigbee.zcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;
import com.belrarix.protocol.zigbee.zcl.resources.ZclReportingDirection;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.zcl.ZclDataType;
import com.belrarix.zigbee.zcl.reporting.ZclReadReportingConfigurationRsp;

public class ZclReportingTest {

	/**
	 * The Smart Energy profile id, passed to ZclTestSupport.received for every incoming telegram
	 * here.
	 */
	private static final int SE = ProfileIDs.SmartEnergy.value();

	@Test
	public void configureReportingAndItsResponseRoundTrip() throws Exception {
		// as StepConfigureReporting builds it
		ConfigureReportingRecord record = new ConfigureReportingRecord();
		// The data type, UInt48 here, follows from the attribute and sets the width of the
		// reportable change.
		record.setAttribute(ZclAttribute.CurrentSummationDelivered);
		record.setReportingDirection(ZclReportingDirection.AttributeReported);
		record.setMinReportingInterval(0);
		record.setMaxReportingInterval(60);
		record.setReportableChange(0L);
		record.setDirection(Direction.client2server);
		ZclFrame zclFrame = new ZclFrame();
		zclFrame.setTransactionSeqNo(0x2A);
		zclFrame.setPayload(record);
		// Setting the manufacturer code after the payload still turns on the manufacturer-specific
		// bit, which gives frame control 04.
		zclFrame.setManufacturerCode(ManufacturerCode.Belrarix);
		GenericDataOutMessage dataOut = new GenericDataOutMessage();
		dataOut.setZclPayload(zclFrame);
		// The frame had no cluster of its own and took it from the record, so the message reports
		// Metering.
		assertEquals(0x0702, dataOut.getClusterId());
		// After 04, the manufacturer code and sequence number 2A come command 06, direction 00 and
		// attribute 0000. Then come type 25, minimum 0000, maximum 3C00 (60 low byte first) and a
		// six-byte zero change.
		String sent = "04" + "0112" + "2A" + "06" + "00" + "0000" + "25" + "0000" + "3C00" + "000000000000";
		assertEquals(sent, zclFrame.getToHexString());

		// as the configure attributes panel builds records: stop reporting, invalid change of a signed type
		ConfigureReportingRecord demand = new ConfigureReportingRecord();
		demand.setReportingDirection(ZclReportingDirection.AttributeReported);
		demand.setAttribute(ZclAttribute.InstantaneousDemand);
		demand.setMinReportingInterval(5);
		// Stop reporting writes the maximum interval as FFFF.
		demand.setStopReporting();
		assertTrue(demand.getDataType().isAnalog());
		// Int24 is analog, so its record has a change field; the invalid change is written 000080,
		// which is 0x800000 low byte first.
		demand.setInvalidReportableChange();
		ConfigureReportingRecord status = new ConfigureReportingRecord();
		status.setAttribute(ZclAttribute.MeteringStatus);
		// A bitmap is not analog, so this record ends after its intervals with no reportable
		// change.
		assertFalse(status.getDataType().isAnalog());
		LinkedList<ConfigureReportingRecord> records = new LinkedList<ConfigureReportingRecord>();
		records.add(demand);
		records.add(status);
		String panel = new ZclRecordsWrapper(records).getToHexString();
		// The status record also shows direction 00, though no direction was set on it, and both
		// of its intervals default to 0000.
		assertEquals("00" + "0004" + "2A" + "0500" + "FFFF" + "000080" + "00" + "0002" + "18" + "0000" + "0000", panel);

		// the frame reads back from its bytes
		ZclFrame back = (ZclFrame) ProtocolPartSerializer.unmarshall(sent, ZclFrame.class, ZclClusterId.Metering);
		ConfigureReportingRecord recordBack = ProtocolPartTools.getFirstProtocolPartMatchingClassType(back, ConfigureReportingRecord.class);
		assertEquals(ZclDataType.UInt48, recordBack.getDataType());
		// 3C00 read low byte first gives the 60 that was sent.
		assertEquals(60, recordBack.getLong(ConfigureReportingRecord.FieldId.MAX_REPORTING_INTERVAL));
		// Reading the frame and serializing it again keeps the bytes exactly as sent.
		assertEquals(sent, back.getToHexString());

		// the response, matched as StepConfigureReporting matches it
		ProtocolPartFilter filter = new ProtocolPartFilter("Configure Reporting Response Filter");
		filter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS, ZclTestSupport.DEVICE.toByteArray(false));
		filter.addFieldValueToFilter(ConfigureReportingResponseRecord.FieldId.STATUS, ZclStatus.Success.value());
		filter.addFieldValueToFilter(ConfigureReportingResponseRecord.FieldId.ATTRIBUTE_ID,
				Tools.intToBytes(ZclAttribute.CurrentSummationDelivered.value(), 2, false));
		// Frame control 1C means server to client, default response disabled and
		// manufacturer-specific. Command 07 then carries status 00, direction 00 and attribute
		// 0000, so every filter value matches.
		assertTrue(filter.runFilter(ZclTestSupport.received(SE, 0x0702, "1C" + "0112" + "2A" + "07" + "00" + "00" + "0000")));
		// Status 8C is not Success, so the same filter fails on this otherwise identical response.
		assertFalse(filter.runFilter(ZclTestSupport.received(SE, 0x0702, "1C" + "0112" + "2A" + "07" + "8C" + "00" + "0000")));
		// all attributes configured: the status alone
		assertTrue(ProtocolPartTools.getFirstProtocolPartMatchingClassType(ZclTestSupport.received(SE, 0x0702, "182A0700"), ConfigureReportingResponseRecord.class) != null);

		// a read reporting configuration, as ExploreDeviceSequence sends it and matches its response
		IZclData read = ZclDataFactory.getZclData("00" + "0000", ZclCommand.ReadReportingConfiguration, ZclClusterId.Metering,
				Direction.client2server, ManufacturerCode.None);
		// The payload is kept as given: direction 00 followed by attribute 0000.
		assertEquals("00" + "0000", read.getToHexString());
		ProtocolPartFilter readFilter = new ProtocolPartFilter("Read Reporting Configuration Response Filter");
		readFilter.addFieldValueToFilter(ZclFrame.FieldId.TRANSACTION_SEQ_NO, 7);
		readFilter.addFieldValueToFilter(ConfigureReportingRecord.FieldId.ATTRIBUTE_ID, 0);
		// Command 09 answers with status 00, direction 00, attribute 0000, type 25, intervals 0
		// and 60, and a change of 1 in six bytes. Its record is matched through
		// ConfigureReportingRecord's attribute id field.
		assertTrue(readFilter.runFilter(ZclTestSupport.received(SE, 0x0702, "1807" + "09" + "00" + "00" + "0000" + "25" + "0000" + "3C00"
				+ "010000000000")));
	}

	@Test
	public void discoverAttributesResponseRecordsAreRead() throws Exception {
		// as ExploreDeviceSequence asks
		DiscoverAttributes request = new DiscoverAttributes(ZclCommand.DiscoverAttributes, ZclClusterId.Metering, Direction.client2server,
				ManufacturerCode.None);
		request.setMaxAttributeIds(16);
		request.setStartAttribute(0x0010);
		ZclFrame zclFrame = new ZclFrame();
		zclFrame.setTransactionSeqNo(9);
		zclFrame.setPayload(request);
		assertEquals(ZclClusterId.Metering, zclFrame.getClusterId());
		// Frame control 00 and sequence number 09 come first, then command 0C, start attribute
		// 0x0010 written 1000, and maximum count 16 written 10.
		assertEquals("00" + "09" + "0C" + "1000" + "10", zclFrame.getToHexString());

		ProtocolPartFilter filter = new ProtocolPartFilter("Discover Attributes Response Filter");
		filter.addFieldValueToFilter(GenericDataInMessage.FieldId.CLUSTER_ID, ZclClusterId.Metering.value());
		filter.addFieldValueToFilter(ZclFrame.FieldId.TRANSACTION_SEQ_NO, 9);
		filter.addProtocolPartClassToFilter(DiscoverAttributesResponse.class);
		// Response 0D holds a discovery-complete byte of 00, then two records: attribute 0000 of
		// type 25, and attribute 0300 of type 30.
		assertTrue(filter.runFilter(ZclTestSupport.received(SE, 0x0702, "18" + "09" + "0D" + "00" + "0000" + "25" + "0003" + "30")));
		// The 00 flag means more attributes remain to be discovered.
		assertFalse(filter.getProtocolPart(DiscoverAttributesResponse.class).getDiscoveryComplete());
		List<IProtocolPart> records = filter.getProtocolParts(DiscoverAttributeResponseRecord.class);
		assertEquals(2, records.size());
		// 0003 read low byte first is 0x0300, and its type 30 decodes as Enum8.
		assertEquals(0x0300, ((DiscoverAttributeResponseRecord) records.get(1)).getAttributeAsInt());
		assertEquals(ZclDataType.Enum8, ((DiscoverAttributeResponseRecord) records.get(1)).getEnum(DiscoverAttributeResponseRecord.FieldId.DATA_TYPE,
				ZclDataType.class));
		// a record cut short leaves the response undecoded
		assertFalse(filter.runFilter(ZclTestSupport.received(SE, 0x0702, "18" + "09" + "0D" + "01" + "0000")));
	}

	@Test
	public void theLibraryReadsAFailedRecordAndASignedValue() {
		// a record that failed ends after its attribute id
		ZclReadReportingConfigurationRsp rsp = ZclReadReportingConfigurationRsp.unmarshall(
				Tools.hexStringToByteArray("8B" + "00" + "0000" + "00" + "00" + "0004" + "2A" + "0100" + "3C00" + "010000"), 0);
		// The first record has a non-zero status and ends after attribute 0000. The second reads
		// in full: type 2A, minimum 0100 = 1, maximum 3C00 = 60, and a three-byte change, which is
		// the width of Int24.
		assertEquals(2, rsp.getEntries().size());
		assertEquals(0x0400, rsp.getEntries().get(1).getAttributeId());
		assertEquals(60, rsp.getEntries().get(1).getMaxReportInterval());

		com.belrarix.zigbee.zcl.readattributes.ZclAttribute value = new com.belrarix.zigbee.zcl.readattributes.ZclAttribute();
		value.setAttribute(ZclDataType.Int16, Tools.hexStringToByteArray("F6FF"));
		// F6FF read low byte first is 0xFFF6, which as an Int16 is sign-extended to -10 and
		// returned as a Long.
		assertEquals(Long.valueOf(-10), value.getValue());
	}
}
