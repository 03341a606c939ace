package com.belrarix.amm.crypto;

import com.belrarix.amm.config.IConfigurable;

/**
 * Encrypts or decrypts srcLength bytes of data starting at srcOffset and returns the result as a
 * byte array.
 */
public interface ICryptoProvider extends IConfigurable {
	/**
	 * 
	 * @param data
	 * @param srcOffset
	 * @param srcLength
	 */
	public byte[] encrypt(byte[] data, int srcOffset,
			int srcLength);
	/**
	 * 
	 * @param data
	 * @param srcOffset
	 * @param srcLength
	 */
	public byte[] decrypt(byte[] data, int srcOffset,
			int srcLength);

}
