/*
 * Checks SmartAMMTelegramProtocol, the editable protocol-part view of a SmartAMMTelegram, against
 * the SmartAMMTelegram class itself. telegramHex builds the shared version 3 test telegram that
 * other tests also unmarshall. The cases parse it, edit fields through their interpreted text and
 * compare the marshalled bytes with what SmartAMMTelegram produces. They also change the version
 * to 4, split two telegrams apart and refuse bad input.
 */
package com.belrarix.protocol.amm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartSerializer;

public class SmartAMMTelegramProtocolTest {

	/** Number 5, version 3, Message, ack request, to SAP 0x58 from SAP 0xC0, payload 01 02 03. */
	public static String telegramHex() {
		SmartAMMTelegram t = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		t.setTelegramNumber(5);
		t.ackRequired(true);
		t.destinationSAP(0x58);
		t.sourceSAP(0xC0);
		t.payload(Tools.hexStringToByteArray("010203"));
		return Tools.toHexString(t.getBytes());
	}

	@Test
	public void showsEditsAndMarshallsATelegramAsTheTelegramClassDoes() throws Exception {
		String hex = telegramHex();
		// Unmarshalling and writing back must give the input hex unchanged.
		SmartAMMTelegramProtocol part = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(hex, SmartAMMTelegramProtocol.class);
		assertEquals(hex, part.getToHexString());
		// There is one interpreted line for each raw hex field, each indented with the given
		// prefix.
		List<String> fields = part.getInterpretedFields("  ");
		assertEquals(part.getRawHexFields().size(), fields.size());
		assertTrue(fields.contains("Destination SAP: OTABootloader (0x58)"));
		assertTrue(fields.contains("Ack request: Yes"));
		// Only prints the lines for a reader; nothing is asserted on the output.
		System.out.println(fields);

		// A known SAP name is accepted. An unknown name or an unknown field returns false rather
		// than throwing.
		assertTrue(part.setInterpretedField("Destination SAP: Configuration", ""));
		assertFalse(part.setInterpretedField("Destination SAP: nonsense", ""));
		assertFalse(part.setInterpretedField("No such field: 1", ""));
		// The expected bytes come from SmartAMMTelegram with the same destination change, so every
		// value the part derives from its header must agree with the telegram class.
		SmartAMMTelegram expected = new SmartAMMTelegram();
		SmartAMMTelegram.populateTelegramFromBytes(expected, Tools.hexStringToByteArray(hex));
		expected.destinationSAP(GatewaySapId.Configuration.valueInt());
		assertEquals(Tools.toHexString(expected.getBytes()), ProtocolPartSerializer.marshall(part));

		// The decoded SmartAMMTelegram must agree with the part on every header field and on the
		// payload, and the header check must pass.
		SmartAMMTelegram decoded = part.getSmartAMMTelegram();
		assertEquals(part.getTelegramNo(), decoded.getTelegramNumber());
		assertEquals(part.getType(), decoded.type());
		assertEquals(part.getDestSAP().valueInt(), decoded.destinationSAP());
		assertEquals(part.getSourceSAPbyte(), decoded.sourceSAP());
		assertEquals(part.isAckRequired(), decoded.ackRequired());
		assertEquals(part.getSinglePayload().getToHexString(), Tools.toHexString(decoded.payload()));
		assertTrue(part.isHeaderFCSCorrect());

		// what is changed in the telegram handed out shows in the part
		part.getSmartAMMTelegram().payload(Tools.hexStringToByteArray("0405"));
		assertEquals("0405", part.getSinglePayload().getToHexString());
		// Length follows the two-byte payload set through the telegram handed out.
		assertEquals(2, part.getLong(SmartAMMTelegramProtocol.FieldId.LENGTH));
	}

	@Test
	public void versionFourAndBadInput() throws Exception {
		SmartAMMTelegramProtocol part = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(telegramHex(), SmartAMMTelegramProtocol.class);
		// Switching to version 4 succeeds, and the part's hex equals the version 4 bytes that
		// SmartAMMTelegram writes for the same telegram.
		assertTrue(part.setVersion(4));
		SmartAMMTelegram v4 = part.getSmartAMMTelegram();
		assertEquals(4, v4.getVersion());
		assertEquals(Tools.toHexString(v4.getBytes()), part.getToHexString());
		// two telegrams in a row
		assertEquals(2, SmartAMMTelegramProtocol.getMultipleTelegrams(telegramHex() + part.getToHexString()).size());

		// Non-hex characters, a trailing extra byte, and a hex string cut to its first five bytes
		// each give null.
		assertNull(ProtocolPartSerializer.unmarshall("05XY", SmartAMMTelegramProtocol.class));
		assertNull(ProtocolPartSerializer.unmarshall(telegramHex() + "00", SmartAMMTelegramProtocol.class));
		assertNull(ProtocolPartSerializer.unmarshall(telegramHex().substring(0, 10), SmartAMMTelegramProtocol.class));
		// The first five bytes followed by other bytes still build a part, but its header check
		// fails.
		IProtocolPart wrongFcs = ProtocolPartSerializer.unmarshall(telegramHex().substring(0, 10) + "00010203", SmartAMMTelegramProtocol.class);
		assertFalse(((SmartAMMTelegramProtocol) wrongFcs).isHeaderFCSCorrect());
	}
}
