/*
 * Holds the third AKEP2 message as a fixed 40-byte record laid out as an 8-byte idA, 16 bytes of
 * randomDataB and a 16-byte hash, in that order. setFromBytes copies each field out of a buffer
 * into fresh arrays, and insertAsBytes writes them back in the same order. byteCount gives the
 * constant size that both length checks use. The setters accept only arrays of the exact field
 * length and store the caller's array itself, and the getters return those stored arrays.
 */
package com.belrarix.amm.telegram.security;

import com.belrarix.amm.common.IByteSerializable;

public class KeyNegotiationAKEP2Confirm implements IByteSerializable
{
	private static final long serialVersionUID = -1L;

	public static final int ID_LENGTH          = 8;
	public static final int RANDOM_DATA_LENGTH = 16;
	public static final int HASH_LENGTH        = 16;


	private byte[] idA = null;
	private byte[] randomDataB = null;
	private byte[] hash = null;


	@Override
	public boolean setFromBytes(byte[] data, int offset)
	{
		// The whole 40 bytes must fit after offset before anything is read. For example, a 45-byte
		// buffer at offset 6 leaves 39 bytes, so the method returns false and leaves the fields as
		// they were.
		if ((data == null) || (data.length - offset < byteCount()))
			return false;

		// Break down.
		idA = new byte[ID_LENGTH];
		System.arraycopy(data, offset, idA, 0, idA.length);
		offset += idA.length;

		randomDataB = new byte[RANDOM_DATA_LENGTH];
		System.arraycopy(data, offset, randomDataB, 0, randomDataB.length);
		offset += randomDataB.length;

		hash = new byte[HASH_LENGTH];
		System.arraycopy(data, offset, hash, 0, hash.length);
		offset += hash.length;

		return true;
	}

	@Override
	public boolean insertAsBytes(byte[] data, int offset)
	{
		// Nothing is written unless all three fields have been set, either through the setters or
		// by an earlier setFromBytes.
		if ((data == null) || (data.length - offset < byteCount()) || (randomDataB == null) || (hash == null) ||
			(idA == null))
			return false;

		// Put together.
		System.arraycopy(idA, 0, data, offset, idA.length);
		offset += idA.length;

		System.arraycopy(randomDataB, 0, data, offset, randomDataB.length);
		offset += randomDataB.length;

		System.arraycopy(hash, 0, data, offset, hash.length);
		offset += hash.length;

		return true;
	}

	@Override
	public int byteCount()
	{
		return (ID_LENGTH + RANDOM_DATA_LENGTH + HASH_LENGTH);
	}


	public byte[] getIdA()
	{
		return idA;
	}

	public boolean setIdA(byte[] idA)
	{
		if ((idA == null) || (idA.length != ID_LENGTH))
			return false;

		this.idA = idA;
		return true;
	}

	public byte[] getRandomDataB()
	{
		return randomDataB;
	}

	public boolean setRandomDataB(byte[] randomDataB)
	{
		if ((randomDataB == null) || (randomDataB.length != RANDOM_DATA_LENGTH))
			return false;

		this.randomDataB = randomDataB;
		return true;
	}

	public byte[] getHash()
	{
		return hash;
	}

	public boolean setHash(byte[] hash)
	{
		if ((hash == null) || (hash.length != HASH_LENGTH))
			return false;

		this.hash = hash;
		return true;
	}
}
