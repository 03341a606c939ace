package com.belrarix.protocol.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Client;
import com.belrarix.amm.singlegateway.TcpGatewayMain;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.tcpconnection.TcpConnectionManager;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.amm.test.resources.EUI64GwSimAddress;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;
import com.belrarix.protocol.amm.resources.TransportStatus;
import com.belrarix.protocol.test.IProtocolPartResponseSimulator.SimulatorState;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutConfirm;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.ReadAttributeRecord;
import com.belrarix.protocol.zigbee.zcl.ReadAttributeResponseRecord;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.ZclRecordsWrapper;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;
import com.belrarix.protocol.zigbee.zdp.AbstractZDPMessage;
import com.belrarix.protocol.zigbee.zdp.ZDPIEEEAddrRequest;
import com.belrarix.protocol.zigbee.zdp.ZDPIEEEAddrResponse;
import com.belrarix.protocol.zigbee.zdp.ZDPStatusResponse;
import com.belrarix.protocol.zigbee.zdp.resources.ZDPRequestType;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.zcl.ZclDataType;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * Starts a single gateway server with a TCP gateway listener on loopback ports, and connects a
 * GatewaySimulator to it. The simulator's ZigBee modem simulator passes requests on to a ZDP
 * network address simulator and a ZCL attribute simulator. A test Client sends each request as a
 * SmartAMM telegram from IpServer to the ZigBeeModem SAP, wrapped in a transport for the gateway
 * id. Each request draws two received transports: the modem's data-out confirm, then a data-in
 * message with the device's answer. The test checks their fields, then sets all three simulators
 * to NoResponse and expects silence. The simulator and gateway are stopped whether or not the
 * checks pass.
 */
public class SimulatedGatewayResponsesTest {
	/**
	 * The device's IEEE address, low byte first. The simulated answer returns its first two bytes,
	 * 22 11, as the device's network address.
	 */
	private static final byte[] DEVICE = { 0x22, 0x11, 0x00, 0x0D, 0x00, (byte) 0xBC, 0x15, 0x00 };

	/**
	 * The gateway id must match the one the simulator was started with, or the server has no
	 * gateway to route the telegram to.
	 */
	private static GenericTelegramTransportVer01 toModem(GenericDataOutMessage out) throws Exception {
		SmartAMMTelegramProtocol telegram = new SmartAMMTelegramProtocol();
		telegram.setDestSAP(GatewaySapId.ZigBeeModem);
		telegram.setSourceSAP(GatewaySapId.IpServer);
		telegram.setSmartAMMPayload(out);
		return new GenericTelegramTransportVer01(SingleGatewayTestSupport.GATEWAY_ID, telegram);
	}

	/**
	 * Transaction sequence number 0x21 lets the test match the NWK_addr_rsp to this request. The
	 * modem's confirm echoes the destination bytes FD FF.
	 */
	private static GenericDataOutMessage nwkAddrRequest() throws Exception {
		ZDPIEEEAddrRequest request = new ZDPIEEEAddrRequest(ZDPMessageTypes.NWK_addr_req, true);
		request.setTransactionSequenceNo(0x21);
		request.setBytes(ZDPIEEEAddrRequest.FieldId.IEEE_ADDRESS, DEVICE);
		request.setRequestType(ZDPRequestType.SingleDeviceResponse);
		GenericDataOutMessage out = new GenericDataOutMessage();
		out.setDestinationNetworkAddress(new ZigBeeNetworkAddress(new byte[] { (byte) 0xFD, (byte) 0xFF }), AddressMode.Network);
		out.setZdpPayload(request);
		return out;
	}

