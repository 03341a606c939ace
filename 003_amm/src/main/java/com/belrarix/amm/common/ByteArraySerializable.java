package com.belrarix.amm.common;

import java.util.Arrays;
import java.util.Objects;

/**
 * Simple wrapper for byte arrays in order to serialize them efficiently using <code>IByteSerializable</code>.
 */
public class ByteArraySerializable implements IByteSerializable {
	private static final long serialVersionUID = 6415454374860322073L;
	private byte[] bytes;
	
	public ByteArraySerializable() {
		// An empty array gives a byteCount of 0 and inserts nothing.
		this.bytes = new byte[0];
	}
	
	/**
	 * @param hex 
	 */
	public ByteArraySerializable(String hex) {
		this(Tools.hexStringToByteArray(hex));
	}

	public ByteArraySerializable(byte[] data) {
		setBytes(data);
	}
	
	/**
	 * 
	 * @return the bytes
	 */
	public byte[] getBytes() {
		return bytes;
	}
	/**
	 * 
	 * @param bytes the bytes to set
	 */
	public void setBytes(byte[] bytes) {
		// Null is rejected. The given array itself is stored, so later changes to it show through
		// getBytes.
		this.bytes = Objects.requireNonNull(bytes);
	}

	/**
	 * Calculates the needed space for storing the bytes in the byte array
	 */
	@Override
	public int byteCount() {
		return bytes.length;
	}

	/**
	 * Retrieves the byte array from the <code>data</code> byte array with from byte number <code>offset</code> to
	 * end of <code>data</code> array length
	 */
	@Override
	public boolean setFromBytes(byte[] data, int offset) {
		// Return false if the data array is null or has no bytes from the offset
		if (data == null || data.length<=offset) return false;
		
		// Assign the relevant bytes
		this.bytes = Arrays.copyOfRange(data, offset, data.length);
		
		// Return true if everything was ok
		return true;
	}

	/**
	 * Inserts the bytes of <code>this</code> message in the byte-array <code>data</code> with a starting point
	 * in byte number <code>offset</code>.
	 * 
	 * Returns <code>true</code> if the insertion was possible and it is certain that all bytes were inserted
	 */
	@Override
	public boolean insertAsBytes(byte[] data, int offset) {
		// A null target or a range past its end makes arraycopy throw before copying, so false
		// means nothing was written.
		try {
			System.arraycopy(bytes, 0, data, offset, bytes.length);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
