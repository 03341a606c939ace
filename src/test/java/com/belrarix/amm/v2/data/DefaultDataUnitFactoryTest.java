/*
 * Checks that DefaultDataUnitFactory encodes data units to bytes and decodes them back. One case
 * fills every field of a ServerSetupCommandData, encodes it and reads it back field by field. The
 * other checks the exact bytes written for a CustomDataUnit holding a text.
 */
package com.belrarix.amm.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.belrarix.amm.common.Timestamp;

public class DefaultDataUnitFactoryTest {

	@Test
	public void serverSetupDataGoesToBytesAndBack() {
		// Each field gets its own distinct value, so a field that is swapped with another or cut
		// short shows up when it is read back.
		ServerSetupCommandData data = new ServerSetupCommandData();
		data.setMeterNo(12345678L);
		data.setNewMeterValue(0x0ABCDE);
		data.setMeterValueTimestamp(new Timestamp(1700000000000L));
		data.setCompanyId(513);
		data.setOldMeterNo("OLD-42");
		data.setOldMeterValue("99.5");

		DefaultDataUnitFactory factory = new DefaultDataUnitFactory();
		byte[] bytes = factory.convertFromDataUnit(data);
		// The encoded array must be as long as the unit's own getLength, so the size computation
		// and the encoder agree.
		assertEquals(data.getLength(), bytes.length);

		// Decoding from offset 0 has to work out the unit class from the bytes alone, and it must
		// come back as a ServerSetupCommandData.
		AbstractDataUnit unit = factory.convertToDataUnit(bytes, 0);
		assertTrue(unit instanceof ServerSetupCommandData);
		ServerSetupCommandData back = (ServerSetupCommandData) unit;
		assertEquals(12345678L, back.getMeterNo());
		assertEquals(0x0ABCDE, back.getNewMeterValue());
		// The timestamps are compared with equals, so the millisecond value must survive the round
		// trip.
		assertEquals(data.getMeterValueTimestamp(), back.getMeterValueTimestamp());
		assertEquals(513, back.getCompanyId());
		assertEquals("OLD-42", back.getOldMeterNo());
		assertEquals("99.5", back.getOldMeterValue());
	}

	@Test
	public void customDataKeepsItsTypeAndBytes() {
		CustomDataUnit data = new CustomDataUnit();
		data.setDataType(DataType.ZIGBEE_MESSAGE);
		data.setValue("text");
		byte[] bytes = new DefaultDataUnitFactory().convertFromDataUnit(data);
		// type 0x0107, then the characters and their terminating zero
		assertEquals("0107746578740" + "0", com.belrarix.amm.common.Tools.toHexString(bytes));
	}
}
