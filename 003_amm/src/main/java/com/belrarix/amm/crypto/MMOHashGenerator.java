/*
 * Computes AES-MMO hashes through one shared Bouncy Castle AES engine, hence the synchronized
 * generate methods. Data is padded into 16-byte blocks, and each block is encrypted under the
 * running hash as key and XORed into the result. Installation codes end in a CRC-16 that is
 * checked before hashing, and new codes are derived from a random key.
 */
package com.belrarix.amm.crypto;

import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Generates AES-MMO hashes of installation codes.
 */
public class MMOHashGenerator {
	
	private static final int MIN_PADDING = 2;
	private static final int AES_MMO_HASH_SIZE = 16;
	private static AESFastEngine engine = null;
	
	private static AESFastEngine engine(){
		if(engine == null) {
			engine = new AESFastEngine();
		}
		return engine;
	}
	
	public static synchronized byte[] generate(byte[] data, boolean includesCrc) {
		byte[] installationCode;
		
		if (!includesCrc) {
			int crc;
			crc = ChecksumUtility.computeCrc16SE(data);
			installationCode = ChecksumUtility.appendCrc16(data, crc);
		}
		else
			installationCode = data;
		
		if (isInstallationCodeValid(installationCode))
			return generate(installationCode);
		else
			return null;
	}
	
	public static synchronized byte[] generate(byte[] data) {
		// define initial value to the chain
		byte[] H = new byte[AES_MMO_HASH_SIZE];
		return generate(data, H);
	}
	
	public static synchronized byte[] generate(byte[] data, byte[] H) {
		int l = data.length;
		// The block count leaves room for the 0x80 byte and the two length bytes. An 18-byte code
		// gives 1 + 21/16 = 2 steps: a 32-byte message with data at 0-17, 0x80 at 18 and the bit
		// length 144 in the last two bytes.
		int steps = 1 + (l + MIN_PADDING + 1) / AES_MMO_HASH_SIZE;
		byte[] pad = Tools.intToBytes(l * 8, 2, true);
		byte[] msg = new byte[steps * AES_MMO_HASH_SIZE];
		
		// copy to msg
		System.arraycopy(data, 0, msg, 0, l);
		// pad message
		msg[l] = (byte) 0x80;
		System.arraycopy(pad, 0, msg, msg.length - 2, 2);
		
	    
	    // Main algorithm
	    for(int i = 0; i < steps; i++) {
	    	KeyParameter key = new KeyParameter(H);
	    	engine().init(true, key);
	    	// H serves as both key and output, so a caller's H array is overwritten and returned.
	    	engine().processBlock(msg, i * AES_MMO_HASH_SIZE, H, 0);
	    	for (int j = 0; j < AES_MMO_HASH_SIZE; j++) {
	    		H[j] ^= msg[i * AES_MMO_HASH_SIZE + j];
	    	}
	    }

		return H;
	}

	/**
	 * 
	 * @param ic
	 * @return <code>true</code> if valid
	 */
	public static boolean isInstallationCodeValid(byte[] ic) {
		boolean valid = false;
		// The last two bytes are the CRC; input shorter than two bytes makes copyOfRange throw.
		int correctCrc = ChecksumUtility.computeCrc16SE(Arrays.copyOfRange(ic, 0, ic.length - 2));
		int icCrc = Tools.getIntFromBytes(ic, ic.length - 2, 2, false);
		if (icCrc == correctCrc)
			valid = true;
		return valid;
	}

	/**
	 * 
	 * @param installationCodeKey
	 * @return
	 */
	public static byte[] getDefaultInstallationCodeFromRandomKey(byte[] installationCodeKey) {
		return getInstallationCodeFromRandomKey(installationCodeKey, 0, AES_MMO_HASH_SIZE / 2);
	}

	/**
	 * 
	 * @param installationCodeKey
	 * @return
	 */
	public static byte[] getAlternativeInstallationCodeFromRandomKey(byte[] installationCodeKey) {
		return getInstallationCodeFromRandomKey(installationCodeKey, 1, AES_MMO_HASH_SIZE / 2);
	}
	
	/**
	 * 
	 * @param installationCodeKey
	 * @param purpose
	 * @return
	 */
	private static byte[] getInstallationCodeFromRandomKey(byte[] installationCodeKey, int purpose, int purposeBits) {
		byte[] bigKey = new byte[AES_MMO_HASH_SIZE];
		// Purpose 0 or 1 fills the first four bytes of a zero starting hash, so the two codes
		// differ. Half the hash is kept, then a CRC is appended.
		bigKey = Tools.insertIntAsBytes(purpose, bigKey, 0, 4, false);
		bigKey = generate(installationCodeKey, bigKey);
		bigKey = Arrays.copyOfRange(bigKey, 0, AES_MMO_HASH_SIZE / 2);
		return ChecksumUtility.appendCrc16(bigKey);
	}
}
