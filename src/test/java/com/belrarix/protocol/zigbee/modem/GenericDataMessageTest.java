/*
 * Checks that a GenericDataIn message from the ZigBee modem, wrapped in a SmartAMM telegram,
 * decodes into its addressing fields and a ZclFrame. It also checks that the message re-encodes to
 * the same hex, agrees with the message classes in com.belrarix.zigbee.modem.msg, and passes a
 * filter on source address, profile and cluster. The test then builds the GenericDataOut reply in
 * two ways, field by field and through generateResponse, and checks both against the serializer's
 * bytes. The reply telegram is round-tripped through hex and through text export. A second test
 * feeds malformed modem messages and checks that they are refused.
 */
package com.belrarix.protocol.zigbee.modem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ASDUInFrame;
import com.belrarix.zigbee.asdu.ASDUOutFrame;
import com.belrarix.zigbee.asdu.ASDUOutHeader;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;

public class GenericDataMessageTest {

	/**
	 * The address goes into messages as toByteArray(false) and is compared both as those bytes and
	 * as an EUI64Address.
	 */
	static final EUI64Address METER = EUI64Address.unmarshall("0015BC0012345678", true);
	/**
	 * A five-byte ZCL frame, so the helper writes its length byte as 05, which the bad-length test
	 * below depends on.
	 */
	static final String ZCL = "0842010000";

	/** A telegram from the modem SAP: a GenericDataIn from the meter's endpoint 1 to the generic endpoint, Smart Energy, Metering. */
	static String dataInTelegram(String apsHeaderTail, String aps) {
		// The length byte is half the hex length of the APS data, so 10 hex characters of ZCL give
		// 0x05; the FF and 01 fields around the address read back as destination endpoint 0xFF and
		// source endpoint 1.
		String dataIn = "40" + "02" + "0000" + "FF" + "03" + Tools.toHexString(METER.toByteArray(false)) + "01" + apsHeaderTail
				+ Tools.toHexByte(aps.length() / 2) + aps;
		// The telegram goes from the modem SAP to the IpSysAdmin SAP; the reply in the first test
		// swaps these two.
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		telegram.sourceSAP(GatewaySapId.ZigBeeModem.valueInt());
		telegram.destinationSAP(GatewaySapId.IpSysAdmin.valueInt());
		telegram.payload(Tools.hexStringToByteArray(dataIn));
		return Tools.toHexString(telegram.getBytes());
	}

	@Test
	public void dataInIsDecodedAndAnsweredAsTheTransmitterDoes() throws Exception {
		// profile 0x0109, cluster 0x0702, LQI 0xAF, no broadcast, APS secured
		String hex = dataInTelegram("0901" + "0207" + "AF" + "00" + "01", ZCL);
		// Decoding must pick GenericDataInMessage for the payload and ZclFrame for its APS data,
		// or the casts and the class check fail.
		SmartAMMTelegramProtocol telegram = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(hex, SmartAMMTelegramProtocol.class);
		GenericDataInMessage dataIn = (GenericDataInMessage) telegram.getSinglePayload();
		assertEquals(ZclFrame.class, dataIn.getSinglePayload().getClass());
		assertEquals(ZCL, dataIn.getSinglePayload().getToHexString());
		// The raw SOURCE_ADDRESS field holds exactly the toByteArray(false) bytes the helper
		// wrote, while getSourceEUIAddress turns them back into the address object.
		assertArrayEquals(METER.toByteArray(false), dataIn.getBytes(GenericDataInMessage.FieldId.SOURCE_ADDRESS));
		assertEquals(METER, dataIn.getSourceEUIAddress());
		assertEquals(1, dataIn.getSourceEndPoint());
		assertEquals((byte) 0xFF, dataIn.getDestinationEndPoint());
		assertEquals(0x0702, dataIn.getClusterId());
		assertEquals(ProfileIDs.SmartEnergy, dataIn.getProfileId());
		assertTrue(dataIn.getInterpretedFields(" ").contains("Source address: " + METER));
		// Re-encoding must reproduce the input hex exactly, so decoding may not normalise any
		// field.
		assertEquals(hex, telegram.getToHexString());
		// the 002 message reads the same header
		ASDUInFrame frame002 = ByteSerializer.unmarshall(Tools.hexStringToByteArray(dataIn.getToHexString()), 0,
				com.belrarix.zigbee.modem.msg.GenericDataInMessage.class).getFrame();
		assertEquals(METER, frame002.getHeader().getSourceEuiAddress());
		assertEquals(dataIn.getClusterId(), frame002.getHeader().getClusterId());

		// filters as the sequences set them
		ProtocolPartFilter filter = new ProtocolPartFilter();
		// The address is given as MSB-order text, the profile by its value and the cluster as two
		// bytes, where 0x0702 becomes 02 07 as in the telegram; runFilter passes only if all three
		// match.
		filter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS, METER.toString(), ProtocolPartTools.ValueType.MSB);
		filter.addFieldValueToFilter(GenericDataInMessage.FieldId.PROFILE_ID, ProfileIDs.SmartEnergy.value());
		filter.addFieldValueToFilter(GenericDataInMessage.FieldId.CLUSTER_ID, Tools.intToBytes(0x0702, 2, false));
		assertTrue(filter.runFilter(telegram));

