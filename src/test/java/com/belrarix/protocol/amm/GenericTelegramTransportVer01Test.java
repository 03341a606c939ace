/*
 * Checks GenericTelegramTransportVer01, the transport that wraps a SmartAMMTelegram together with
 * host, status, transaction, address and timestamp fields, and RemoteHostInfo as parsed from a
 * server's host list. The first case fills a transport, writes it into a frame after a leading
 * byte, reads it back from that offset and compares every field. It also checks that the old
 * transport version and a shifted hex string both refuse the frame. The second case parses two
 * hosts from hex and writes them back.
 */
package com.belrarix.protocol.amm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.amm.resources.TransportStatus;

public class GenericTelegramTransportVer01Test {

	@Test
	public void transportGoesToBytesAndBackUnchanged() throws Exception {
		SmartAMMTelegramProtocol telegram = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(
				SmartAMMTelegramProtocolTest.telegramHex(), SmartAMMTelegramProtocol.class);
		// The transport wraps the shared test telegram for a remote host id; the initiator
		// identity is generated from 65000.
		GenericTelegramTransportVer01 sent = new GenericTelegramTransportVer01("0015BC001A000123", telegram);
		sent.setStatus(TransportStatus.Transmission);
		sent.setTransactionId(42);
		sent.generateTransportInitiatorIdentity(65000);
		sent.setConnectionAddressFormat(ConnectionAddressFormat.TCP_IP);
		sent.setConnectionAddress("127.0.0.1:61001");
		sent.setTimestamp(1700000000123L);

		// as the server's connection sends it: the command byte, then the transport
		byte[] frame = new byte[1 + sent.byteCount()];
		assertTrue(sent.insertAsBytes(frame, 1));
		GenericTelegramTransportVer01 received = new GenericTelegramTransportVer01(IProtocolPart.PayloadInterpretation.NextLevel);
		assertTrue(received.setFromBytes(frame, 1));

		// Both parts must produce the same hex, and each field must read back as it was set; the
		// transaction id comes back as the text "42".
		assertEquals(sent.getToHexString(), received.getToHexString());
		assertEquals("0015BC001A000123", received.getRemoteHostId());
		assertEquals(TransportStatus.Transmission, received.getStatus());
		assertEquals(TelegramType.SmartAMM_v3_v4, received.getTelegramType());
		assertEquals("42", received.getTransactionId());
		assertEquals(sent.getTransportUID(), received.getTransportUID());
		assertEquals(1700000000123L, received.getTimestampLong());
		assertEquals(telegram.getToHexString(), received.getSmartAMMTelegram().getToHexString());
		// The raw telegram bytes inside the transport equal the shared test telegram unchanged.
		assertEquals(SmartAMMTelegramProtocolTest.telegramHex(), Tools.toHexString(received.getTelegramBytes()));

		// a transport of the old version is no transport of this one
		assertFalse(new GenericTelegramTransportVer00().setFromBytes(frame, 1));
		// Dropping the first byte (two hex characters) shifts every field, and unmarshall then
		// returns null instead of a part.
		assertNull(ProtocolPartSerializer.unmarshall(received.getToHexString().substring(2), GenericTelegramTransportVer01.class));
	}

	@Test
	public void remoteHostListAsTheServerWritesIt() throws Exception {
		// per host: state, id, 0, address format, address, 0
		String hex = "00" + Tools.toHexString(Tools.stringToBytes("0015BC001A000123")) + "00" + "01"
				+ Tools.toHexString(Tools.stringToBytes("host:65000")) + "00"
				+ "01" + Tools.toHexString(Tools.stringToBytes("0015BC001A000456")) + "00" + "01"
				+ Tools.toHexString(Tools.stringToBytes("host:65000")) + "00";
		// Splits the hex into consecutive RemoteHostInfo parts, two here. A state byte of 00 reads
		// as Connected, 01 as Disconnected, and the format byte 01 reads as TCP_IP.
		List<IProtocolPart> hosts = ProtocolPartTools.setMultipleProtocolPartFields(hex, RemoteHostInfo.class);
		assertEquals(2, hosts.size());
		RemoteHostInfo first = (RemoteHostInfo) hosts.get(0);
		RemoteHostInfo second = (RemoteHostInfo) hosts.get(1);
		assertEquals("0015BC001A000123", first.getRemoteHostId());
		assertEquals(RemoteHostStatus.Connected, first.getRemoteHostStatus());
		assertEquals(ConnectionAddressFormat.TCP_IP, first.getConnectionAddressFormat());
		assertEquals("host:65000", first.getConnectionAddress());
		assertEquals("0015BC001A000456", second.getRemoteHostId());
		assertEquals(RemoteHostStatus.Disconnected, second.getRemoteHostStatus());
		// Writing both hosts back and joining their hex gives the input exactly, terminating zeros
		// included.
		assertEquals(hex, first.getToHexString() + second.getToHexString());
	}
}
