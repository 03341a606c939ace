/*
 * Covers three kinds of frames that go out in GenericDataOut and come back in GenericDataIn:
 * tunneling commands on Smart Energy, an RSSI and route snapshot on the network diagnostics
 * cluster, and a test application frame on the debug cluster. Each outgoing frame is encoded into
 * a SmartAMM telegram and decoded again before the checks, so the assertions see the decoded form.
 * Incoming frames come from ZclTestSupport and are matched with ProtocolPartFilter by class, by
 * field value or by both. The tunnel test sets the TransferData default decode protocol, which is
 * static, and resets it in a finally block.
 */
package com.belrarix.protocol.zigbee.zcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.devutil.resources.BelrarixUtilityClusterId;
import com.belrarix.protocol.zigbee.devutil.testapp.DebugLogIndexReq;
import com.belrarix.protocol.zigbee.devutil.testapp.DebugLogIndexRsp;
import com.belrarix.protocol.zigbee.devutil.testapp.TestApplicationFrame;
import com.belrarix.protocol.zigbee.devutil.testapp.resources.TestApplicationCommand;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.resources.BelrarixEndpoint;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.RssiRouteSnapshotReq;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.RssiRouteSnapshotRsp;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.resources.NeighborRssiRecord;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.resources.RouteRecord;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;
import com.belrarix.protocol.zigbee.zcl.tunneling.CloseTunnel;
import com.belrarix.protocol.zigbee.zcl.tunneling.RequestTunnel;
import com.belrarix.protocol.zigbee.zcl.tunneling.RequestTunnelResponse;
import com.belrarix.protocol.zigbee.zcl.tunneling.TransferData;
import com.belrarix.protocol.zigbee.zcl.tunneling.TransferDataError;
import com.belrarix.protocol.zigbee.zcl.tunneling.TunnelClosureNotification;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TransferDataStatus;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TunnelStatus;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TunnelingProtocolId;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;

public class TunnelingAndSnapshotTest {

	/**
	 * SE and UTILITY are the profile values passed to the received helper; TUNNELING is the
	 * cluster id checked on sent tunnel frames.
	 */
	private static final int SE = ProfileIDs.SmartEnergy.value();
	private static final int TUNNELING = 0x0704;
	private static final int UTILITY = ProfileIDs.BelrarixUtility.value();

