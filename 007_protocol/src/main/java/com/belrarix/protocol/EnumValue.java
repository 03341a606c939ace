package com.belrarix.protocol;

/**
 * An enum constant with the value it has on the wire.
 */
public interface EnumValue {

	public int value();

	/**
	 * @return the number of bytes the value takes
	 */
	public int byteLength();
}
