/*
 * Checks that readTable splits a table read into partial-read requests whose offsets follow one
 * another and whose counts add up to the table length. With a memory map for the table, the pieces
 * end on field boundaries. A length of zero is refused with INVALID_INPUT.
 */
package com.belrarix.protocol.echelon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.belrarix.protocol.AbstractMemoryMap;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.echelon.resources.MEPRequestCode;
import com.belrarix.protocol.echelon.resources.MEPTableId;

public class EchelonRequestGeneratorTest {

	/** A table of two fields of 40 bytes each. */
	public static class ST21Registers extends AbstractMemoryMap {
		private static final long serialVersionUID = 1L;

		enum FieldId implements IFieldId {
			FIRST, SECOND
		}

		public ST21Registers() {
			super("Registers");
			field(FieldId.FIRST, "First", 40, Format.HEX);
			field(FieldId.SECOND, "Second", 40, Format.HEX);
		}
	}

	@Test
	public void readsOfATableFollowEachOtherAndCoverIt() throws Exception {
		// 150 bytes with no layout take three requests, which shows that no single request here
		// reads the whole table.
		List<MEPRequestFrame> requests = EchelonRequestGenerator.readTable(MEPTableId.MT50, 150, new AbstractMemoryMap[0]);
		int offset = 0;
		for (MEPRequestFrame request : requests) {
			assertEquals(MEPTableId.MT50, request.getTableId());
			assertEquals(offset, request.getOffset());
			assertEquals("Request code: " + MEPRequestCode.PartialTableRead + " (0x3F)",
					request.getInterpretedField(MEPRequestFrame.FieldId.REQUEST_CODE, " "));
			// Each request must start where the previous one ended, so gaps or overlaps fail the
			// offset check.
			offset += request.getCount();
		}
		assertEquals(150, offset);
		assertEquals(3, requests.size());

		// with the table's layout a read does not split a field
		AbstractMemoryMap registers = new ST21Registers();
		// readTable finds this layout only because MEPTableId maps the class to ST21.
		assertEquals(MEPTableId.ST21, MEPTableId.valueOf(registers.getClass()));
		requests = EchelonRequestGenerator.readTable(MEPTableId.ST21, 80, new AbstractMemoryMap[] { registers });
		assertEquals(2, requests.size());
		assertEquals(40, requests.get(0).getCount());
		assertEquals(40, requests.get(1).getOffset());
		assertEquals(40, requests.get(1).getCount());

		try {
			EchelonRequestGenerator.readTable(MEPTableId.MT50, 0, new AbstractMemoryMap[0]);
			fail("read of an empty table");
		} catch (ProtocolPartException e) {
			assertEquals(ProtocolPartException.ErrorCode.INVALID_INPUT, e.getErrorCode());
		}
	}
}
