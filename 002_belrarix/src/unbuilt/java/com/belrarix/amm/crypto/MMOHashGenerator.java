package com.belrarix.amm.crypto;

import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * <p>
 * The <code>MMOHashGenerator</code> is used to generate AES-MMO hashes from a given byte array.
 * </p>
 * 
 */
public class MMOHashGenerator {
	private static final int MIN_PADDING = 2; // 2 octets
	private static final int AES_MMO_HASH_SIZE = 16; // 16 octets
	private static AESFastEngine engine;

	private static AESFastEngine engine() {
		if(engine == null) {
			engine = new AESFastEngine();
		}

		return engine;
	}
	
	/**
	 * <p>
	 * Generates an AES-MMO hash of a <b>valid</b> ZigBee installation code
	 * </p>
	 * 
	 * @param installationCode
	 *            the installation to be hashed
	 * 
	 * @param crcIncluded
	 *            flag to indicate if CRC-16 has already been added
	 * 
	 * @return the AES-MMO hash as 16 byte array. If the provided installation code was invalid,
	 *         the method returns null
	 */
	public static synchronized byte[] generate(byte[] installationCode, boolean crcIncluded) {
		byte[] hash = null;

		if (crcIncluded == false) {
			// Append CRC-16 to the installation code
			installationCode = ChecksumUtility.appendCrc16(installationCode, ChecksumUtility.computeCrc16SE(installationCode));
		}

		if (isInstallationCodeValid(installationCode)) {
			hash = generate(installationCode);
		}

		return hash;
	}

	/**
	 * <p>
	 * Generates an AES-MMO hash of a given byte array
	 * </p>
	 * <p>
	 * <b>NOTE: NO CHECK IS IMPLEMENTED TO CHECK FOR VALIDITY OF THE INSTALLATION CODE</b>
	 * </p>
	 * 
	 * @param installationCode
	 *            the ZigBee installation code to be hashed
	 * 
	 * @return the AES-MMO hash as 16 byte array
	 */
	public static synchronized byte[] generate(byte[] installationCode) {
		byte[] hash = null;
		// Installation code + length field + 0x80 padding byte
		int padding = 1;
		int gMsgLength = installationCode.length + MIN_PADDING + padding;
		int messageBlocks = (int) (gMsgLength / AES_MMO_HASH_SIZE) + 1;
		byte[] bMsgLength = Tools.intToBytes(installationCode.length * 8, 2, true);

		// This buffer is used in MMO-HASH generator, zero-padded to below size
		byte[] gMsgPadded = new byte[(messageBlocks * AES_MMO_HASH_SIZE)];

		// Input message 2.A.1
		System.arraycopy(installationCode, 0, gMsgPadded, 0, installationCode.length);

		// Add padding 2.A.1
		gMsgPadded[installationCode.length] = (byte) 0x80;

		// Put message length in the last two bytes 2.A.2
		System.arraycopy(bMsgLength, 0, gMsgPadded, gMsgPadded.length - MIN_PADDING, MIN_PADDING);

		// // Key for AES hash 3.A.3
		hash = new byte[AES_MMO_HASH_SIZE]; // 16 octets
		// HASH_KEY is replaced by H.mi from previous iteration

		// 3.A.3 Hash formula
		for (int i = 0; i < messageBlocks; i++) {
			KeyParameter param = new KeyParameter(hash);
			engine().init(true, param);

			engine().processBlock(gMsgPadded, i * AES_MMO_HASH_SIZE, hash, 0);

			// XOR with key in at byte at a time
			for (int j = 0; j < AES_MMO_HASH_SIZE; j++) {
				hash[j] = (byte) (hash[j] ^ gMsgPadded[(i * AES_MMO_HASH_SIZE) + j]);
			}
		}

		return hash;
	}

	public static boolean isInstallationCodeValid(byte[] installationCode) {
		boolean isValid = false;

		int expectedCrc16 = ChecksumUtility.computeCrc16SE(Arrays.copyOfRange(installationCode, 0, installationCode.length - MIN_PADDING));
		int crc16 = Tools.getIntFromBytes(installationCode, installationCode.length - MIN_PADDING, MIN_PADDING, false);

		if (crc16 == expectedCrc16) {
			isValid = true;
		}

		return isValid;
	}
}
