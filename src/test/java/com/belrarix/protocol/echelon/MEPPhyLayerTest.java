/*
 * Builds an MEP partial table read, frames it in a physical layer signed with a key session from
 * EchelonKeys, and decodes it with that session's context. The digest must check out, go bad when
 * one byte changes, and a wrong length must be refused. A second test sends a table write as an
 * MEP_APP telegram without a session: the app layer hex ends in a checksum, signing fails, and a
 * bad frame gives null. The cleanup after each test removes any key session, so one test's keys
 * never serve another.
 */
package com.belrarix.protocol.echelon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.ProtocolPartContext;
import com.belrarix.protocol.ProtocolPartContext.ContextKey;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.ProtocolPartSessionRepos;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.echelon.resources.EchelonKeys;
import com.belrarix.protocol.echelon.resources.MEPRequestCode;
import com.belrarix.protocol.echelon.resources.MEPTableId;

public class MEPPhyLayerTest {
	private static final String SERIAL_NO = "0011223344556677";

	@After
	public void clearSessions() {
		ProtocolPartSessionRepos.enableRepos();
		ProtocolPartSessionRepos.getRepos().garbageCollect(0, 0L, false);
	}

	@Test
	public void tableReadGoesOverTheUartSignedAndIsCheckedOnTheWayBack() throws Exception {
		// setupSession stores the serial number and 16-byte key, and getKeySessionContext then
		// hands back the context the decoder needs to check the digest.
		new EchelonKeys(SERIAL_NO, Tools.hexStringToByteArray("000102030405060708090A0B0C0D0E0F")).setupSession();
		ProtocolPartContext context = EchelonKeys.getKeySessionContext();
		assertEquals(SERIAL_NO, context.getParam(ContextKey.SERIAL_NO));

		// as MEPTableRead builds the request and MEPEncoder frames it
		MEPRequestFrame request = new MEPRequestFrame();
		request.setRequestCode(MEPRequestCode.PartialTableRead);
		request.setTableId(MEPTableId.MT50);
		request.setOffset(16);
		request.setCount(8);
		MEPAppLayer app = new MEPAppLayer();
		app.setType(MEPAppLayerType.isRequest);
		app.setPayload(request);
		MEPPhyLayer phy = app.generateMEPPhyLayer();
		String hex = ProtocolPartSerializer.marshall(phy);
		// The length field does not count its own 2 bytes: 0x29 is 41, and the frame is 43 bytes
		// long.
		assertEquals(phy.getLength().intValue() + 2, hex.length() / 2);
		// length 41, no alert, pread-offset of table 2048 + 50 from offset 16 for 8 bytes, 32 bytes digest
		assertEquals("0029" + "00" + "3F" + "0832" + "000010" + "0008", hex.substring(0, 22));
		// 22 hex chars are the 11 bytes of length, alert, code, table, offset and count, and 64
		// hex chars are the 32-byte digest: 86 chars, or 43 bytes.
		assertEquals(22 + 64, hex.length());

		// as MEPDecoder reads it
		MEPPhyLayer received = (MEPPhyLayer) ProtocolPartSerializer.unmarshall(hex, MEPPhyLayer.class, context, true);
		assertFalse(received.isAlert());
		assertTrue(received.getTrailer().isDigestValid());
		MEPRequestFrame decoded = (MEPRequestFrame) received.getSinglePayload();
		assertEquals(MEPTableId.MT50, decoded.getTableId());
		assertEquals(16, decoded.getOffset());
		assertEquals(8, decoded.getCount());

		// one bit changed: the digest no longer fits
		String corrupted = hex.substring(0, 20) + "09" + hex.substring(22);
		assertFalse(((MEPPhyLayer) ProtocolPartSerializer.unmarshall(corrupted, MEPPhyLayer.class, context, true)).getTrailer().isDigestValid());
		// a frame whose length field is wrong is no MEP frame
		assertNull(ProtocolPartSerializer.unmarshall("0030" + hex.substring(4), MEPPhyLayer.class, context, true));
	}

	@Test
	public void tableWriteGoesToTheServerAsMepAppTelegram() throws Exception {
		MEPRequestFrame write = new MEPRequestFrame();
		write.setRequestCode(MEPRequestCode.PartialTableWrite);
		write.setOffset(67);
		write.setRequestPayload("1111", MEPTableId.ST52);
		MEPAppLayer app = new MEPAppLayer();
		app.setType(MEPAppLayerType.isRequest);
		app.setPayload(write);

		// The transport is addressed to a gateway id, and its telegram type comes from the
		// MEPAppLayer payload.
		GenericTelegramTransportVer01 sent = new GenericTelegramTransportVer01("0015BC001A000123", app);
		assertEquals(TelegramType.MEP_APP, sent.getTelegramType());
		GenericTelegramTransportVer01 received = (GenericTelegramTransportVer01) ProtocolPartSerializer.unmarshall(sent.getToHexString(),
				GenericTelegramTransportVer01.class);
		MEPAppLayer receivedApp = (MEPAppLayer) received.getSinglePayload();
		assertEquals(MEPAppLayerType.isRequest, receivedApp.getType());
		// request, pwrite-offset of table 52 at offset 67 of 2 bytes, data, checksum
		String hex = "01" + "4F" + "0034" + "000043" + "0002" + "1111" + "DE";
		assertEquals(hex, receivedApp.getToHexString());
		// The count is not set by hand; setRequestPayload derives it from the two data bytes
		// "1111".
		assertEquals(2, ((MEPRequestFrame) receivedApp.getSinglePayload()).getCount());

		// without a key session nothing can be signed; a wrong checksum is refused
		try {
			// No key session was set up in this test, so the physical layer cannot be signed.
			app.generateMEPPhyLayer();
			fail("signed without keys");
		} catch (ProtocolPartException e) {
			assertEquals(ProtocolPartException.ErrorCode.GENERIC_ERROR, e.getErrorCode());
		}
		assertNull(ProtocolPartSerializer.unmarshall(hex.substring(2, 20) + "DF", MEPRequestFrame.class));
	}
}
