package com.belrarix.amm.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DES3EncryptionTest {

	@Test
	public void dataComesBackFromItsCipherText() {
		DES3Encryption des = new DES3Encryption("0123456789ABCDEFFEDCBA98".getBytes());
		byte[] data = "smart meter".getBytes();
		byte[] cipher = des.encrypt(data, 0, data.length);
		// 11 bytes and the 2-byte length, padded to whole 8-byte blocks
		assertEquals(16, cipher.length);
		assertArrayEquals(data, des.decrypt(cipher, 0, cipher.length));
		// not whole blocks
		assertEquals(0, des.decrypt(cipher, 0, 15).length);
	}
}
