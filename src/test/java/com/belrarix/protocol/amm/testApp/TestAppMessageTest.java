/*
 * Walks every test app message type except Unknown, and each of its commands whose name does not
 * contain "Unknown". For each one it builds the default frame (command plus a success status) and
 * checks the three-byte encoding. It then sends the hex through a SmartAMM telegram to the TestApp
 * SAP and checks that the decoded message has the same type, frame class, hex and command text.
 * commands and defaultFrame must pair each message type with the same command enum, or the cast in
 * defaultFrame fails.
 */
package com.belrarix.protocol.amm.testApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.protocol.EnumValue;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.testApp.resources.DevCom08ProductionTestCommand;
import com.belrarix.protocol.amm.testApp.resources.DevCom08ProductionTestStatus;
import com.belrarix.protocol.amm.testApp.resources.EmbeddedLinuxTestCommand;
import com.belrarix.protocol.amm.testApp.resources.GenericTestStatus;
import com.belrarix.protocol.amm.testApp.resources.TestAppMessageType;
import com.belrarix.protocol.amm.testApp.resources.YogaHubTestCommand;
import com.belrarix.zigbee.ZigbeeStatus;

public class TestAppMessageTest {

	/** The default frame of a command, as TestAppSapTransmitPanel builds it. */
	private static IProtocolPart defaultFrame(TestAppMessageType type, EnumValue command) {
		// Every type not named here, Unknown included, falls to the embedded Linux frame. A
		// command of another enum type would throw ClassCastException here.
		switch (type) {
		case YogaHubTest:
			YogaHubTestFrame yoga = new YogaHubTestFrame();
			yoga.setCommand((YogaHubTestCommand) command);
			yoga.setStatus(ZigbeeStatus.Success);
			return yoga;
		case DevCom08ProductionTest:
			DevCom08ProductionTestFrame devCom = new DevCom08ProductionTestFrame();
			devCom.setCmd((DevCom08ProductionTestCommand) command);
			devCom.setStatus(DevCom08ProductionTestStatus.Success);
			return devCom;
		default:
			EmbeddedLinuxTestFrame linux = new EmbeddedLinuxTestFrame();
			linux.setCmd((EmbeddedLinuxTestCommand) command);
			linux.setStatus(GenericTestStatus.Success);
			return linux;
		}
	}

	private static EnumValue[] commands(TestAppMessageType type) {
		switch (type) {
		case YogaHubTest:
			return YogaHubTestCommand.values();
		case DevCom08ProductionTest:
			return DevCom08ProductionTestCommand.values();
		default:
			return EmbeddedLinuxTestCommand.values();
		}
	}

	@Test
	public void theDefaultFrameOfEachCommandRoundTrips() throws Exception {
		int frames = 0;
		for (TestAppMessageType type : TestAppMessageType.values()) {
			if (type == TestAppMessageType.Unknown) {
				continue;
			}
			for (EnumValue command : commands(type)) {
				if (command.toString().contains("Unknown")) {
					continue;
				}
				TestAppMessage message = new TestAppMessage();
				message.setPayload(message);
				message.setMessageType(type);
				message.setPayload(defaultFrame(type, command));
				String hex = message.getToHexString();
				// Type value, command value, then "00" for the success status: type 0x01 with
				// command 0x02 must give "010200".
				assertEquals(String.format("%02X%02X00", type.value(), command.value()), hex);

				// the panel reads the hex back and sends it to the TestApp SAP
				SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
				tg.setDestSAP(GatewaySapId.TestApp);
				// The hex is decoded back into a TestAppMessage before it is wrapped, so the
				// telegram carries what the panel would read from its text field.
				tg.setSmartAMMPayload(ProtocolPartSerializer.unmarshall(hex, TestAppMessage.class));
				TestAppMessage back = (TestAppMessage) ProtocolPartSerializer.unmarshall(tg.getToHexString(), SmartAMMTelegramProtocol.class)
						.getSinglePayload();
				assertEquals(type, back.getEnum(TestAppMessage.FieldId.MESSAGE_TYPE, TestAppMessageType.class));
				assertEquals(defaultFrame(type, command).getClass(), back.getSinglePayload().getClass());
				assertEquals(hex, back.getToHexString());
				// The text export must name the command and follow it with its hex value, as in
				// "Command: <name> (0x".
				assertTrue(ProtocolPartSerializer.exportToText(back).contains("Command: " + command + " (0x"));
				frames++;
			}
		}
		// Six commands across all types pass the filters above. Adding or removing a command
		// changes this count.
		assertEquals(6, frames);
	}

	@Test
	public void shortFramesStayRawAndBadHexIsRefused() throws Exception {
		// After the type byte 01 comes only one byte, too short for a frame, so the payload stays
		// that raw byte.
		IProtocolPart payload = ProtocolPartSerializer.unmarshall("0101", TestAppMessage.class).getSinglePayload();
		assertFalse(payload instanceof YogaHubTestFrame);
		assertEquals("01", payload.getToHexString());
		// Empty input and input with a non-hex character both give null rather than an empty
		// message.
		assertNull(ProtocolPartSerializer.unmarshall("", TestAppMessage.class));
		assertNull(ProtocolPartSerializer.unmarshall("01X1", TestAppMessage.class));
	}
}
