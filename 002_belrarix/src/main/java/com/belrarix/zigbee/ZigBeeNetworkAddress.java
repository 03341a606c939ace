/*
 * Holds a two-byte network address in the order it is sent and caches a hash of its hex form. The
 * byte-array constructors and unmarshall both go through setFromBytes, and toString reverses the
 * bytes for display.
 */
package com.belrarix.zigbee;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;

public class ZigBeeNetworkAddress implements IByteSerializable
{
	private static final long serialVersionUID = 1983423289062157453L;
	public static final int LENGTH = 2;
	
	private byte[] nwkAdr;
	
	private int hash;
	
	public ZigBeeNetworkAddress()
	{
		this(new byte[2], 0);
	}

	public ZigBeeNetworkAddress(final byte[] bytes)
	{
		this(bytes, 0);
	}
	
	/**
	 * When bytes is null or too short, setFromBytes fails and the address stays unset, with a null
	 * array and a zero hash.
	 */
	public ZigBeeNetworkAddress(final byte[] bytes, final int pos)
	{
		this.setFromBytes(bytes, pos);
	}
	
	public int getInt() { return Tools.getIntFromBytes(this.nwkAdr, 0, LENGTH, false); }
	
	/**
	 * The two bytes in the order they are sent, least significant first; zeros when unset.
	 */
	public byte[] getRawBytes() { return this.nwkAdr == null ? new byte[LENGTH] : this.nwkAdr.clone(); }
	
	@Override
	public boolean equals(Object o)
	{
		if (o != null && o instanceof ZigBeeNetworkAddress)
		{
			ZigBeeNetworkAddress address = ZigBeeNetworkAddress.class.cast(o);
			
			return Tools.equalArrays(this.nwkAdr, address.nwkAdr);
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// The hash is cached from the hex form in setFromBytes. When it is zero, it is taken from
		// the current bytes, or zero when unset.
		return this.hash != 0 ? this.hash : (this.nwkAdr == null ? 0 : Tools.toHexString(this.nwkAdr).hashCode());
	}
	
	@Override
	public String toString()
	{
		final byte[] bytes = this.getRawBytes();
		
		Tools.reverseByteArray(bytes);
		
		// The broadcast bytes fc, ff print as 0x followed by ff fc.
		return "0x"+Tools.toHexString(bytes);
	}
	
	public static ZigBeeNetworkAddress unmarshall(String string)
	{
		// Only a four-character string, two hex digits per byte, is accepted; anything else gives
		// null.
		if (string != null && string.length() == 4)
			return unmarshall(Tools.hexStringToByteArray(string), 0);
		
		return null;
	}
	
	public static ZigBeeNetworkAddress unmarshall(byte[] bytes, int pos)
	{
		if (bytes != null && bytes.length >= LENGTH+pos)
             return new ZigBeeNetworkAddress(bytes, pos);
		
		return null;
	}
	
	public static ZigBeeNetworkAddress getBroadcastAddress()
	{
		return new ZigBeeNetworkAddress(new byte[]{(byte)0xfc, (byte)0xff});
	}
	
	
	public boolean isValidDeviceAddress()
	{
		// Rejects an unset address and one with both bytes zero. It also rejects a second byte of
		// 0xff with a first byte of 0xfc or 0xff (-4 and -1 as signed bytes), which covers the
		// getBroadcastAddress value; bytes 34, 12 pass.
		return this.nwkAdr != null && (this.nwkAdr[0] != 0x00 || this.nwkAdr[1] != 0x00)
				&& ! (this.nwkAdr[1] == -1 && (this.nwkAdr[0] == -4 || this.nwkAdr[0] == -1));
	}
	
	@Override
	public int byteCount()
	{
		return LENGTH;
	}
	
	@Override
	public boolean insertAsBytes(byte[] bytes, int pos)
	{
		// There is no bounds check on the target, which needs two bytes from pos; an unset address
		// is written as zeros.
		if (this.nwkAdr == null)
			this.nwkAdr = new byte[LENGTH];
		
		bytes[pos++] = this.nwkAdr[0]; 
		bytes[pos] = this.nwkAdr[1];
		
		return true;
	}
	
	@Override
	public boolean setFromBytes(byte[] bytes, int pos)
	{
		if (bytes != null && bytes.length >= LENGTH+pos)
		{
			if (this.nwkAdr == null)
				this.nwkAdr = new byte[LENGTH];
			
			this.nwkAdr[0] = bytes[pos++];
			this.nwkAdr[1] = bytes[pos];
			
			// The cache is refreshed on every successful read, so hashCode tracks the current
			// bytes.
			this.hash = Tools.toHexString(this.nwkAdr).hashCode();
			
			return true;
		}
		
		return false;
	}
}
