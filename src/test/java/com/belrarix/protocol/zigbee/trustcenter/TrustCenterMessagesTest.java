/*
 * Checks trust center messages in the way the reading and rejoin-monitoring code uses them. A
 * GetEntry request must encode exactly like the serializer's class and survive a telegram round
 * trip. A GetEntry response from the modem must yield its table entries through a
 * ProtocolPartFilter and match the serializer's map, and its entry count is rewritten from the
 * entries present. An UpdateDevice message is decoded into its parent address and rejoin status.
 */
package com.belrarix.protocol.zigbee.trustcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.trustcenter.resources.TrustCenterTableEntry;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.trustcenter.TrustCenterDeviceStatus;

public class TrustCenterMessagesTest {

	private static final EUI64Address FIRST = EUI64Address.unmarshall("0015BC0012345678", true);
	private static final EUI64Address SECOND = EUI64Address.unmarshall("0015BC00ABCDEF01", true);

	/** A telegram from the modem SAP carrying the modem message. */
	private static SmartAMMTelegramProtocol fromModem(String message) {
		// The hex becomes the payload of a message from the modem SAP, and the telegram object is
		// decoded directly, without a hex round trip.
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		telegram.sourceSAP(GatewaySapId.ZigBeeModem.valueInt());
		telegram.destinationSAP(GatewaySapId.IpSysAdmin.valueInt());
		telegram.payload(Tools.hexStringToByteArray(message));
		return new SmartAMMTelegramProtocol(telegram);
	}

	/**
	 * Addresses go on the wire as toByteArray(false).
	 */
	private static String wire(EUI64Address address) {
		return Tools.toHexString(address.toByteArray(false));
	}

	@Test
	public void getEntryRequestAndResponseAsReadTrustCenterSequenceReadsThem() throws Exception {
		TrustCenterGetEntryRequest request = new TrustCenterGetEntryRequest();
		request.setNumberOfEntries(4);
		request.setEntryNumber(8);
		com.belrarix.zigbee.trustcenter.msg.TrustCenterGetEntryRequest request002 = new com.belrarix.zigbee.trustcenter.msg.TrustCenterGetEntryRequest();
		request002.setNumberOfEntries(4);
		request002.setEntryNumber(8);
		// Both request classes must produce the same bytes for 4 entries starting at entry 8.
		assertEquals(Tools.toHexString(ByteSerializer.marshall(request002)), request.getToHexString());
		SmartAMMTelegramProtocol sent = new SmartAMMTelegramProtocol(true);
		sent.setSmartAMMPayload(request);
		// The request must survive encoding into a telegram and decoding back to the same class
		// and bytes.
		IProtocolPart decoded = ProtocolPartSerializer.unmarshall(sent.getToHexString(), SmartAMMTelegramProtocol.class).getSinglePayload();
		assertTrue(decoded instanceof TrustCenterGetEntryRequest);
		assertEquals(request.getToHexString(), decoded.getToHexString());

		// 2 entries from entry 8 of 10
		String response = "83" + "02" + "0800" + "0A00" + wire(FIRST) + "3412" + wire(SECOND) + "7856";
		// Each entry is 8 address bytes followed by a little-endian network address, here 0x1234
		// and 0x5678.
		SmartAMMTelegramProtocol received = fromModem(response);
		ProtocolPartFilter filter = new ProtocolPartFilter("TC Get Entry Rsp Filter");
		// Running the filter collects the decoded parts, and every TrustCenterTableEntry among
		// them goes into the map keyed by MAC address.
		filter.addProtocolPartClassToFilter(TrustCenterGetEntryResponse.class);
		assertTrue(filter.runFilter(received));
		Map<EUI64Address, ZigBeeNetworkAddress> tcMap = new HashMap<EUI64Address, ZigBeeNetworkAddress>();
		List<IProtocolPart> entries = filter.getProtocolParts(TrustCenterTableEntry.class);
		for (IProtocolPart entry : entries) {
			tcMap.put(((TrustCenterTableEntry) entry).getMacAddress(), ((TrustCenterTableEntry) entry).getNwkAddress());
		}
		// The map must equal the one the serializer's response class builds from the same bytes.
		assertEquals(com.belrarix.zigbee.trustcenter.msg.TrustCenterGetEntryResponse.unmarshall(Tools.hexStringToByteArray(response), 0)
				.getEntries(), tcMap);
		assertEquals(0x1234, tcMap.get(FIRST).getInt());
		assertEquals(response, received.getSinglePayload().getToHexString());

		// the entries are counted when the response is written
		TrustCenterGetEntryResponse built = (TrustCenterGetEntryResponse) received.getSinglePayload();
		// Keeping only the first entry makes encoding write the count as 01 instead of 02, while
		// entry number 8 and total 10 stay unchanged.
		built.setPayloadParts(entries.subList(0, 1));
		assertEquals("83" + "01" + "0800" + "0A00" + wire(FIRST) + "3412", built.getToHexString());
		// three entries announced, two sent
		assertNull(ProtocolPartSerializer.unmarshall(response.replaceFirst("^8302", "8303"), TrustCenterGetEntryResponse.class));
	}

	@Test
	public void updateDeviceAsRejoinMonitorReadsIt() throws Exception {
		// parent, device, network address 0x1234, unsecured rejoin
		IProtocolPart update = fromModem("42" + wire(FIRST) + wire(SECOND) + "3412" + "03").getSinglePayload();
		TrustCenterUpdateDeviceMessage message = (TrustCenterUpdateDeviceMessage) update;
		assertEquals(FIRST, message.getParentAddress());
		// Status byte 03 maps to StandardDeviceUnsecuredRejoin, and the text form shows both the
		// name and the hex value.
		assertEquals(TrustCenterDeviceStatus.StandardDeviceUnsecuredRejoin, message.getStatus());
		assertTrue(message.getInterpretedFields(" ").contains("Status: StandardDeviceUnsecuredRejoin (0x03)"));
	}
}
