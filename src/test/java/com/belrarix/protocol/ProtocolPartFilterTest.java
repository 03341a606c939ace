/*
 * Checks that ProtocolPartFilter matches IProtocolPart trees built from a
 * SmartAMMTelegramProtocol, and that ProtocolPartSerializer carries such a part to text and back.
 * A filter is given conditions either as interpreted text lines or as a class plus field values.
 * After a successful runFilter, the filter and its entries keep the matched parts, and the field
 * getters read from them. The serializer case exports a telegram to text, imports it again, and
 * feeds edited or broken text that must give null.
 */
package com.belrarix.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocolTest;

public class ProtocolPartFilterTest {

	/**
	 * Unmarshalls the shared test telegram and sets its destination SAP by name through the
	 * interpreted-text form. A ProtocolPartException is rethrown as an AssertionError, which fails
	 * the test.
	 */
	private static IProtocolPart telegram(String destinationSap) {
		IProtocolPart part = ProtocolPartSerializer.unmarshall(SmartAMMTelegramProtocolTest.telegramHex(), SmartAMMTelegramProtocol.class);
		try {
			assertTrue(part.setInterpretedField("Destination SAP: " + destinationSap, ""));
		} catch (ProtocolPartException e) {
			throw new AssertionError(e);
		}
		return part;
	}

	@Test
	public void interpretedTextMatchesTheTelegramItWasTakenFrom() throws Exception {
		IProtocolPart telegram = telegram("OTABootloader");
		ProtocolPartFilter filter = new ProtocolPartFilter("step filter");
		// the texts a user picks in the tree: a field of the telegram and one of its payload
		FilterEntry entry = filter.addInterpretedText("Destination SAP:  OTABootloader (0x58)", "");
		assertTrue(filter.addInterpretedText("Data: 010203", "") != null);
		assertNull(filter.addInterpretedText("Destination SAP:", ""));

		// A telegram whose destination SAP was changed to Configuration fails the filter. The
		// OTABootloader one passes, and both the filter and the entry then hold it as their match.
		assertFalse(filter.runFilter(telegram("Configuration")));
		assertTrue(filter.runFilter(telegram));
		assertSame(telegram, filter.getMatch());
		assertSame(telegram, entry.getMatchingProtocolPart());

		// After the match, fields are read from the matched parts by FieldId or by name. Length is
		// 3 for the three payload bytes, and Data comes from the payload part rather than the
		// telegram.
		assertEquals("C0", filter.getHexField(SmartAMMTelegramProtocol.FieldId.SOURCE_SAP, ProtocolPartTools.ValueType.MSB));
		assertEquals(3, filter.getLongField("Length", false));
		assertEquals("Message (0x00)", filter.getTextField("Type"));
		assertEquals("010203", filter.getHexField("Data", ProtocolPartTools.ValueType.MSB));
		// The second DefaultProtocolPart collected is the very payload object of the matched
		// telegram.
		assertSame(telegram.getSinglePayload(), filter.getProtocolParts(DefaultProtocolPart.class).get(1));
	}

	@Test
	public void classAndFieldConditions() throws Exception {
		ProtocolPartFilter filter = new ProtocolPartFilter();
		// All conditions must hold together. The GwApp telegram fails on the SAP value, and a raw
		// part holding the same data bytes fails on its class.
		filter.addProtocolPartClassToFilter(SmartAMMTelegramProtocol.class);
		filter.addFieldValueToFilter(SmartAMMTelegramProtocol.FieldId.DEST_SAP, 0x58);
		filter.addFieldValueToFilter(DefaultProtocolPart.FieldId.DATA, new byte[] { 1, 2, 3 });
		assertTrue(filter.runFilter(telegram("OTABootloader")));
		assertFalse(filter.runFilter(telegram("GwApp")));
		assertFalse(filter.runFilter(DefaultProtocolPart.raw(new byte[] { 1, 2, 3 })));
	}

	@Test
	public void textGoesToAPartAndBackAndBadInputGivesNoPart() throws Exception {
		IProtocolPart telegram = telegram("Calendar");
		// Exporting to text and importing with a context array of the current context and null
		// gives the same bytes, and the imported part exports to the same text.
		String text = ProtocolPartSerializer.exportToText(telegram);
		IProtocolPart imported = ProtocolPartSerializer.importFromText(text, SmartAMMTelegramProtocol.class, new Object[] {
				ProtocolPartContext.getNowContext(), null });
		assertEquals(telegram.getToHexString(), imported.getToHexString());
		assertEquals(text, ProtocolPartSerializer.exportToText(imported));

		// an edited payload value comes through, the length follows it
		IProtocolPart edited = ProtocolPartSerializer.importFromText(text.replace("Data: 010203", "Data: 0102030405"),
				SmartAMMTelegramProtocol.class, null);
		// The imported part recomputes Length from the edited payload: 5 for five bytes.
		assertEquals(5, ((SmartAMMTelegramProtocol) edited).getLong(SmartAMMTelegramProtocol.FieldId.LENGTH));

		// a value no constant names keeps its number
		IProtocolPart unlisted = ProtocolPartSerializer.importFromText(text.replace("Calendar (0x40)", "Unknown (0x7E)"), SmartAMMTelegramProtocol.class, null);
		assertTrue(unlisted.getToHexString().contains("7E"));
		// Import gives null for a SAP name that no constant names and that has no "(0x..)" number.
		// It also gives null for text that does not start as a telegram, and for text with an
		// unknown field line appended.
		assertNull(ProtocolPartSerializer.importFromText(text.replace("Calendar (0x40)", "NoSuchSap"), SmartAMMTelegramProtocol.class, null));
		assertNull(ProtocolPartSerializer.importFromText("Not a telegram\nVersion: 3", SmartAMMTelegramProtocol.class, null));
		assertNull(ProtocolPartSerializer.importFromText(text + "\nExtra: 1", SmartAMMTelegramProtocol.class, null));
	}
}
