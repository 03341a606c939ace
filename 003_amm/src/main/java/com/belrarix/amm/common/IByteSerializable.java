package com.belrarix.amm.common;

import java.io.Serializable;

/**
 * To be implemented by all classes wishing to be easily serialized in a byte array.
 * This is an alternative to the regular java object serialization providing a shorter
 * result yielding a more efficient data transport (less bytes to transport)
 */
public interface IByteSerializable extends Serializable {
	
	/**
	 * @return the number of bytes used/needed for the serialization
	 */
	public int byteCount();
	
	/**
	 * Injects the data of this message in a byte array
	 * 
	 * @param bytes The byte array to hold the message
	 * @param offset The start offset to inject the message. The appropriate
	 *        number of bytes must be available from this offset in the array.
	 * @return <code>true</code> if successful, otherwise return <code>false</code>.
	 */
	public boolean insertAsBytes(byte []bytes, int offset);
	
	/**
	 * Sets the data of this message from a byte array
	 * 
	 * @param bytes The byte array holding the message
	 * @param offset The start offset of the message in the array.
	 * @return <code>true</code> if successful, otherwise return <code>false</code>.
	 */
	public boolean setFromBytes(byte []bytes, int offset);
}
