package com.belrarix.protocol.mbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.mbus.resources.ControlField;
import com.belrarix.protocol.mbus.resources.MbusPhyField;

/**
 * Checks the start, end and single-byte classification of M-Bus physical fields used to find where
 * a frame ends. It decodes a long RSP_UD frame into physical, link and application layers,
 * re-encodes it unchanged, and decodes the single E5 acknowledge and a short REQ_UD2. A frame with
 * a bad checksum gives null from the serializer, while GenericTelegramTransportVer01 still takes
 * it and keeps its bytes.
 */
public class MbusPhyLayerTest {

	/** RSP_UD from address 5, CI 0x72: id 12345678, manufacturer 0x198F, version 1, gas, access 0x2A. */
	private static final String LONG_FRAME = "680F0F68" + "0805" + "72" + "78563412" + "8F19" + "01" + "03" + "2A" + "00" + "0000" + "69" + "16";

	@Test
	public void framesDecodeIntoPhyLinkAndAppLayer() throws Exception {
		// as MbusDecoder finds the end of a long frame
		byte[] bytes = Tools.hexStringToByteArray(LONG_FRAME);
		MbusPhyField start = MbusPhyField.valueOf(bytes[0]);
		assertTrue(start.isStartByte());
		// The L field 0x0F counts the 15 bytes from the control field to the end of the data.
		// Header and trailer add 6 more, giving the 21 bytes of the frame.
		assertEquals(bytes.length, start.getHeaderLength() + start.getTrailerLength() + Tools.uByteToInt(bytes[1]));
		assertTrue(MbusPhyField.valueOf(bytes[bytes.length - 1]).isEndByte());
		assertTrue(MbusPhyField.valueOf((byte) 0xE5).isSingleByte());
		assertEquals(MbusPhyField.Unknown, MbusPhyField.valueOf((byte) 0x12));

		MbusPhyLayer phy = (MbusPhyLayer) ProtocolPartSerializer.unmarshall(LONG_FRAME, MbusPhyLayer.class);
		assertEquals(MbusPhyField.STX_LONG, phy.getStart1Field());
		MbusLinkLayer link = (MbusLinkLayer) phy.getSinglePayload();
		assertEquals(ControlField.RSP_UD, link.getControlField());
		MBusAppLayer app = (MBusAppLayer) link.getSinglePayload();
		assertEquals("72", app.getRawHexField(MBusAppLayer.FieldId.CI));
		// The checksum 0x69 is the low byte of the sum of those 15 bytes, 0x269, so re-encoding
		// must reproduce it exactly.
		assertEquals(LONG_FRAME, phy.getToHexString());

		// the single character acknowledge, and a short REQ_UD2 with the FCB bit set
		MbusPhyLayer ack = (MbusPhyLayer) ProtocolPartSerializer.unmarshall("E5", MbusPhyLayer.class);
		assertEquals(MbusPhyField.STATUS_OK, ack.getStart1Field());
		// A single-character frame has no link layer.
		assertNull(ack.getSinglePayload());
		// Start 10, control 7B, address 05, checksum 80 (0x7B + 0x05), stop 16.
		MbusPhyLayer request = (MbusPhyLayer) ProtocolPartSerializer.unmarshall("107B058016", MbusPhyLayer.class);
		assertEquals(ControlField.REQ_UD2, ((MbusLinkLayer) request.getSinglePayload()).getControlField());

		// a wrong checksum is refused; the telegram list then keeps the bytes
		String corrupted = LONG_FRAME.replace("6916", "6A16");
		assertNull(ProtocolPartSerializer.unmarshall(corrupted, MbusPhyLayer.class));
		GenericTelegramTransportVer01 transport = new GenericTelegramTransportVer01();
		assertTrue(transport.setTelegram(LONG_FRAME, TelegramType.MBus));
		assertTrue(transport.getSinglePayload() instanceof MbusPhyLayer);
		// setTelegram still returns true for a frame that does not decode, and the payload keeps
		// the raw hex.
		assertTrue(transport.setTelegram(corrupted, TelegramType.MBus));
		assertEquals(corrupted, transport.getSinglePayload().getToHexString());
	}
}
