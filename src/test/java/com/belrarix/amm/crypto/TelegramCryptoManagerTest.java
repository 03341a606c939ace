/*
 * Runs two TelegramCryptoManagers through the key negotiation: one built from a DeviceCryptoInfo,
 * as on the server, and one from the raw PSK and the gateway id. It then checks that a telegram
 * encrypted on one side decrypts on the other, and that a flipped bit or a repeated frame counter
 * is refused. It also checks that MMOHashGenerator derives the expected key from an installation
 * code. Every telegram passes between the two sides by being serialized to bytes and read back.
 */
package com.belrarix.amm.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.crypto.DeviceCryptoInfo.SecurityLevel;
import com.belrarix.amm.crypto.PreSharedKeyInfo.PskType;
import com.belrarix.amm.crypto.TelegramCryptoManager.KeyNegotiationResult;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation.DeserializationResult;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation.EncryptionSerializationReq;

public class TelegramCryptoManagerTest {
	private static final byte[] PSK = Tools.hexStringToByteArray("000102030405060708090A0B0C0D0E0F");
	private static final String GATEWAY_ID = "0015BC001A000123";

	/** Sends a telegram as bytes, the way it travels, and reads it on the other side. */
	private static SmartAMMTelegram overTheWire(SmartAMMTelegram sent) {
		SmartAMMTelegram received = new SmartAMMTelegram();
		// NotDecrypted serializes the telegram as it stands, so an encrypted payload stays
		// encrypted in the bytes.
		byte[] bytes = sent.getBytes(EncryptionSerializationReq.NotDecrypted);
		assertEquals(DeserializationResult.Ok, SmartAMMTelegram.populateTelegramFromBytes(received, bytes));
		return received;
	}

	/**
	 * The negotiation takes three hops. The gateway answers the server's start telegram with
	 * Success; the server answers that with Done and a confirmation; the gateway reports Done on
	 * the confirmation. Both sides are then marked valid. Index 0 is the server and index 1 the
	 * gateway.
	 */
	private static TelegramCryptoManager[] negotiatedPair() {
		TelegramCryptoManager server = new TelegramCryptoManager(
				new DeviceCryptoInfo(GATEWAY_ID, SecurityLevel.AES128_AKEP2, new PreSharedKeyInfo(PskType.Initial, PSK)));
		// the gateway side, as a gateway builds it (the simulator's SecurityManager)
		TelegramCryptoManager gateway = new TelegramCryptoManager(PSK, GATEWAY_ID);

		KeyNegotiationResult response = gateway.processKeyNegotiationTelegram(overTheWire(server.startKeyNegotiation()));
		assertEquals(CryptoResult.KeyNegotiation_Success, response.cryptoResult);
		KeyNegotiationResult confirm = server.processKeyNegotiationTelegram(overTheWire(response.response));
		assertEquals(CryptoResult.KeyNegotiation_Done, confirm.cryptoResult);
		assertEquals(CryptoResult.KeyNegotiation_Done, gateway.processKeyNegotiationTelegram(overTheWire(confirm.response)).cryptoResult);
		server.setCryptoSessionAsValid();
		gateway.setCryptoSessionAsValid();
		return new TelegramCryptoManager[] { server, gateway };
	}

	private static SmartAMMTelegram message(String text) {
		SmartAMMTelegram t = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		t.setTelegramNumber(5);
		t.destinationSAP(0x58);
		t.sourceSAP(0xC0);
		t.payload(Tools.stringToBytes(text));
		return t;
	}

	@Test
	public void negotiatedKeyEncryptsOnOneSideAndDecryptsOnTheOther() {
		TelegramCryptoManager[] pair = negotiatedPair();
		byte[] plain = Tools.stringToBytes("meter reading 1234");

		SmartAMMTelegram sent = message("meter reading 1234");
		assertEquals(CryptoResult.Encryption_Success, pair[0].encryptTelegram(sent));
		SmartAMMTelegram received = overTheWire(sent);
		byte[] wire = sent.getBytes(EncryptionSerializationReq.NotDecrypted);
		// ISO-8859-1 maps each byte to one char, so this searches the raw bytes for the plain
		// text.
		assertFalse(new String(wire, java.nio.charset.StandardCharsets.ISO_8859_1).contains("meter reading"));

		assertEquals(CryptoResult.Decryption_Success, pair[1].decryptTelegram(received));
		assertArrayEquals(plain, received.payload());
	}

	@Test
	public void tamperedOrReplayedTelegramsAreRejected() {
		TelegramCryptoManager[] pair = negotiatedPair();
		SmartAMMTelegram sent = message("open valve");
		pair[0].encryptTelegram(sent);
		byte[] wire = sent.getBytes(EncryptionSerializationReq.NotDecrypted);

		byte[] tampered = wire.clone();
		// Flips the lowest bit of the sixth byte from the end.
		tampered[tampered.length - 6] ^= 0x01;
		SmartAMMTelegram bad = new SmartAMMTelegram();
		SmartAMMTelegram.populateTelegramFromBytes(bad, tampered);
		assertEquals(CryptoResult.Decryption_Error, pair[1].decryptTelegram(bad));

		// The untampered copy still decrypts after the refused one, so the failed attempt did not
		// use up this frame counter.
		assertEquals(CryptoResult.Decryption_Success, pair[1].decryptTelegram(overTheWire(sent)));
		// the same frame counter again
		assertEquals(CryptoResult.InvalidFrameCnt_Error, pair[1].decryptTelegram(overTheWire(sent)));
	}

	@Test
	public void mmoHashTurnsAnInstallationCodeIntoTheLinkKey() {
		byte[] code = Tools.hexStringToByteArray("83FED3407A939723A5C639B26916D505");
		byte[] expectedKey = Tools.hexStringToByteArray("66B6900981E1EE3CA4206B6B861C02BB");

		// With true, the last two bytes are the CRC of the 16-byte code, and they are checked
		// before hashing.
		assertArrayEquals(expectedKey, MMOHashGenerator.generate(Tools.hexStringToByteArray("83FED3407A939723A5C639B26916D505C3B5"), true));
		// the CRC is appended when the code comes without it
		assertArrayEquals(expectedKey, MMOHashGenerator.generate(code, false));
		// a code whose CRC does not match gives no key
		assertNull(MMOHashGenerator.generate(Tools.hexStringToByteArray("83FED3407A939723A5C639B26916D505C3B6"), true));
		// appendCrc16 returns 18 bytes, the code followed by the CRC. Bytes 16 and 17 match the
		// suffix used above.
		assertArrayEquals(Tools.hexStringToByteArray("C3B5"), Arrays.copyOfRange(
				com.belrarix.amm.common.ChecksumUtility.appendCrc16(code), 16, 18));
	}
}
