/*
 * Checks test application frames for the debug log as they travel in gateway application messages.
 * fromGwApp builds a telegram from raw bytes as if the gateway application sent it. receive pulls
 * the DebugLogIndexRsp out with a COMMAND-field filter, the way StepGetDebugLog does. The tests
 * cover the encoding of an index request, responses with and without an entry, the status filter
 * used for test mode, and the refusal of a payload that does not fit the command or of a missing
 * command.
 */
package com.belrarix.protocol.zigbee.devutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.gatewayApp.GatewayAppMessage;
import com.belrarix.protocol.zigbee.devutil.debugLog.DebugLogEntry;
import com.belrarix.protocol.zigbee.devutil.debugLog.resources.DebugLogEntrySubErrorCode;
import com.belrarix.protocol.zigbee.devutil.testapp.DebugLogIndexReq;
import com.belrarix.protocol.zigbee.devutil.testapp.DebugLogIndexRsp;
import com.belrarix.protocol.zigbee.devutil.testapp.SetTestModeReq;
import com.belrarix.protocol.zigbee.devutil.testapp.TestApplicationFrame;
import com.belrarix.protocol.zigbee.devutil.testapp.TestApplicationResponse;
import com.belrarix.protocol.zigbee.devutil.testapp.resources.FlashStatus;
import com.belrarix.protocol.zigbee.devutil.testapp.resources.TestApplicationCommand;

public class DebugLogTest {

