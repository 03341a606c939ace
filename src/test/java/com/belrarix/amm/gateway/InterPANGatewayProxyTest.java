/*
 * Checks an InterPANGatewayProxy over GatewayHostStub from end to end. A backend-access request
 * leaves as an encrypted InterPAN data-out message addressed to the remote EUI and PAN id, and a
 * remote-side InterPANEncryptionSession decrypts it. The same ZCL frame, encrypted by that session
 * and sent back, reaches the modem's handler decrypted. Decrypting the first frame a second time
 * gives null.
 */
package com.belrarix.amm.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.modem.IInterPANMessageHandler;
import com.belrarix.zigbee.modem.interpan.InterPANDataInMessage;
import com.belrarix.zigbee.modem.interpan.InterPANDataOutMessage;
import com.belrarix.zigbee.modem.interpan.InterPANEncryptionSession;
import com.belrarix.zigbee.modem.interpan.InterPANEnhancedFrame;
import com.belrarix.zigbee.modem.interpan.InterPANResponseHeader;
import com.belrarix.zigbee.zcl.ZclFrame;

public class InterPANGatewayProxyTest {

	private static final EUI64Address GATEWAY = GatewayHostStub.GATEWAY;
	private static final EUI64Address REMOTE = EUI64Address.unmarshall("0015BC000D0000AA", true);
	/**
	 * Sixteen ASCII bytes used as the shared key by both ends.
	 */
	private static final byte[] KEY = "0123456789ABCDEF".getBytes();

	@Test
	public void anInterPANFrameGoesOutEncryptedAndTheAnswerComesBackDecrypted() throws Exception {
		GatewayHostStub host = new GatewayHostStub();
		InterPANGatewayProxy interPAN = new InterPANGatewayProxy(new GatewayProxy(host, GATEWAY), REMOTE, 0x1A2B);
		interPAN.setEncryptionKey(KEY);
		final BlockingQueue<ZclFrame> received = new LinkedBlockingQueue<ZclFrame>();
		interPAN.openInterPANModem().setInterPANMessageHandler(new IInterPANMessageHandler() {
			@Override
			public void receive(InterPANDataInMessage msg) {
				received.add(msg.getInterPANEnhancedFrame().getZclFrame());
			}
		});

		assertTrue(interPAN.requestBackendAccess(new byte[] { 1, 2, 3, 4 }));
		SmartAMMTransport transport = host.next();
		assertEquals(GATEWAY.toString(false), transport.getRemoteHostId());
		InterPANDataOutMessage out = ByteSerializer.unmarshall(transport.getTelegram().payload(), 0, InterPANDataOutMessage.class);
		assertEquals(REMOTE, out.getInterPANRequestHeader().getDestinationEuiAddress());
		assertEquals(0x1A2B, out.getInterPANRequestHeader().getDestinationPANId());
		InterPANEnhancedFrame frame = out.getInterPANEnhancedFrame();
		assertTrue(frame.isSecurityEnabled());

		// the remote device holds the other end of the session
		InterPANEncryptionSession device = new InterPANEncryptionSession(KEY, REMOTE.toByteArray(false), GATEWAY.toByteArray(false));
		frame.setCryptoSession(device);
		ZclFrame request = frame.getZclFrame();
		assertEquals(2, request.getHeader().getCommandByte());
		// The decrypted request carries the four given bytes after two leading bytes.
		assertArrayEquals(new byte[] { 0, 4, 1, 2, 3, 4 }, request.getData());

		// and answers with the same frame
		InterPANEnhancedFrame answer = new InterPANEnhancedFrame();
		answer.setCryptoSession(device);
		answer.setPayload(ByteSerializer.marshall(request));
		InterPANResponseHeader header = new InterPANResponseHeader();
		header.setSourceEuiAddress(REMOTE);
		header.setDestinationAddrMode(AddressMode.EUI);
		header.setDestinationEuiAddress(GATEWAY);
		// The header's payload length is taken from the encrypted frame's byte count.
		header.setPayloadLength(answer.byteCount());
		InterPANDataInMessage in = new InterPANDataInMessage();
		in.setInterPANResponseHeader(header);
		in.setInterPANEnhancedFrame(answer);
		// The proxy decrypts this with its own session and passes the ZCL frame to the handler.
		host.send(in);
		// The serialized forms are compared because the frames are separate objects.
		assertArrayEquals(ByteSerializer.marshall(request), ByteSerializer.marshall(received.poll(5, TimeUnit.SECONDS)));

		// a replayed frame does not decrypt
		InterPANEnhancedFrame replay = ByteSerializer.unmarshall(transport.getTelegram().payload(), 0, InterPANDataOutMessage.class)
				.getInterPANEnhancedFrame();
		replay.setCryptoSession(device);
		// getZclFrame gives null, rather than throwing, when decryption fails.
		assertNull(replay.getZclFrame());
	}
}
