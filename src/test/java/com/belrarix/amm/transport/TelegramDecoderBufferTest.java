/*
 * Checks that TelegramDecoderBuffer collects bytes through add and picks complete
 * SmartAMMTelegrams of versions 3 and 4 out of the stream. The telegram helper builds every input
 * telegram the same way, and assertSameTelegram compares what was decoded with what was built. The
 * cases cover two telegrams in a row, a telegram split over two add calls, noise bytes ahead of a
 * telegram, and a version 3 telegram whose body ends with a timestamp aux header.
 */
package com.belrarix.amm.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation.DeserializationResult;

public class TelegramDecoderBufferTest {

	/**
	 * Builds a Message telegram with number 17, an ack request, destination SAP 0x58 and source
	 * SAP 0xC0, whose payload counts up from 0; the byte cast wraps, so 300 bytes run 0..255 and
	 * then 0..43.
	 */
	private static SmartAMMTelegram telegram(int version, int payloadLength) {
		SmartAMMTelegram t = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		t.setVersionNumber(version);
		t.setTelegramNumber(17);
		t.ackRequired(true);
		t.destinationSAP(0x58);
		t.sourceSAP(0xC0);
		byte[] payload = new byte[payloadLength];
		for (int i = 0; i < payload.length; i++) {
			payload[i] = (byte) i;
		}
		t.payload(payload);
		return t;
	}

	/**
	 * The cast fails with ClassCastException if the buffer decoded some other encapsulation; every
	 * header field set by telegram and the whole payload are compared.
	 */
	private static void assertSameTelegram(SmartAMMTelegram expected, AbstractTelegramEncapsulation<?> found) {
		SmartAMMTelegram t = (SmartAMMTelegram) found;
		assertEquals(expected.getVersion(), t.getVersion());
		assertEquals(expected.getTelegramNumber(), t.getTelegramNumber());
		assertEquals(expected.type(), t.type());
		assertEquals(expected.ackRequired(), t.ackRequired());
		assertEquals(expected.destinationSAP(), t.destinationSAP());
		assertEquals(expected.sourceSAP(), t.sourceSAP());
		assertArrayEquals(expected.payload(), t.payload());
	}

	@Test
	public void findsVersion3AndVersion4TelegramsInAByteStream() {
		SmartAMMTelegram v3 = telegram(3, 5);
		// a version 4 telegram has a two byte length and may be longer than a version 3 one
		SmartAMMTelegram v4 = telegram(4, 300);

		TelegramDecoderBuffer buffer = new TelegramDecoderBuffer();
		assertTrue(buffer.add(v3.getBytes()));
		assertTrue(buffer.add(v4.getBytes()));

		List<AbstractTelegramEncapsulation<?>> found = new ArrayList<AbstractTelegramEncapsulation<?>>();
		// false: no undecoded bytes remain
		assertFalse(buffer.getAllTelegramsInBuffer(found));
		assertEquals(2, found.size());
		assertSameTelegram(v3, found.get(0));
		assertSameTelegram(v4, found.get(1));
	}

	@Test
	public void waitsForTheRestOfAPartialTelegram() {
		SmartAMMTelegram v3 = telegram(3, 8);
		byte[] bytes = v3.getBytes();

		TelegramDecoderBuffer buffer = new TelegramDecoderBuffer();
		// Only the first 7 bytes are added, too few for the decoder to complete the telegram, so
		// the result may be anything but Ok.
		buffer.add(java.util.Arrays.copyOf(bytes, 7));
		TelegramDecoderBuffer.DecodeResult partial = buffer.findNextTelegram();
		assertTrue(partial.result() != DeserializationResult.Ok);

		// The rest of the bytes complete the telegram, and it decodes to the original, so the
		// first 7 bytes stayed in the buffer after the failed attempt.
		buffer.add(java.util.Arrays.copyOfRange(bytes, 7, bytes.length));
		TelegramDecoderBuffer.DecodeResult complete = buffer.findNextTelegram();
		assertEquals(DeserializationResult.Ok, complete.result());
		assertSameTelegram(v3, complete.telegram());
	}

	@Test
	public void strayBytesBeforeATelegramDoNotShiftThePosition() {
		byte[] first = telegram(3, 3).getBytes();
		byte[] second = telegram(4, 3).getBytes();
		// two bytes of line noise, the second one looks like a version 3 options byte
		byte[] all = new byte[2 + first.length + second.length];
		all[1] = 0x03;
		System.arraycopy(first, 0, all, 2, first.length);
		System.arraycopy(second, 0, all, 2 + first.length, second.length);

		TelegramDecoderBuffer buffer = new TelegramDecoderBuffer();
		buffer.add(all);
		assertEquals(DeserializationResult.Ok, buffer.findNextTelegram().result());
		// The position lands after the first telegram, at 2 noise bytes plus first.length, and the
		// remainder is exactly the second telegram, so the decoder did not start a telegram at the
		// 0x03 byte at offset 1.
		assertEquals(2 + first.length, buffer.position());
		assertArrayEquals(second, buffer.remainder());
	}

	@Test
	public void aTimestampAuxHeaderMayEndTheBody() {
		// version 3 message with aux header, length 5: the timestamp type byte and 0 seconds after 2000
		SmartAMMTelegram t = new SmartAMMTelegram();
		// With zero seconds the decoded timestamp is the year-2000 base itself, in Unix
		// milliseconds, and nothing after the aux header is left as payload.
		assertEquals(DeserializationResult.Ok, SmartAMMTelegram.populateTelegramFromBytes(t, Tools.hexStringToByteArray("018340C005061100000000")));
		assertEquals(946684800000L, t.getTimestampMillis());
		assertEquals(0, t.payloadLength());
	}
}
