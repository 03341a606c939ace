package com.belrarix.amm.common;

import java.util.ArrayList;
import java.util.List;

/**
 * <p> This class is to support working with a bitmap arbitrary length. The
 * length should typically not be more than 64, but that is not enforced.</p>
 *
 */
public class BitField {
	// Internal data set
	private List<Boolean> field;
	
	/**
	 * Constructor initializing all bits to 0.
	 * 
	 * @param size
	 */
	public BitField(int size) {
		field = new ArrayList<>(size);
		while (field.size()<size) {
			field.add(false);
		}
	}
	
	/**
	 * Constructor identical to calling BitField(8);
	 */
	public BitField() {
		this(8);
	}
	
	/**
	 * Returns the length (number of bits) of this bit field
	 * 
	 * @return the size of this bit field
	 */
	public int length() {
		return field.size();
	}

	/**
	 * @return a new copy of the internal list containing the actual bits
	 */
	public List<Boolean> get() {
		return new ArrayList<>(field);
	}
	
	/**
	 * Tests whether the bit at the specified index is true.
	 * @param index
	 * @return true if the bit at the specified index is true, otherwise return false
	 */
	public boolean isOn(int index) {
		// Indices at or past the length read as off rather than throwing; a negative index still
		// throws.
		return field.size()>index && field.get(index);
	}
	
	/**
	 * Set or clear one bit in this BitField object, depending
	 * on the set parameter. The field grows if the index is beyond its length.
	 *
	 * @param index
	 * @param set Set if true, otherwise reset
	 */
	public void set(int index, boolean set) {
		while (field.size()<=index) field.add(false);
		// The loop above pads with false up to index, so set(10, true) on an 8-bit field leaves it
		// 11 bits long.
		field.set(index, set);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Index 0 is written first, so it is the leftmost character.
		for (boolean tf : field) sb.append(tf?'1':'0');
		return  sb.toString();
	}
	

	/**
	 * Creates a BitField prepopulated with the values of the parameter.
	 *
	 * @param input
	 * @param mostSignificantBitFirst
	 * @return a BitField for the specified bit field
	 */
	public static BitField create(byte[] input, boolean mostSignificantBitFirst) {
		return create(input, 0, input.length, mostSignificantBitFirst);
	}

	public static BitField create(long value, int bits, boolean bigEndian) {
		BitField bf = new BitField(bits);
		// Big endian takes the value's top bit first, so value 6 with 3 bits gives "110";
		// otherwise bit 0 comes first and gives "011". With 0 bits the loop never runs and the
		// field is empty.
		long mask = bigEndian ? (1L << (bits - 1)) : 1L;
		for(int i = 0; bits-- > 0; ++i) {
			bf.set(i, (mask & value) != 0);
			mask = bigEndian ? (mask >>> 1) : (mask << 1);
		}
		return bf;
	}

	public static BitField create(byte[] input, int offset, int count, boolean mostSignificantBitFirst) {
		// Always built least significant bit first, so field index i is bit i of the combined
		// long, and count bytes give count*8 bits.
		return create(Tools.getLongFromBytes(input, offset, count, mostSignificantBitFirst), count*8, false);
	}
}
