package com.belrarix.protocol.kmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;

public class KMPPhyLayerTest {

	/**
	 * A GetRegister request of registers 0x001B and 0x000D to the meter, CRC EF5C; 1B and 0D are
	 * stuffed as 1B E4 and 1B F2.
	 */
	private static final String FRAME = "80" + "3F1002001BE4001BF2" + "EF5C" + "0D";

	@Test
	public void stuffedFrameGoesToPartAndBackUnchanged() throws Exception {
		byte[] bytes = Tools.hexStringToByteArray(FRAME);
		// as ExtKMPDecoder hands the frame to the monitor
		KMPPhyLayer phy = ByteSerializer.unmarshall(bytes, 0, KMPPhyLayer.class, true, true);
		KMPAplFrame request = (KMPAplFrame) phy.getSinglePayload();
		assertEquals("KMP Request", request.getProtocolName());
		assertEquals("3F1002001B000D", request.getToHexString());
		assertEquals("EF5C", phy.getRawHexField(KMPPhyLayer.FieldId.CRC));
		assertEquals(FRAME, Tools.toHexString(ByteSerializer.marshall(phy)));

		// a wrong CRC, or a special byte sent as it is, is refused
		bytes[bytes.length - 2] ^= 0x01;
		assertNull(ByteSerializer.unmarshall(bytes, 0, KMPPhyLayer.class, true, true));
		assertNull(ByteSerializer.unmarshall(Tools.hexStringToByteArray("803F1002001B000DEF5C0D"), 0, KMPPhyLayer.class, true, true));
	}
}