	/**
	 * Asks for two known attributes and the id 0x4000, which has no ZclAttribute, so the response
	 * must hold three records, the last one UnsupportedAttribute. Transaction sequence number 0x22
	 * tells this answer apart from the first.
	 */
	private static GenericDataOutMessage readAttributesRequest() throws Exception {
		LinkedList<ReadAttributeRecord> records = new LinkedList<ReadAttributeRecord>();
		records.add(new ReadAttributeRecord(ZclAttribute.ZCLVersion));
		records.add(new ReadAttributeRecord(ZclAttribute.ManufacturerName));
		ReadAttributeRecord unknown = new ReadAttributeRecord();
		unknown.setLong(ReadAttributeRecord.FieldId.ATTRIBUTE_ID, 0x4000);
		records.add(unknown);
		ZclRecordsWrapper read = new ZclRecordsWrapper(ZclCommand.ReadAttributes, ZclClusterId.Basic, Direction.client2server, ManufacturerCode.None);
		read.setPayloadParts(records);
		ZclFrame frame = new ZclFrame(ZclClusterId.Basic);
		frame.setTransactionSeqNo(0x22);
		frame.setPayload(read);
		GenericDataOutMessage out = new GenericDataOutMessage();
		out.setDestinationEUIAddress(EUI64Address.unmarshall(DEVICE, false));
		out.setZclPayload(frame);
		return out;
	}

	/** @return the modem messages of the telegrams received within the time */
	private static List<IProtocolPart> received(Client client, int count, long millis) throws Exception {
		List<IProtocolPart> messages = new ArrayList<IProtocolPart>();
		long end = System.currentTimeMillis() + millis;
		GenericTelegramTransportVer01 transport;
		while (messages.size() < count
				&& (transport = client.nextTransport(TransportStatus.Received, Math.max(1, end - System.currentTimeMillis()))) != null) {
			messages.add(transport.getSmartAMMTelegram().getSinglePayload());
		}
		return messages;
	}

	/**
	 * Tries up to 20 times: send message 2 with no body, wait up to 2000 ms for a 0x82 reply, and
	 * read remote host entries from that reply starting at its second byte. It returns as soon as
	 * the first host is Connected. After 20 failed tries it returns without an error, and the
	 * later asserts fail instead.
	 */
	private static void awaitGateway(Client client) throws Exception {
		for (int i = 0; i < 20; i++) {
			client.send(2, new byte[0]);
			byte[] hostList = client.next(0x82, 2000);
			List<IProtocolPart> hosts = ProtocolPartTools.setMultipleProtocolPartFields(Tools.toHexString(hostList, 1), RemoteHostInfo.class);
			if (!hosts.isEmpty() && ((RemoteHostInfo) hosts.get(0)).getRemoteHostStatus() == RemoteHostStatus.Connected) {
				return;
			}
			Thread.sleep(100);
		}
	}

