/*
 * Checks ZDP messages against the byte layouts of the ZigBee specification. Responses arriving as
 * GenericDataIn telegrams from the device's ZDO are decoded and matched with field filters.
 * Requests built in code or by the message factory must serialize to exact hex and survive both a
 * read-back and a text export and import. zdpIn builds each incoming telegram, so the tests only
 * supply the ZDP frame.
 */
package com.belrarix.protocol.zigbee.zdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.resources.Endpoint;
import com.belrarix.protocol.zigbee.zdp.resources.ClusterListEntry;
import com.belrarix.protocol.zigbee.zdp.resources.ZDPRequestType;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

public class ZDPMessagesTest {

	/**
	 * The device's 64-bit address, whose bytes appear in the telegrams and in the expected fields.
	 */
	private static final EUI64Address DEVICE = EUI64Address.unmarshall("0015BC0012345678", true);

	/** A telegram from the modem: a GenericDataIn from the device's ZDO with the ZDP frame on the cluster. */
	private static SmartAMMTelegramProtocol zdpIn(ZDPMessageTypes cluster, String frame) {
		// This is laid out like ZclTestSupport.received, with source endpoint 00 and profile 0000
		// in the places of endpoint 01 and the ZCL profile. The cluster comes from the message
		// type, and the length byte is the frame's hex length over two.
		String dataIn = "40" + "02" + "0000" + "00" + "03" + Tools.toHexString(DEVICE.toByteArray(false)) + "00" + "0000"
				+ Tools.toHexString(cluster.intValue(), 2, false) + "FF" + "00" + "00" + Tools.toHexByte(frame.length() / 2) + frame;
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		telegram.sourceSAP(GatewaySapId.ZigBeeModem.valueInt());
		telegram.destinationSAP(GatewaySapId.IpSysAdmin.valueInt());
		telegram.payload(Tools.hexStringToByteArray(dataIn));
		// The telegram object is wrapped directly instead of being parsed from its hex.
		return new SmartAMMTelegramProtocol(telegram);
	}

	@Test
	public void responsesInTheLayoutsOfTheSpecification() throws Exception {
		// IEEE_addr_rsp: TSN, status, IEEE address, network address
		SmartAMMTelegramProtocol ieeeRsp = zdpIn(ZDPMessageTypes.IEEE_addr_rsp, "2A" + "00" + Tools.toHexString(DEVICE.toByteArray(false)) + "0000");
		ProtocolPartFilter filter = new ProtocolPartFilter("IEEE Addr Req Response Filter");
		filter.addFieldValueToFilter(GenericDataInMessage.FieldId.CLUSTER_ID, Tools.intToBytes(ZDPMessageTypes.IEEE_addr_rsp.intValue(), 2, false));
		filter.addFieldValueToFilter(ZDPStatusResponse.FieldId.STATUS, ZigbeeStatus.Success.value());
		assertTrue(filter.runFilter(ieeeRsp));
		// After TSN 2A and status 00 come the address bytes, which decode back to DEVICE.
		assertEquals(DEVICE, filter.getProtocolPart(ZDPIEEEAddrResponse.class).getIEEEAddressRemoteDevice());

		// NWK_addr_rsp, extended: two associated devices from index 0
		SmartAMMTelegramProtocol nwkRsp = zdpIn(ZDPMessageTypes.NWK_addr_rsp,
				"2B" + "00" + Tools.toHexString(DEVICE.toByteArray(false)) + "3412" + "02" + "00" + "01AB" + "02AB");
		filter = new ProtocolPartFilter("ZDP Network Address Response Filter");
		// A NWK_addr_rsp decodes into the same response class, so the IEEE address field serves
		// for both responses.
		filter.addFieldValueToFilter(ZDPIEEEAddrResponse.FieldId.IEEE_ADDRESS_REMOTE_DEVICE, DEVICE.toByteArray(false));
		assertTrue(filter.runFilter(nwkRsp));
		// 3412 arrives low byte first, so reading it MSB first gives 1234.
		assertEquals("1234", filter.getHexField(ZDPIEEEAddrResponse.FieldId.NWK_ADDRESS_REMOTE_DEVICE, ProtocolPartTools.ValueType.MSB));
		// After the network address come count 02, start index 00 and the two short addresses 01AB
		// and 02AB.
		assertEquals(2, filter.getLongField("Number of associated devices", false));

		// Active_EP_rsp: TSN, status, NWK address of interest, count, endpoints
		SmartAMMTelegramProtocol activeEp = zdpIn(ZDPMessageTypes.Active_EP_rsp, "2C" + "00" + "3412" + "02" + "01" + "0A");
		filter = new ProtocolPartFilter("ZDP Active Endpoints Response Filter");
		// The bytes 3412 in the frame decode to 0x1234.
		filter.addFieldValueToFilter(ZDPNwkAddrOfInterestResponse.FieldId.NWK_ADDR_OF_INTEREST, 0x1234);
		filter.addProtocolPartClassToFilter(ZDPActiveEndpointResponse.class);
		assertTrue(filter.runFilter(activeEp));
		// Count 02 is followed by endpoints 01 and 0A, and each endpoint becomes its own sub-part.
		List<IProtocolPart> endpoints = filter.getProtocolPart(ZDPActiveEndpointResponse.class).getSubProtocolParts();
		assertEquals(2, endpoints.size());
		assertEquals(0x0A, ((Endpoint) endpoints.get(1)).getEndpoint());
		// The endpoint prints as two hex digits.
		assertEquals("Endpoint: 0A", endpoints.get(1).getInterpretedField(Endpoint.FieldId.ENDPOINT, " "));

		// Simple_Desc_rsp: TSN, status, NWK address, length, endpoint 1, Smart Energy, device 0x0501,
		// version 0, input clusters Basic and Metering, output cluster Time
		String descriptor = "01" + "0901" + "0105" + "00" + "02" + "0000" + "0207" + "01" + "0A00";
		// The length byte is the descriptor's 28 hex characters over two, which is 14 or 0E.
		SmartAMMTelegramProtocol simpleDesc = zdpIn(ZDPMessageTypes.Simple_Desc_rsp,
				"2D" + "00" + "3412" + Tools.toHexByte(descriptor.length() / 2) + descriptor);
		ZDPSimpleDescriptorResponse rsp = ProtocolPartTools.getFirstProtocolPartMatchingClassType(simpleDesc, ZDPSimpleDescriptorResponse.class);
		// 0901 read low byte first is 0x0109, the Smart Energy profile id.
		assertEquals(ProfileIDs.SmartEnergy, rsp.getAppProfileID());
		assertEquals(1, rsp.getLong(ZDPSimpleDescriptorResponse.FieldId.ENDPOINT));
		assertEquals(0x0501, rsp.getLong(ZDPSimpleDescriptorResponse.FieldId.APP_DEVICE_ID));
		List<ClusterListEntry> clusters = rsp.getInputClusterList();
		assertEquals(2, clusters.size());
		// 0207 is the second input cluster, Metering 0x0702, printed as four hex digits.
		assertEquals("Cluster id: 0702", clusters.get(1).getInterpretedField(ClusterListEntry.FieldId.CLUSTER_ID, " "));
		// Marshalling the parsed tree gives back the received hex.
		assertEquals(simpleDesc.getToHexString(), ProtocolPartSerializer.marshall(simpleDesc));

		// a descriptor that ends in its cluster list is no simple descriptor response
		assertNull(ProtocolPartSerializer.unmarshall("2D0034120C" + descriptor.substring(0, 20), ZDPSimpleDescriptorResponse.class,
				ZDPMessageTypes.Simple_Desc_rsp, false));
	}

