/*
 * Checks that an OTA upgrade request turns its two file ids, erase flag, device count and device
 * IEEE addresses into one hex string, and that the same hex comes back after decoding, after a
 * text export and import, and after travelling in a gateway application message inside a SmartAMM
 * telegram. A second test feeds in a count that does not match the addresses, a cut-short address
 * and a four-byte address, and each one must be refused.
 */
package com.belrarix.protocol.amm.gatewayApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.gatewayApp.resources.GatewayAppMessageType;
import com.belrarix.zigbee.EUI64Address;

public class InitiateOTAUpgradeRequestTest {

	/** An IEEE address as ZigBee sends it, standing in for the IEEEAddress part. */
	private static IProtocolPart ieeeAddress(String eui) {
		// The address is given most significant byte first, but the request carries it reversed:
		// "0015BC000D00FFFF" shows up as "FFFF000D00BC1500" in the expected hex.
		return DefaultProtocolPart.raw(EUI64Address.unmarshall(eui, true).toByteArray(false));
	}

	@Test
	public void aRequestWithTwoDevicesRoundTrips() throws Exception {
		// as InitiateOTAUpgradePanel builds it
		InitiateOTAUpgradeRequest req = new InitiateOTAUpgradeRequest();
		req.setPrimaryFileId(Integer.parseInt("1234", 16));
		req.setSecondaryFileId(Integer.parseInt("FFFF", 16));
		req.setEraseNVM(true);
		req.addDeviceToUpgrade(ieeeAddress("0015BC000D00FFFF"));
		req.addDeviceToUpgrade(ieeeAddress("0015BC000D000001"));
		// Expected layout: primary id 0x1234 low byte first as "3412", secondary id "FFFF", erase
		// flag "01", device count "02", then each address low byte first, in the order the
		// addresses were added.
		String hex = "3412" + "FFFF" + "01" + "02" + "FFFF000D00BC1500" + "0100000D00BC1500";
		assertEquals(hex, req.getToHexString());

		IProtocolPart back = ProtocolPartSerializer.unmarshall(hex, InitiateOTAUpgradeRequest.class);
		assertEquals(hex, back.getToHexString());
		// The two sub parts are the two device addresses; the ids, flag and count are fields of
		// the request itself.
		assertEquals(2, back.getSubProtocolParts().size());
		// The text export must hold every field, because the import rebuilds the request from that
		// text alone.
		IProtocolPart imported = ProtocolPartSerializer.importFromText(ProtocolPartSerializer.exportToText(back), InitiateOTAUpgradeRequest.class, null);
		assertEquals(hex, imported.getToHexString());

		// to the gateway application and back
		GatewayAppMessage message = new GatewayAppMessage();
		message.setEnum(GatewayAppMessage.FieldId.MESSAGE_TYPE, GatewayAppMessageType.InitiateOTAUpgrade);
		message.setPayload(req);
		SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
		tg.setDestSAP(GatewaySapId.GwApp);
		tg.setSmartAMMPayload(message);
		// The telegram's single payload is the GatewayAppMessage. Its MESSAGE_TYPE must lead the
		// decoder back to InitiateOTAUpgradeRequest for the inner payload.
		IProtocolPart received = ProtocolPartSerializer.unmarshall(tg.getToHexString(), SmartAMMTelegramProtocol.class).getSinglePayload();
		assertEquals(InitiateOTAUpgradeRequest.class, received.getSinglePayload().getClass());
		assertEquals(hex, received.getSinglePayload().getToHexString());
	}

	@Test
	public void wrongDeviceCountsAndAddressesAreRefused() throws Exception {
		String head = "3412" + "FFFF" + "01";
		// The count says three devices but only two addresses of 8 bytes follow, so unmarshall
		// gives null instead of a partial request.
		assertNull(ProtocolPartSerializer.unmarshall(head + "03" + "FFFF000D00BC1500" + "0100000D00BC1500", InitiateOTAUpgradeRequest.class));
		// The count of two is right, but the second address has only 4 of its 8 bytes.
		assertNull(ProtocolPartSerializer.unmarshall(head + "02" + "FFFF000D00BC1500" + "0100000D", InitiateOTAUpgradeRequest.class));
		try {
			// addDeviceToUpgrade takes only addresses of 8 bytes and throws
			// IllegalArgumentException for any other size.
			new InitiateOTAUpgradeRequest().addDeviceToUpgrade(DefaultProtocolPart.raw(new byte[4]));
			fail("an address of four bytes");
		} catch (IllegalArgumentException expected) {
		}
		// a time reply to the gateway application carries no gateway application message
		String reply = SmartAMMTelegramProtocol.getTimeResponseTelegram(1, GatewaySapId.IpServer, false).getToHexString();
		IProtocolPart payload = ProtocolPartSerializer.unmarshall(reply, SmartAMMTelegramProtocol.class).getSinglePayload();
		assertFalse(payload instanceof GatewayAppMessage);
	}
}
