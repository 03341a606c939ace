/*
 * Carries the first AKEP2 message, which is just 16 bytes of random data A, read from or written
 * to a byte buffer at a given offset. The setter accepts only an array of exactly 16 bytes and
 * keeps that array itself.
 */
package com.belrarix.amm.telegram.security;

import com.belrarix.amm.common.IByteSerializable;

public class KeyNegotiationAKEP2Request implements IByteSerializable
{
	private static final long serialVersionUID = -1L;

	public static final int RANDOM_DATA_LENGTH = 16;


	private byte[] randomDataA = null;


	@Override
	public boolean setFromBytes(byte[] data, int offset)
	{
		// With fewer than 16 bytes after offset, this returns false and keeps any randomDataA from
		// an earlier call.
		if ((data == null) || (data.length - offset < byteCount()))
			return false;

		// Break down.
		randomDataA = new byte[RANDOM_DATA_LENGTH];
		System.arraycopy(data, offset, randomDataA, 0, randomDataA.length);
		offset += randomDataA.length;

		return true;
	}

	@Override
	public boolean insertAsBytes(byte[] data, int offset)
	{
		// Writing fails until randomDataA has been filled, so a fresh object cannot be serialized.
		if ((data == null) || (data.length - offset < byteCount()) || (randomDataA == null))
			return false;

		// Put together.
		System.arraycopy(randomDataA, 0, data, offset, randomDataA.length);
		offset += randomDataA.length;

		return true;
	}

	@Override
	public int byteCount()
	{
		return RANDOM_DATA_LENGTH;
	}


	public byte[] getRandomDataA()
	{
		return randomDataA;
	}

	public boolean setRandomDataA(byte[] randomDataA)
	{
		if ((randomDataA == null) || (randomDataA.length != RANDOM_DATA_LENGTH))
			return false;

		this.randomDataA = randomDataA;
		return true;
	}
}
