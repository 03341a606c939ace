/*
 * Holds a ZDO/ZDP payload as raw bytes with no inner structure. Parsing keeps everything from the
 * offset to the end of the buffer, and serializing copies it back unchanged.
 */
package com.belrarix.zigbee.modem.msg;

import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

import java.util.Arrays;

public class ZDOZDPDataInMessage extends AbstractZigBeeModemMessage
{
	private static final long	serialVersionUID	= -8083394044904762221L;

	private byte[] data;

	@Override
	public ZigBeeModemMessageType getType()
	{
		return ZigBeeModemMessageType.ZDOZDPDataIn;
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
	protected int _byteCount()
	{
		return data==null?0:data.length;
	}

	@Override
	protected boolean _setFromBytes(byte[] bytes, int offset)
	{
		this.data = Arrays.copyOfRange(bytes, offset, bytes.length);
		return true;
	}

	@Override
	protected boolean _insertAsBytes(byte[] bytes, int offset)
	{
		// With no data the message is zero bytes long and writes nothing, which still counts as
		// success.
		if(data==null)
			return true;
		
		System.arraycopy(data, 0, bytes, offset, data.length);
		return true;
	}


}
