/*
 * Carries the second AKEP2 message as a fixed 64-byte record: idB, idA, randomDataA, randomDataB
 * and hash. setFromBytes splits a buffer into fresh arrays in that order, and insertAsBytes writes
 * the stored arrays back in the same order. byteCount supplies the fixed size that both methods
 * check against. Each setter accepts only an array of the exact field length and stores the
 * caller's array, not a copy.
 */
package com.belrarix.amm.telegram.security;

import com.belrarix.amm.common.IByteSerializable;

public class KeyNegotiationAKEP2Response implements IByteSerializable
{
	private static final long serialVersionUID = -1L;

	public static final int ID_LENGTH          = 8;
	public static final int RANDOM_DATA_LENGTH = 16;
	public static final int HASH_LENGTH        = 16;


	private byte[] idB = null;
	private byte[] idA = null;
	private byte[] randomDataA = null;
	private byte[] randomDataB = null;
	private byte[] hash = null;


	@Override
	public boolean setFromBytes(byte[] data, int offset)
	{
		// The length check covers the full record up front, so the copies below never run past the
		// buffer. For example, a 70-byte buffer accepts offsets up to 6.
		if ((data == null) || (data.length - offset < byteCount()))
			return false;

		// Break down.
		idB = new byte[ID_LENGTH];
		System.arraycopy(data, offset, idB, 0, idB.length);
		offset += idB.length;

		idA = new byte[ID_LENGTH];
		System.arraycopy(data, offset, idA, 0, idA.length);
		offset += idA.length;

		// On the wire, randomDataA comes before randomDataB even though the accessors below list B
		// first. The byte offsets are idB 0–7, idA 8–15, randomDataA 16–31, randomDataB 32–47 and
		// hash 48–63.
		randomDataA = new byte[RANDOM_DATA_LENGTH];
		System.arraycopy(data, offset, randomDataA, 0, randomDataA.length);
		offset += randomDataA.length;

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
		// All five fields must be present before anything is written, so a partly filled response
		// yields false and leaves the buffer unchanged.
		if ((data == null) || (data.length - offset < byteCount()) || (idB == null) || (idA == null) ||
			(randomDataA == null) || (randomDataB == null) || (hash == null))
			return false;

		// Put together.
		System.arraycopy(idB, 0, data, offset, idB.length);
		offset += idB.length;

		System.arraycopy(idA, 0, data, offset, idA.length);
		offset += idA.length;

		System.arraycopy(randomDataA, 0, data, offset, randomDataA.length);
		offset += randomDataA.length;

		System.arraycopy(randomDataB, 0, data, offset, randomDataB.length);
		offset += randomDataB.length;

		System.arraycopy(hash, 0, data, offset, hash.length);
		offset += hash.length;

		return true;
	}

	@Override
	public int byteCount()
	{
		// 8 + 8 + 16 + 16 + 16 = 64 bytes, the same for every instance.
		return (ID_LENGTH + ID_LENGTH + RANDOM_DATA_LENGTH + RANDOM_DATA_LENGTH + HASH_LENGTH);
	}


	public byte[] getIdB()
	{
		return idB;
	}

	public boolean setIdB(byte[] idB)
	{
		if ((idB == null) || (idB.length != ID_LENGTH))
			return false;

		this.idB = idB;
		return true;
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
