/*
 * Pairs a ZCL header with the raw payload that follows it, and decodes and encodes the two back to
 * back.
 */
package com.belrarix.zigbee.zcl;

import com.belrarix.amm.common.IByteSerializable;

public class ZclFrame implements IByteSerializable
{
	private static final long serialVersionUID = 447419098142964848L;
	private ZclHeader header;
	private byte[] data;
	
	public ZclFrame()
	{
		this(new ZclHeader());
	}
	
	public ZclFrame(ZclHeader header)
	{
		this.header = header;
	}
	
	public ZclHeader getHeader()
	{
		return header;
	}
	
	public void setHeader(ZclHeader header)
	{
		this.header = header;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
	@Override
	public int byteCount()
	{
		return (header == null ? 0 : header.byteCount()) + (data == null ? 0 : data.length);
	}
	@Override
	public boolean setFromBytes(byte[] bytes, int offset)
	{
		if (header == null)
			header = new ZclHeader();
		
		if(!header.setFromBytes(bytes, offset))
			return false;
		
		offset += header.byteCount();
		// After the header, every remaining byte to the end of the array becomes the payload. A
		// frame that ends right after the header gives an empty array.
		data = new byte[bytes.length - offset];
		System.arraycopy(bytes, offset, data, 0, data.length);
		return true;
	}
	@Override
	public boolean insertAsBytes(byte[] bytes, int offset)
	{
		// Encoding needs a header. The caller must supply an array with at least byteCount() bytes
		// from offset, and the payload is written straight after the header.
		if(header == null)
			return false;
		
		header.insertAsBytes(bytes, offset);
		if(data != null && data.length > 0)
			System.arraycopy(data, 0, bytes, offset + header.byteCount(), data.length);
		return true;
	}
}