		// the reply, built as SmartAMMTelegramTransmitter builds it
		GenericDataOutMessage dataOut = new GenericDataOutMessage();
		// Each field mirrors dataIn with the endpoints swapped, so the reply goes from endpoint
		// 0xFF to the meter's endpoint 1.
		dataOut.setIsGenericDataOutDirect(true);
		dataOut.setDestinationEUIAddress(dataIn.getSourceEUIAddress());
		dataOut.setProfileId(dataIn.getProfileId());
		dataOut.setDestinationEndPoint(dataIn.getSourceEndPoint());
		dataOut.setSourceEndPoint(dataIn.getDestinationEndPoint());
		TxOptions txOptions = new TxOptions();
		txOptions.setApsAck(true);
		// APS security is requested only for the Smart Energy profile, which is the case here.
		txOptions.setSecEnabled(dataOut.getProfileId() == ProfileIDs.SmartEnergy);
		dataOut.setTxOptions(txOptions);
		dataOut.setClusterId(dataIn.getClusterId());
		dataOut.setPayload(DefaultProtocolPart.raw(Tools.hexStringToByteArray(ZCL)));

		// The expected bytes come from the serializer classes built with the same values: EUI
		// addressing, profile 0x0109, endpoint 1, cluster 0x0702, endpoint 0xFF and the same
		// TxOptions.
		ASDUOutHeader header = new ASDUOutHeader(AddressMode.EUI, 0x0109, 0x01, 0x0702, 0xFF, 0, txOptions, null, METER);
		byte[] expected = ByteSerializer.marshall(new com.belrarix.zigbee.modem.msg.GenericDataOutMessage(
				new ASDUOutFrame(header, ByteBuffer.wrap(Tools.hexStringToByteArray(ZCL))), true));
		assertEquals(Tools.toHexString(expected), dataOut.getToHexString());
		// generateResponse takes the addressing from dataIn; the direct flag and the payload are
		// set as on dataOut, so both messages must encode identically.
		GenericDataOutMessage response = GenericDataOutMessage.generateResponse(dataIn, txOptions);
		response.setIsGenericDataOutDirect(true);
		response.setPayload(dataOut.getSinglePayload());
		assertEquals(dataOut.getToHexString(), response.getToHexString());

		// sent to the SAP the data came from, and read back, also from its text
		SmartAMMTelegramProtocol reply = new SmartAMMTelegramProtocol(true);
		// Swapping the SAPs sends the reply back to the modem SAP that the data came from.
		reply.setDestSAP(telegram.getSourceSAP());
		reply.setSourceSAP(telegram.getDestSAP());
		reply.setSmartAMMPayload(dataOut);
		// Decoding the reply's hex must give a GenericDataOutMessage again and the same bytes.
		SmartAMMTelegramProtocol decoded = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(reply.getToHexString(),
				SmartAMMTelegramProtocol.class);
		assertTrue(decoded.getSinglePayload() instanceof GenericDataOutMessage);
		assertEquals(reply.getToHexString(), decoded.getToHexString());
		// Exporting to text and importing back must also give identical bytes.
		assertEquals(reply.getToHexString(), ProtocolPartSerializer.importFromText(ProtocolPartSerializer.exportToText(reply),
				SmartAMMTelegramProtocol.class, null).getToHexString());
	}

	@Test
	public void badModemMessagesAreRefused() throws Exception {
		// a data length past the end of the telegram leaves the payload undecoded
		String tooLong = dataInTelegram("0901" + "0207" + "AF" + "00" + "01", ZCL).replace("05" + ZCL, "06" + ZCL);
		SmartAMMTelegramProtocol telegram = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(tooLong, SmartAMMTelegramProtocol.class);
		// The telegram as a whole still decodes, but its payload falls back to a plain
		// DefaultProtocolPart.
		assertEquals(DefaultProtocolPart.class, telegram.getSinglePayload().getClass());
		// Two bytes are too few for a GenericDataIn, so unmarshall returns null instead of
		// throwing.
		assertNull(ProtocolPartSerializer.unmarshall("81" + "00", GenericDataInMessage.class));
		try {
			// An unknown type byte makes the factory throw ProtocolPartException with
			// INVALID_INPUT; reaching the next line fails the test.
			ZigBeeModemMessageFactory.getZigbeeModemMessage("7F00");
			throw new AssertionError("unknown message type decoded");
		} catch (ProtocolPartException e) {
			assertEquals(ProtocolPartException.ErrorCode.INVALID_INPUT, e.getErrorCode());
		}
	}
}