	/** A telegram to the device with the data, as TunnelingTransmitter sends it, read back from its bytes. */
	private static SmartAMMTelegramProtocol sent(AbstractZclData zclData, int transactionSeqNo) throws ProtocolPartException {
		// The default response is disabled here, which is why these frames start with 11 while the
		// snapshot request, which leaves it enabled, starts with 01.
		ZclFrame zclFrame = new ZclFrame();
		zclFrame.setPayload(zclData);
		zclFrame.setTransactionSeqNo(transactionSeqNo);
		zclFrame.setDisableDefaultResponse(true);
		GenericDataOutMessage dataOut = new GenericDataOutMessage();
		dataOut.setDestinationEUIAddress(ZclTestSupport.DEVICE);
		dataOut.setProfileId(ProfileIDs.SmartEnergy);
		dataOut.setTxOptions(new TxOptions());
		// The profile is set explicitly, but no cluster is given; the tunneling cluster id checked
		// on the result is derived from the frame.
		dataOut.setZclPayload(zclFrame);
		SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
		tg.setSmartAMMPayload(dataOut);
		// Callers get the telegram as decoded from its hex, not the objects built here.
		return (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(tg.getToHexString(), SmartAMMTelegramProtocol.class);
	}

	private static String zcl(SmartAMMTelegramProtocol telegram) throws ProtocolPartException {
		// Only the first ZclFrame found in the telegram is encoded.
		return ProtocolPartTools.getFirstProtocolPartMatchingClassType(telegram, ZclFrame.class).getToHexString();
	}

	@Test
	public void aTunnelIsOpenedUsedAndClosed() throws Exception {
		RequestTunnel request = new RequestTunnel();
		request.setProtocolId(TunnelingProtocolId.SmartAMM);
		request.setIsFlowControlSupported(false);
		request.setMaxIncomingTransferSize(80);
		SmartAMMTelegramProtocol open = sent(request, 10);
		assertEquals(TUNNELING, ((GenericDataOutMessage) open.getSinglePayload()).getClusterId());
		// Sequence 10 is 0A, and max incoming transfer size 80 is 5000 in little-endian order; the
		// 00 before it is flow control off.
		assertEquals("11" + "0A" + "00" + "C8" + "FFFF" + "00" + "5000", zcl(open));

		ProtocolPartFilter filter = new ProtocolPartFilter("Request Tunnel Response");
		filter.addFieldValueToFilter(GenericDataInMessage.FieldId.SOURCE_ADDRESS, ZclTestSupport.DEVICE.toString(), ProtocolPartTools.ValueType.MSB);
		filter.addProtocolPartClassToFilter(RequestTunnelResponse.class);
		// Status 00 and tunnel id 0700 are read as Success and 7.
		assertTrue(filter.runFilter(ZclTestSupport.received(SE, TUNNELING, "19" + "0A" + "00" + "0700" + "00" + "5000")));
		RequestTunnelResponse response = filter.getProtocolPart(RequestTunnelResponse.class);
		assertEquals(TunnelStatus.Success, response.getTunnelStatus());
		assertEquals(7, response.getTunnelId());

		// a SmartAMM telegram through the tunnel
		TransferData.setDefaultDecodeProtocol(TunnelingProtocolId.SmartAMM);
		try {
			SmartAMMTelegramProtocol tunneled = new SmartAMMTelegramProtocol(true);
			tunneled.setSmartAMMPayload(new GenericDataOutMessage());
			TransferData transferData = new TransferData(Direction.client2server);
			transferData.setTunnelId(7);
			transferData.setDecodeProtocolId(TunnelingProtocolId.SmartAMM);
			// A one-byte raw part is refused with false; the encoding checked below holds only the
			// SmartAMM telegram's bytes after the tunnel id.
			assertFalse(transferData.setTunneledData(DefaultProtocolPart.raw(new byte[] { 1 })));
			assertTrue(transferData.setTunneledData(tunneled));
			SmartAMMTelegramProtocol transfer = sent(transferData, 11);
			// Command 02, tunnel id 0700, then the tunneled telegram's own bytes.
			assertEquals("11" + "0B" + "02" + "0700" + tunneled.getToHexString(), zcl(transfer));
			// Decoding the tunneled bytes gives a SmartAMM telegram again, with its GenericDataOut
			// inside.
			TransferData back = ProtocolPartTools.getFirstProtocolPartMatchingClassType(transfer, TransferData.class);
			assertTrue(back.getSinglePayload() instanceof SmartAMMTelegramProtocol);
			assertTrue(back.getSinglePayload().getSinglePayload() instanceof GenericDataOutMessage);
		} finally {
			TransferData.setDefaultDecodeProtocol(null);
		}

		CloseTunnel close = new CloseTunnel();
		close.setTunnelId(7);
		// Close is command 01 with tunnel id 7.
		assertEquals("11" + "0C" + "01" + "0700", zcl(sent(close, 12)));
		try {
			// A negative tunnel id is refused with ProtocolPartException; reaching fail ends the
			// test.
			close.setTunnelId(-1);
			fail("no tunnel open");
		} catch (ProtocolPartException expected) {
		}

		// the listeners for the device closing the tunnel
		filter = new ProtocolPartFilter("Tunnel Closure Listener");
		filter.addProtocolPartClassToFilter(TunnelClosureNotification.class);
		// The filter value is tunnel 7 as the two bytes 07 00, so a notification for tunnel 0800,
		// which is 8, does not match.
		filter.addFieldValueToFilter(CloseTunnel.FieldId.TUNNEL_ID, Tools.intToBytes(7, 2, false));
		assertTrue(filter.runFilter(ZclTestSupport.received(SE, TUNNELING, "19" + "0D" + "06" + "0700")));
		assertFalse(filter.runFilter(ZclTestSupport.received(SE, TUNNELING, "19" + "0D" + "06" + "0800")));
		filter = new ProtocolPartFilter("No Open Tunnel Listener");
		filter.addProtocolPartClassToFilter(TransferDataError.class);
		filter.addFieldValueToFilter(TransferDataError.FieldId.TUNNEL_ID, Tools.intToBytes(7, 2, false));
		filter.addFieldValueToFilter(TransferDataError.FieldId.TRANSFER_DATA_STATUS, TransferDataStatus.NoSuchTunnel.value());
		// The last byte, 00, must match NoSuchTunnel for the error to pass the filter.
		assertTrue(filter.runFilter(ZclTestSupport.received(SE, TUNNELING, "19" + "0E" + "02" + "0700" + "00")));
	}

	@Test
	public void aSnapshotIsRequestedAndItsResponseRead() throws Exception {
		// as NwkSnapshotTool sends it to the coordinator
		RssiRouteSnapshotReq request = new RssiRouteSnapshotReq();
		// 30 and 5 appear in the frame as 1E00 and 0500.
		request.setLong(RssiRouteSnapshotReq.FieldId.MAX_RESPONSE_DELAY, 30);
		request.setLong(RssiRouteSnapshotReq.FieldId.INTER_PACKET_DELAY, 5);
		ZclFrame zclFrame = new ZclFrame();
		zclFrame.setTransactionSeqNo(3);
		zclFrame.setPayload(request);
		GenericDataOutMessage dataOut = new GenericDataOutMessage();
		// The frame goes from the generic endpoint to network address 0x0000 with network
		// addressing; setDevUtilPayload supplies the utility profile and cluster 0x0005 checked
		// below.
		dataOut.setBelrarixSourceEndPoint(BelrarixEndpoint.DP_Generic_EP);
		dataOut.setTxOptions(new TxOptions());
		dataOut.setDestinationNetworkAddress(new ZigBeeNetworkAddress(new byte[2]), AddressMode.Network);
		dataOut.setDevUtilPayload(zclFrame, BelrarixUtilityClusterId.NetworkDiagnosticsCluster);
		SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
		tg.setSmartAMMPayload(dataOut);
		SmartAMMTelegramProtocol sent = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(tg.getToHexString(), SmartAMMTelegramProtocol.class);
		assertEquals(ProfileIDs.BelrarixUtility, ((GenericDataOutMessage) sent.getSinglePayload()).getProfileId());
		assertEquals(0x0005, ((GenericDataOutMessage) sent.getSinglePayload()).getClusterId());
		// Frame control 01, sequence 3 and command 00 come first, then the two delays.
		assertEquals("01" + "03" + "00" + "1E00" + "0500", zcl(sent));
		ProtocolPartFilter reqFilter = new ProtocolPartFilter("Snapshot Req Filter");
		reqFilter.addProtocolPartClassToFilter(ZclFrame.class);
		reqFilter.addProtocolPartClassToFilter(RssiRouteSnapshotReq.class);
		// The filter passes only if both classes are found in the telegram.
		assertTrue(reqFilter.runFilter(sent));
		assertEquals(3, reqFilter.getProtocolPart(ZclFrame.class).getTransactionSeqNo());
		assertEquals(30, reqFilter.getProtocolPart(RssiRouteSnapshotReq.class).getMaxResponseDelay());

		// a device with three neighbours sends two of them and its route
		String records = "3412" + "AF" + "01" + "03" + "7856" + "64" + "02" + "05" + "0000" + "3412";
		// After frame control, sequence and command come the counts: 3 neighbours known, 2 sent, 1
		// route known, 1 sent. Each neighbour record is 5 bytes (address, LQI, receive cost,
		// transmit cost), and the route record is 4 bytes (device, then next hop).
		SmartAMMTelegramProtocol received = ZclTestSupport.received(UTILITY, 0x0005, "09" + "03" + "00" + "03" + "02" + "01" + "01" + records);
		ProtocolPartFilter rspFilter = new ProtocolPartFilter("Snapshot Rsp Filter");
		rspFilter.addProtocolPartClassToFilter(GenericDataInMessage.class);
		rspFilter.addProtocolPartClassToFilter(RssiRouteSnapshotRsp.class);
		assertTrue(rspFilter.runFilter(received));
		RssiRouteSnapshotRsp rsp = rspFilter.getProtocolPart(RssiRouteSnapshotRsp.class);
		// The sent counts decide how many records are read. In the final assertion the neighbour
		// count is raised to 3, which needs 15 record bytes where only 14 exist in all, so the
		// response is not read and the filter fails.
		assertEquals(3, rsp.getTotalNumNeighborRSSI());
		assertEquals(2, rsp.getNumNeighborRSSI());
		assertEquals(1, rsp.getTotalNumRoutes());
		assertEquals(1, rsp.getNumRoutes());
		List<IProtocolPart> neighbours = rspFilter.getProtocolParts(NeighborRssiRecord.class);
		assertEquals(2, neighbours.size());
		NeighborRssiRecord second = (NeighborRssiRecord) neighbours.get(1);
		assertEquals(0x5678, second.getNeighborDevice().getInt());
		assertEquals(0x64, second.getRSSI().getLQI());
		assertEquals(2, second.getRxLinkCost());
		assertEquals(5, second.getTxLinkCost());
		RouteRecord route = (RouteRecord) rspFilter.getProtocolParts(RouteRecord.class).get(0);
		assertEquals(0x0000, route.getDevice().getInt());
		assertEquals(0x1234, route.getNextHop().getInt());
		// Text export and import of the received telegram must give the same bytes.
		assertEquals(received.getToHexString(), ProtocolPartSerializer
				.importFromText(ProtocolPartSerializer.exportToText(received), SmartAMMTelegramProtocol.class, null).getToHexString());
		// a response announcing more neighbours than it holds is not read
		assertFalse(rspFilter.runFilter(ZclTestSupport.received(UTILITY, 0x0005, "09" + "03" + "00" + "03" + "03" + "01" + "01" + records)));
	}

	@Test
	public void testApplicationFramesGoInZclFramesOfTheDebugCluster() throws Exception {
		// as StepGenericBase sends a debug log request by GenericDataOut
		DebugLogIndexReq index = new DebugLogIndexReq();
		// Index 5 goes into a test application frame with the DebugLogIndex command.
		index.setIndex(5);
		TestApplicationFrame frame = new TestApplicationFrame(true);
		frame.setCommand(TestApplicationCommand.DebugLogIndex);
		frame.setPayload(index, true);
		GenericDataOutMessage dataOut = new GenericDataOutMessage();
		dataOut.setDestinationEUIAddress(ZclTestSupport.DEVICE);
		// setDevUtilPayload puts the frame on the debug cluster, with no profile or cluster set by
		// hand.
		dataOut.setDevUtilPayload(frame, BelrarixUtilityClusterId.DebugCluster);
		dataOut.setTxOptions(new TxOptions());
		SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
		tg.setSmartAMMPayload(dataOut);
		SmartAMMTelegramProtocol sent = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(tg.getToHexString(), SmartAMMTelegramProtocol.class);
		// The encoded frame ends in 030500, where index 5 is 0500 in little-endian order.
		assertEquals("11" + "00" + "00" + "030500", zcl(sent));
		assertEquals(5, ProtocolPartTools.getFirstProtocolPartMatchingClassType(sent, DebugLogIndexReq.class).getLong(DebugLogIndexReq.FieldId.INDEX));

		// the device's answer, as StepGetDebugLog filters it
		ProtocolPartFilter filter = new ProtocolPartFilter("Get Debug Log Filter");
		// The filter is set on the COMMAND field alone, with no value given.
		filter.addFieldToFilter(TestApplicationFrame.FieldId.COMMAND);
		// The answer carries index 0500, read back as 5 from the DebugLogIndexRsp.
		assertTrue(filter.runFilter(ZclTestSupport.received(UTILITY, 0x0002, "19" + "00" + "00" + "83" + "00" + "0500" + "78563412" + "0012" + "00")));
		assertEquals(5, filter.getProtocolPart(DebugLogIndexRsp.class).getIndex());
	}
}
