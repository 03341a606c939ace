/*
 * Holds an eight-byte extended address in a fixed array and converts it to and from byte arrays,
 * hex strings and longs, in either byte order. The three-argument setFromBytes and insertAsBytes
 * take lsbFirst: true keeps the stored order, false reverses it, and the two-argument forms pass
 * false. compareTo, toString() and toLong all read the stored order, and isWithinRange builds an
 * inclusive range check on compareTo.
 */
package com.belrarix.zigbee;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;

import java.util.Arrays;

public class EUI64Address implements IByteSerializable, Comparable<EUI64Address>
{
	private static final long serialVersionUID = 1917260484593028065L;
	public static final int LENGTH = 8;
	
	private final byte[] mac = new byte[LENGTH];


	public EUI64Address()
	{
		Arrays.fill(this.mac, (byte)0x00);
	}
	
	/**
	 * Fails without change when bytes is null or holds fewer than eight bytes from pos; otherwise
	 * copies them and, when lsbFirst is false, reverses the copy in place.
	 */
	public boolean setFromBytes(final byte[] bytes, int pos, final boolean lsbFirst)
	{
		if (bytes != null && bytes.length-pos >= LENGTH)
		{
			System.arraycopy(bytes, pos, mac, 0, LENGTH);
			
			if (!lsbFirst)
				Tools.reverseByteArray(this.mac);
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public int byteCount()
	{
		return LENGTH;
	}
	
	public byte[] toByteArray(final boolean bsbFirst)
	{
		final byte[] result = new byte[LENGTH];
		
		this.insertAsBytes(result, 0, bsbFirst);
		
		return result;
	}
	
	public long toLong()
	{
		return Tools.get64bitIdAsLong(this.toByteArray(true));
	}
	
	@Override
	public boolean setFromBytes(byte[] bytes, int pos)
	{
		// Reads reversed, matching the two-argument insertAsBytes.
		return this.setFromBytes(bytes, pos, false);
	}
	
	@Override
	public boolean insertAsBytes(final byte[] bytes, int pos)
	{
		// The two-argument form writes the bytes reversed, as the two-argument setFromBytes reads
		// them.
		return insertAsBytes(bytes, pos, false);
	}
	
	/**
	 * There is no bounds check, so bytes must have room for eight bytes at pos. With lsbFirst
	 * false, writing starts at pos+7 and steps down, so mac[0] lands at pos+7 and mac[7] at pos.
	 */
	public boolean insertAsBytes(final byte[] bytes, int pos, final boolean lsbFirst)
	{
		int inc = 1;
		
		if (!lsbFirst) {
			pos += (this.mac.length - 1);
			inc = -1;
		}
		
		for (int i = 0; i < this.mac.length; ++i) {
			bytes[pos] = this.mac[i];
			pos += inc;
		}
		
		return true;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof EUI64Address)
			return Tools.equalArrays(this.mac, ((EUI64Address)o).mac);
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return Tools.getIntFromBytes(this.mac, 0, this.mac.length, false);
	}

	public String toString(final boolean lsbFirst)
	{
		return Tools.toHexString(this.toByteArray(lsbFirst));
	}
	
	@Override
	public String toString()
	{
		return Tools.toHexString(this.toByteArray(true));
	}
	
	/**
	 * Accepts only a 16-character string, two hex digits for each of the eight bytes; any other
	 * length or null gives null.
	 */
	public static EUI64Address unmarshall(final String string, final boolean lsbFirst)
	{
		if (string != null && string.length() == 16)
			return unmarshall(Tools.hexStringToByteArray(string), lsbFirst);
		
		return null;
	}
	
	public static EUI64Address unmarshall(final byte[] bytes, final int pos, final boolean lsbFirst)
	{
		// This is the same length check as in setFromBytes, so that call cannot fail here.
		if (bytes != null && bytes.length >= pos+LENGTH)
		{
			EUI64Address address = new EUI64Address();
			
			address.setFromBytes(bytes, pos, lsbFirst);
			
			return address;
		}
		
		return null;
	}
	
	public static EUI64Address unmarshall(final byte[] bytes, final boolean lsbFirst)
	{
		return unmarshall(bytes, 0, lsbFirst);
	}
	
	public static EUI64Address unmarshall(final long id)
	{
		return unmarshall(Tools.get64bitIdAsBytes(id), true);
	}
	
	/**
	 * The range is inclusive at both ends, so a device equal to start or stop is in range; any
	 * null argument gives false.
	 */
	public static boolean isWithinRange(final EUI64Address startAddress, final EUI64Address stopAddress, final EUI64Address deviceAddress)
	{
		if (startAddress != null && stopAddress != null && deviceAddress != null)
		{
			if (deviceAddress.compareTo(startAddress) < 0)
				return false;
			else if (deviceAddress.compareTo(stopAddress) > 0)
				return false;
			else
				return true;
		}
		
		return false;
	}
	
	/**
	 * Compares the stored bytes as unsigned values, index 0 first; stored 0x01 against 0x80 at
	 * index 0 gives -1 whatever follows.
	 */
	@Override
	public int compareTo(EUI64Address otherAddress)
	{
		final byte[] o = otherAddress.toByteArray(true);
		final byte[] a = this.toByteArray(true);
		int er, eo;
		
		for(int i=0; i < LENGTH; ++i) {
			eo = Tools.uByteToInt(o[i]); 
			er = Tools.uByteToInt(a[i]); 
			
			if (er > eo)
				return 1;
			else if (er < eo)
				return -1;
		}
		
		return 0;
	}
}
