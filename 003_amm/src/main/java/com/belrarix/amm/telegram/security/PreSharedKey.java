/*
 * Wraps a 16-byte pre-shared key so that it can be read from or written into a byte buffer at an
 * offset, like the other serializable payloads.
 */
package com.belrarix.amm.telegram.security;

import com.belrarix.amm.common.IByteSerializable;

public class PreSharedKey implements IByteSerializable
{
	private static final long serialVersionUID = -1L;

	public static final int PSK_LENGTH = 16;


	private byte[] psk = null;


	public PreSharedKey()
	{
		// Nothing.
	}

	/**
	 * The setter's result is ignored here, so a null or wrongly sized key leaves psk null. After
	 * that, insertAsBytes returns false while byteCount still reports 16.
	 */
	public PreSharedKey(byte[] psk)
	{
		setPreSharedKey(psk);
	}


	@Override
	public boolean setFromBytes(byte[] data, int offset)
	{
		if ((data == null) || (data.length - offset < byteCount()))
			return false;

		// Break down.
		psk = new byte[PSK_LENGTH];
		System.arraycopy(data, offset, psk, 0, psk.length);
		offset += psk.length;

		return true;
	}

	@Override
	public boolean insertAsBytes(byte[] data, int offset)
	{
		if ((data == null) || (data.length - offset < byteCount()) || (psk == null))
			return false;

		// Put together.
		System.arraycopy(psk, 0, data, offset, psk.length);
		offset += psk.length;

		return true;
	}

	@Override
	public int byteCount()
	{
		return PSK_LENGTH;
	}


	public byte[] getPreSharedKey()
	{
		return psk;
	}
	public boolean setPreSharedKey(byte[] psk)
	{
		if ((psk == null) || (psk.length != PSK_LENGTH))
			return false;
		
		this.psk = psk;
		return true;
	}
}
