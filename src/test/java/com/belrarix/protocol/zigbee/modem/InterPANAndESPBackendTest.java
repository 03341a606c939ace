/*
 * Decodes modem messages through ZigBeeModemMessageFactory: an InterPAN data in, both plain and
 * secured, and ESP backend log and status messages. The plain InterPAN frame is checked field by
 * field, against the serializer's InterPANDataInMessage, and by re-encoding. The secured frame is
 * encrypted with one InterPANEncryptionSession and decoded with a mirrored session passed into the
 * SmartAMM telegram decoder; the factory on its own leaves the data encrypted. The ESP backend
 * test covers a log report, a status response and a truncated log.
 */
package com.belrarix.protocol.zigbee.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.espbackend.ESPBackendLogData;
import com.belrarix.protocol.zigbee.espbackend.ESPBackendMessage;
import com.belrarix.protocol.zigbee.modem.interpan.InterPANDataIn;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.modem.interpan.InterPANDataInMessage;
import com.belrarix.zigbee.modem.interpan.InterPANEncryptionResult;
import com.belrarix.zigbee.modem.interpan.InterPANEncryptionSession;

public class InterPANAndESPBackendTest {

	/**
	 * Meter and modem addresses; the two encryption sessions take them in opposite order.
	 */
	private static final EUI64Address METER = EUI64Address.unmarshall("0015BC0012345678", true);
	private static final EUI64Address MODEM = EUI64Address.unmarshall("0015BC00ABCDEF01", true);
	private static final byte[] KEY = Tools.hexStringToByteArray("000102030405060708090A0B0C0D0E0F");
	private static final String ZCL = "1901000102";

	/** An InterPAN data in from the meter to the modem: PAN ids, addresses, utility profile, cluster 4, LQI, then the frame. */
	private static String interPanDataIn(String enhancedFrame) {
		// The fields follow the javadoc order, and 0400 is read back as cluster 0x0004; the length
		// byte is half the hex length of the frame, so the plain frame of 3 + 5 bytes gets 0x08.
		return "45" + "3412" + Tools.toHexString(METER.toByteArray(false)) + "03" + "FFFF" + Tools.toHexString(MODEM.toByteArray(false))
				+ "C9C0" + "0400" + "C8" + Tools.toHexByte(enhancedFrame.length() / 2) + enhancedFrame;
	}

	@Test
	public void interPanDataInIsDecodedAndDecrypted() throws Exception {
		// This frame differs from the secured one below in its leading byte, 00 here instead of
		// 01, and in what follows the first three bytes.
		String plain = interPanDataIn("00" + "01" + "C0" + ZCL);
		InterPANDataIn dataIn = (InterPANDataIn) ZigBeeModemMessageFactory.getZigbeeModemMessage(plain);
		assertEquals(Tools.toHexString(METER.toByteArray(false)), Tools.toHexString(dataIn.getBytes(InterPANDataIn.FieldId.SOURCE_ADDRESS)));
		assertEquals(0x0004, dataIn.getLong(InterPANDataIn.FieldId.CLUSTER_ID));
		assertEquals(0xC0, dataIn.getLong(InterPANDataIn.FieldId.DESTINATION_END_POINT));
		assertEquals(ZCL, dataIn.getSinglePayload().getToHexString());
		// Re-encoding gives back the input hex exactly.
		assertEquals(plain, dataIn.getToHexString());
		// the 002 message reads the same
		InterPANDataInMessage message002 = ByteSerializer.unmarshall(Tools.hexStringToByteArray(plain), 0, InterPANDataInMessage.class);
		assertEquals(METER, message002.getInterPANResponseHeader().getSourceEuiAddress());
		assertEquals(ZCL, Tools.toHexString(message002.getInterPANEnhancedFrame().getUnencryptedPayload()));

		// encrypted by the meter, decrypted with the session the telegram is decoded with (as the
		// server API hands it to the transport)
		InterPANEncryptionSession meterSession = new InterPANEncryptionSession(KEY, METER.toByteArray(true), MODEM.toByteArray(true), 7);
		InterPANEncryptionResult encrypted = meterSession.encrypt(Tools.hexStringToByteArray(ZCL));
		// In place of the plain ZCL, the secured frame carries the session's auxiliary header
		// followed by the encrypted bytes.
		String secured = interPanDataIn("01" + "01" + "C0" + Tools.toHexString(encrypted.getAuxiliaryHeader()) + Tools.toHexString(encrypted.getData()));
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		telegram.sourceSAP(GatewaySapId.ZigBeeModem.valueInt());
		telegram.payload(Tools.hexStringToByteArray(secured));
		// The modem's session mirrors the meter's, with local and remote addresses swapped and no
		// counter given, so it can reverse the meter's encryption.
		InterPANEncryptionSession modemSession = new InterPANEncryptionSession(KEY, MODEM.toByteArray(true), METER.toByteArray(true));
		// The session reaches the decoder through the Object[] argument; only with it does the
		// trailing part come out as the plain ZCL.
		InterPANDataIn securedIn = (InterPANDataIn) new SmartAMMTelegramProtocol(telegram, new Object[] { modemSession }).getSinglePayload();
		assertEquals(7, securedIn.getLong(InterPANDataIn.FieldId.FRAME_COUNTER));
		assertEquals(ZCL, securedIn.getTrailingProtocolPart().getToHexString());
		// Encoding still writes the secured bytes, not the decrypted ones.
		assertEquals(secured, securedIn.getToHexString());
		// without the session the payload stays encrypted
		assertNull(((InterPANDataIn) ZigBeeModemMessageFactory.getZigbeeModemMessage(secured)).getTrailingProtocolPart());
	}

	@Test
	public void espBackendMessagesAreDecoded() throws Exception {
		// log report: meter, timestamp, endpoint 1, Metering, the ZCL frame logged
		String log = "50" + Tools.toHexString(METER.toByteArray(false)) + "78563412" + "01" + "0207" + ZCL;
		// The log is type 50, the meter address, timestamp 0x12345678 in little-endian order,
		// endpoint 1, cluster 0x0702, then the logged frame.
		IProtocolPart part = ZigBeeModemMessageFactory.getZigbeeModemMessage(log);
		assertTrue(part instanceof ESPBackendLogData);
		ESPBackendLogData logData = (ESPBackendLogData) part;
		assertEquals(0x0702, logData.getLong(ESPBackendLogData.FieldId.CLUSTER_ID));
		assertEquals(0x12345678, logData.getLong(ESPBackendLogData.FieldId.TIMESTAMP));
		assertEquals(ZCL, logData.getSinglePayload().getToHexString());
		assertTrue(logData.getInterpretedFields(" ").contains("Meter address: " + METER));

		// response to DisplayMessageReq (0x10): status NoMem
		ESPBackendMessage response = (ESPBackendMessage) ZigBeeModemMessageFactory.getZigbeeModemMessage("90" + "90" + "02");
		// Status byte 02 maps to ZigbeeStatus.NoMem through getEnum. The truncated log after this
		// keeps 20 hex characters, which is 10 bytes: the type, 8 address bytes and one timestamp
		// byte, so unmarshall returns null.
		assertEquals(ZigbeeStatus.NoMem, response.getEnum(ESPBackendMessage.FieldId.STATUS, ZigbeeStatus.class));
		// a log report too short for its header
		assertNull(ProtocolPartSerializer.unmarshall(log.substring(0, 20), ESPBackendLogData.class));
	}
}