	@Test
	public void simulatedGatewayAnswersZdpAndZclRequests() throws Exception {
		// The Client connects to 65301 and the simulated gateway to 61301. Both must stay in step
		// with the ports below.
		SingleGatewayServer server = new SingleGatewayServer(65301, 0);
		TcpGatewayMain tcpGateway = new TcpGatewayMain(new TcpConnectionManager(61301, server), server);
		tcpGateway.start();
		GatewaySimulator simulator = new GatewaySimulator(EUI64GwSimAddress.unmarshall(SingleGatewayTestSupport.GATEWAY_ID, true),
				InetAddress.getLoopbackAddress(), 61301);
		ZigBeeModemResponseSimulator modem = new ZigBeeModemResponseSimulator(SimulatorState.SuccessResponse, null);
		ZdpNwkAddrResponseSimulator nwkAddr = new ZdpNwkAddrResponseSimulator(SimulatorState.SuccessResponse, null);
		ZclAttrResponseSimulator attributes = new ZclAttrResponseSimulator(SimulatorState.SuccessResponse, null);
		modem.addResponseSimulator(nwkAddr);
		modem.addResponseSimulator(attributes);
		simulator.addResponseSimulator(modem);
		try (Client client = new Client(65301)) {
			// start is retried up to 50 times, 100 ms apart, until the simulator is online.
			for (int attempt = 0; attempt < 50 && !simulator.online(); attempt++) {
				simulator.start();
				Thread.sleep(100);
			}
			assertTrue(simulator.online());
			client.send(1, Tools.stringToBytes("tester\0"));
			client.send(3, new byte[0]);
			// Requests sent before the gateway shows as Connected would have no gateway to reach.
			awaitGateway(client);

			// NWK_addr_req: the modem's confirm, then the device's NWK_addr_rsp
			client.send(toModem(nwkAddrRequest()));
			List<IProtocolPart> answers = received(client, 2, 5000);
			assertEquals(2, answers.size());
			// The confirm must come before the device's answer; the casts depend on that order.
			GenericDataOutConfirm confirm = (GenericDataOutConfirm) answers.get(0);
			assertEquals(ZigbeeStatus.Success.value(), confirm.getLong(GenericDataOutConfirm.FieldId.STATUS));
			assertEquals("FDFF", Tools.toHexString(confirm.getBytes(GenericDataOutConfirm.FieldId.DESTINATION_ADDRESS)));
			GenericDataInMessage in = (GenericDataInMessage) answers.get(1);
			assertEquals(ZDPMessageTypes.NWK_addr_rsp.intValue(), in.getClusterId());
			ZDPIEEEAddrResponse nwkRsp = (ZDPIEEEAddrResponse) in.getSinglePayload();
			assertEquals(0x21, nwkRsp.getLong(AbstractZDPMessage.FieldId.TRANSACTION_SEQUENCE_NO));
			assertEquals(ZigbeeStatus.Success.value(), nwkRsp.getLong(ZDPStatusResponse.FieldId.STATUS));
			assertArrayEquals(DEVICE, nwkRsp.getBytes(ZDPIEEEAddrResponse.FieldId.IEEE_ADDRESS_REMOTE_DEVICE));
			assertArrayEquals(new byte[] { 0x22, 0x11 }, nwkRsp.getBytes(ZDPIEEEAddrResponse.FieldId.NWK_ADDRESS_REMOTE_DEVICE));

			// Read Attributes: a record for each attribute id asked for
			client.send(toModem(readAttributesRequest()));
			answers = received(client, 2, 5000);
			assertEquals(2, answers.size());
			in = (GenericDataInMessage) answers.get(1);
			assertArrayEquals(DEVICE, in.getBytes(GenericDataInMessage.FieldId.SOURCE_ADDRESS));
			assertEquals(ZclClusterId.Basic.value(), in.getClusterId());
			ZclFrame frame = (ZclFrame) in.getSinglePayload();
			assertEquals(0x22, frame.getTransactionSeqNo());
			ZclRecordsWrapper response = (ZclRecordsWrapper) frame.getSinglePayload();
			assertEquals(ZclCommand.ReadAttributesResponse, response.getZclCommand());
			List<IProtocolPart> records = response.getPayloadParts();
			assertEquals(3, records.size());
			ReadAttributeResponseRecord version = (ReadAttributeResponseRecord) records.get(0);
			assertEquals(ZclStatus.Success.value(), version.getLong(ReadAttributeResponseRecord.FieldId.STATUS));
			assertEquals(ZclDataType.UInt8.value(), version.getLong(ReadAttributeResponseRecord.FieldId.DATA_TYPE));
			// ZCLVersion comes back as one zero byte of type UInt8.
			assertArrayEquals(new byte[1], version.getBytes(ReadAttributeResponseRecord.FieldId.VALUE));
			ReadAttributeResponseRecord name = (ReadAttributeResponseRecord) records.get(1);
			assertEquals(ZclDataType.AsciiString.value(), name.getLong(ReadAttributeResponseRecord.FieldId.DATA_TYPE));
			assertEquals("", name.getText(ReadAttributeResponseRecord.FieldId.VALUE));
			assertEquals(ZclStatus.UnsupportedAttribute.value(),
					((ReadAttributeResponseRecord) records.get(2)).getLong(ReadAttributeResponseRecord.FieldId.STATUS));

			// in NoResponse nothing comes back
			modem.setState(SimulatorState.NoResponse);
			nwkAddr.setState(SimulatorState.NoResponse);
			attributes.setState(SimulatorState.NoResponse);
			client.send(toModem(nwkAddrRequest()));
			client.send(toModem(readAttributesRequest()));
			assertNull(client.nextTransport(TransportStatus.Received, 1500));
		} finally {
			// Stopping in finally frees both ports even when an assert fails, so a later run can
			// bind them again.
			simulator.kill();
			tcpGateway.stop();
		}
	}
}