	@Test
	public void requestsAreBuiltAndMarshalled() throws Exception {
		// as ReadTrustCenterSequence asks the trust center for its IEEE address
		ZigBeeNetworkAddress tc = ZigBeeNetworkAddress.unmarshall("0000");
		ZDPIEEEAddrRequest ieeeReq = new ZDPIEEEAddrRequest(ZDPMessageTypes.IEEE_addr_req, true);
		ieeeReq.setTransactionSequenceNo(42);
		ieeeReq.setNwkOfInterest(tc);
		ieeeReq.setRequestType(ZDPRequestType.SingleDeviceResponse);
		ieeeReq.setStartIndex(0);
		GenericDataOutMessage dataOut = new GenericDataOutMessage();
		dataOut.setDestinationNetworkAddress(tc, AddressMode.Network);
		dataOut.setTxOptions(new TxOptions());
		dataOut.setZdpPayload(ieeeReq);
		// GenericDataOut to 0x0000, ZDO profile and endpoints, cluster IEEE_addr_req, then TSN,
		// NWK address of interest, request type and start index
		assertEquals("00" + "02" + "0000" + "0000" + "00" + "0100" + "00" + "00" + "05" + "2A" + "0000" + "00" + "00", dataOut.getToHexString());
		SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
		tg.setSmartAMMPayload(dataOut);
		// The parsed telegram's payload is the GenericDataOut, and that message's payload is the
		// ZDP message.
		IProtocolPart zdp = ProtocolPartSerializer.unmarshall(tg.getToHexString(), SmartAMMTelegramProtocol.class).getSinglePayload()
				.getSinglePayload();
		assertTrue(zdp instanceof ZDPIEEEAddrRequest);
		// The request survives the round trip byte for byte.
		assertEquals(ieeeReq.getToHexString(), zdp.getToHexString());
		// as a sequence step stores it
		assertEquals(tg.getToHexString(), ProtocolPartSerializer.importFromText(ProtocolPartSerializer.exportToText(tg),
				SmartAMMTelegramProtocol.class, null).getToHexString());

		// as ExploreDeviceSequence asks for a network address and the active endpoints
		EUI64Address device = EUI64Address.unmarshall("0015BC0012345678", true);
		// The leading 00 fills the TSN slot. The IEEE address follows, then 00 00 for request type
		// and start index.
		AbstractZDPMessage nwkReq = ZDPMessageFactory.getZDPMessage("00" + device.toString(false) + "0000", ZDPMessageTypes.NWK_addr_req, true);
		// 43 overwrites that first byte, which becomes 2B.
		nwkReq.setTransactionSequenceNo(43);
		// A NWK_addr_req is built with the same request class as an IEEE_addr_req.
		assertTrue(nwkReq instanceof ZDPIEEEAddrRequest);
		assertEquals("2B" + device.toString(false) + "0000", nwkReq.getToHexString());
		AbstractZDPMessage activeEpReq = ZDPMessageFactory.getZDPMessage("00" + "3412", ZDPMessageTypes.Active_EP_req, true);
		activeEpReq.setTransactionSequenceNo(44);
		// The earlier message is reused. Its new destination and payload replace the old ones, and
		// the cluster id follows the new ZDP type.
		dataOut.setDestinationEUIAddress(device);
		dataOut.setZdpPayload(activeEpReq);
		assertEquals(ZDPMessageTypes.Active_EP_req.intValue(), dataOut.getClusterId());
		// The payload is TSN 2C (44) followed by the network address of interest, 3412.
		assertEquals("2C3412", dataOut.getSinglePayload().getToHexString());
		// A single TSN byte is too short for a NWK_addr_req, so the factory returns null.
		assertNull(ZDPMessageFactory.getZDPMessage("00", ZDPMessageTypes.NWK_addr_req, true));
	}
}