	/** A telegram from the gateway application carrying a test application frame. */
	private static SmartAMMTelegramProtocol fromGwApp(String gatewayAppMessage) {
		// The telegram is built with the byte-level SmartAMMTelegram rather than protocol parts,
		// so only the parsing path of the parts is exercised.
		SmartAMMTelegram t = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		t.sourceSAP(GatewaySapId.GwApp.valueInt());
		t.destinationSAP(GatewaySapId.IpServer.valueInt());
		t.payload(Tools.hexStringToByteArray(gatewayAppMessage));
		return (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(Tools.toHexString(t.getBytes()), SmartAMMTelegramProtocol.class);
	}

	/** The response StepGetDebugLog takes from a received telegram. */
	private static DebugLogIndexRsp receive(SmartAMMTelegramProtocol tg) throws ProtocolPartException {
		ProtocolPartFilter filter = new ProtocolPartFilter("Get Debug Log Filter");
		filter.addFieldToFilter(TestApplicationFrame.FieldId.COMMAND);
		// The filter matches only when a test application frame is present. The assert makes a
		// telegram without one fail here instead of handing back null.
		assertTrue(filter.runFilter(tg));
		return filter.getProtocolPart(DebugLogIndexRsp.class);
	}

	@Test
	public void anIndexRequestAndResponsesWithEntriesAreDecoded() throws Exception {
		// the request, as StepGetDebugLog sends it through the gateway application
		DebugLogIndexReq req = new DebugLogIndexReq();
		req.setIndex(5);
		TestApplicationFrame frame = new TestApplicationFrame(true);
		frame.setCommand(TestApplicationCommand.DebugLogIndex);
		frame.setPayload(req, true);
		GatewayAppMessage message = new GatewayAppMessage();
		message.setTestAppPayload(frame);
		SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
		tg.setSmartAMMPayload(message);
		tg.setDestSAP(GatewaySapId.GwApp);
		SmartAMMTelegramProtocol sent = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(tg.getToHexString(), SmartAMMTelegramProtocol.class);
		// 02 leads every test application payload in these telegrams, 03 is the DebugLogIndex
		// command, and 0500 is the index 5, low byte first. The responses below use 83 and 81, the
		// request commands with 0x80 added.
		assertEquals("02030500", sent.getSinglePayload().getToHexString());
		DebugLogIndexReq reqBack = ProtocolPartTools.getFirstProtocolPartMatchingClassType(sent, DebugLogIndexReq.class);
		assertEquals(5, reqBack.getLong(DebugLogIndexReq.FieldId.INDEX));
		// A request telegram must not be mistaken for a response.
		assertNull(ProtocolPartTools.getFirstProtocolPartMatchingClassType(sent, DebugLogIndexRsp.class));

		// response: status ok, index 5, logged at 0x12345678, error 0x0012, no sub code, data AABB
		DebugLogIndexRsp rsp = receive(fromGwApp("02" + "83" + "00" + "0500" + "78563412" + "0012" + "00" + "AABB"));
		assertEquals(FlashStatus.FlashContactOk, rsp.getStatus());
		assertEquals(5, rsp.getIndex());
		DebugLogEntry entry = rsp.getPayload();
		// Error code bytes 00 12 give 18, so this field is read high byte first, while the index
		// 0500 and the time 78563412 are read low byte first.
		assertEquals("18", entry.getErrorCode().toString());
		assertEquals("0012", entry.getRawHexField(DebugLogEntry.FieldId.ERROR_CODE));
		// Sub code 00 has no name and reads as Unknown.
		assertEquals(DebugLogEntrySubErrorCode.Unknown, entry.getSubErrorCode());
		assertEquals(0x12345678L, entry.getLong(DebugLogEntry.FieldId.ERROR_LOG_TIME));
		// Bytes left after the sub code become the entry's raw payload.
		assertEquals("AABB", entry.getSinglePayload().getToHexString());
		// The text export shows the error code as its raw hex, not as 18.
		assertTrue(ProtocolPartSerializer.exportToText(entry).contains("Error code: 0012"));

		// the next entry: error 0x0101, sub code 0x07 that has no name, no data
		entry = receive(fromGwApp("02" + "83" + "00" + "0600" + "00000000" + "0101" + "07")).getPayload();
		assertEquals(0x0101, entry.getErrorCode().intValue());
		assertEquals(DebugLogEntrySubErrorCode.Unknown, entry.getSubErrorCode());
		// A sub code without a name still keeps its byte value in the text export.
		assertTrue(ProtocolPartSerializer.exportToText(entry).contains("Sub error code: Unknown (0x07)"));
		assertNull(entry.getSinglePayload());

		// not in test mode: no entry
		rsp = receive(fromGwApp("02" + "82" + "01" + "FFFF"));
		assertEquals(FlashStatus.NotAllowed, rsp.getStatus());
		assertNull(rsp.getPayload());
	}

	@Test
	public void aTestModeResponseMatchesStepSetTestModesFilter() throws Exception {
		ProtocolPartFilter filter = new ProtocolPartFilter("Set Test Mode Filter");
		// Both field values must match: the SetTestMode command and a status of 0.
		filter.addFieldValueToFilter(TestApplicationFrame.FieldId.COMMAND, TestApplicationCommand.SetTestMode.value());
		filter.addFieldValueToFilter(TestApplicationResponse.FieldId.STATUS, 0);
		assertTrue(filter.runFilter(fromGwApp("02" + "81" + "00")));
		// Status 01 fails the status condition even though the command matches.
		assertFalse(filter.runFilter(fromGwApp("02" + "81" + "01")));
		// the request itself carries no status
		assertFalse(filter.runFilter(fromGwApp("02" + "01" + "01")));
	}

	@Test
	public void aPayloadThatIsNotTheCommandsIsRefused() throws Exception {
		TestApplicationFrame frame = new TestApplicationFrame(true);
		frame.setCommand(TestApplicationCommand.DebugLogIndex);
		try {
			// setPayload checks the payload against the command already set and throws
			// ProtocolPartException on a mismatch.
			frame.setPayload(new SetTestModeReq(), true);
			fail("a test mode request as the payload of a debug log read");
		} catch (ProtocolPartException expected) {
		}
		try {
			// A null command throws rather than leaving the frame without a command.
			frame.setCommand(null);
			fail("no command");
		} catch (ProtocolPartException expected) {
		}
		// a response cut short stays raw bytes
		IProtocolPart payload = ProtocolPartSerializer.unmarshall("8300", TestApplicationFrame.class).getSinglePayload();
		assertFalse(payload instanceof DebugLogIndexRsp);
	}
}
