/*
 * Checks that AMRTelegram serializes and parses, and that AMRTelegramFactory builds replies and
 * pings from it. Each built telegram is turned into bytes and parsed again before any assertion,
 * so every check runs on the parsed form. Further cases cover a source address with high bytes, a
 * buffer one byte short, and a corrupted last byte.
 */
package com.belrarix.amm.v2.telegram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.belrarix.amm.transport.AbstractTelegramEncapsulation;

public class AMRTelegramFactoryTest {

	/**
	 * Fixed 64-bit addresses used for the meter end and the server end of every exchange.
	 */
	private static final Mac64BitAddress METER = new Mac64BitAddress("0015BC000D0000DD");
	private static final Mac64BitAddress SERVER = new Mac64BitAddress("0015BC000D000001");

	@Test
	public void aRequestGetsItsReplyAndAPing() throws Exception {
		AMRTelegram request = new AMRTelegram();
		request.setSourceAddress(METER);
		request.setDestinationAddress(SERVER);
		request.setTelegramNumber(7);
		request.setCommand(0x21);
		request.setData(new byte[] { 1, 2, 3 });
		// The factory gets a telegram parsed from bytes rather than the object that was built, as
		// it would for one that was received.
		AMRTelegram received = new AMRTelegram(request.getBytes());

		// The reply keeps the request's telegram number and command and goes to the request's
		// source. It carries no source address and gets a timestamp.
		AMRTelegram reply = new AMRTelegram(AMRTelegramFactory.getReplyTelegram(received).getBytes());
		assertEquals(AMRTelegram.V2TelegramType.Reply, reply.getTelegramType());
		assertEquals(7, reply.getTelegramNumber());
		assertEquals(0x21, reply.getCommand());
		assertEquals(METER, reply.getDestinationAddress());
		assertNull(reply.getSourceAddress());
		assertNotNull(reply.getTimestamp());

		// A ping from SERVER to METER carries no data, so getData returns null.
		AMRTelegram ping = new AMRTelegram(AMRTelegramFactory.getPingTelegram(SERVER, METER).getBytes());
		assertEquals(AMRTelegram.V2TelegramType.Ping, ping.getTelegramType());
		assertEquals(SERVER, ping.getSourceAddress());
		assertEquals(METER, ping.getDestinationAddress());
		assertArrayEquals(null, ping.getData());
	}

	@Test
	public void aMeterAddressWithHighBytesIsRead() throws Exception {
		// Every upper byte is 0xF0 or more and so negative as a Java byte; the parsed source
		// address must still equal the one that was set.
		Mac64BitAddress meter = new Mac64BitAddress("F0F1F2F3F40000DD");
		AMRTelegram request = new AMRTelegram();
		request.setSourceAddress(meter);
		request.setDestinationAddress(SERVER);
		request.setCommand(0x21);
		request.setData(new byte[] { 1, 2, 3 });
		assertEquals(meter, new AMRTelegram(request.getBytes()).getSourceAddress());
	}

	@Test
	public void aTelegramWithAWrongChecksumIsRefused() {
		// a telegram cut before its checksum is not complete
		AMRTelegram request = new AMRTelegram();
		request.setCommand(0x21);
		request.setData(new byte[] { 1, 2, 3 });
		// Parsing with a length one byte short of the whole telegram returns BufferLengthError
		// instead of a result.
		byte[] whole = request.getBytes();
		assertEquals(AbstractTelegramEncapsulation.DeserializationResult.BufferLengthError,
				new AMRTelegram().setFromBytes(whole, 0, whole.length - 1));

		byte[] bytes = AMRTelegramFactory.getPingTelegram().getBytes();
		// Flips the lowest bit of the last byte; the parsing constructor then throws
		// AMRTelegramException with PARSE_ERROR.
		bytes[bytes.length - 1] ^= 1;
		try {
			new AMRTelegram(bytes);
			fail("parsed");
		} catch (AMRTelegramException e) {
			assertEquals(AMRTelegramException.StatusCode.PARSE_ERROR, e.getStatusCode());
		}
	}
}
