package com.belrarix.amm.common;

import java.util.Arrays;

/**
 * A placeholder occupying byteCount bytes in a serialized layout, without data of its own.
 */
public class DummyByteSerializable implements IByteSerializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Keeps track of how many bytes this dummy occupies when inserted in a byte array or
	 * being set using byte array data
	 */
	private int byteCount;
	/**
	 * Filler byte that is used although only a few specimens may need it
	 */
	private byte filler;
	/**
	 * Indication of whether the filler should be used when the object is inserted in 
	 * a byte array
	 */
	private boolean fill;
	
	/**
	 * Creates a serializable dummy of byte length <code>byteCount</code>
	 * 
	 * @param byteCount must be 0 or more
	 */
	public DummyByteSerializable(int byteCount) {
		this.byteCount = byteCount;
	}

	/**
	 * Creates a serializable dummy of byte length <code>byteCount</code> with filler byte <code>filler</code> 
	 * when the byte array is created
	 * 
	 * @param byteCount must be 0 or more
	 * @param filler Filler byte to use when created a byte array
	 */
	public DummyByteSerializable(int byteCount, byte filler) {
		this(byteCount);
		this.filler = filler;
		this.fill = true;
	}
	
	/* (non-Javadoc)
	 * @see com.belrarix.amm.common.IByteSerializable#byteCount()
	 */
	@Override
	public int byteCount() {
		return byteCount;
	}

	/**
	 * {@inheritDoc}
	 * @see com.belrarix.amm.common.IByteSerializable#insertAsBytes(byte[], int)
	 */
	@Override
	public boolean insertAsBytes(byte[] bytes, int offset) {
		// Without a filler, the target bytes are left as they are. With a filler, a range past the
		// array end throws, and so does a negative byteCount.
		if (fill) Arrays.fill(bytes, offset, offset+byteCount, filler);
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.belrarix.amm.common.IByteSerializable#setFromBytes(byte[], int)
	 */
	@Override
	public boolean setFromBytes(byte[] bytes, int offset) {
		// Reads nothing and accepts any input, including null.
		return true;
	}

}
