/*
 * Carries one inbound ASDU frame as a modem message and passes size, parsing and serialization on
 * to that frame. Without a frame it counts zero bytes and will not serialize.
 */
package com.belrarix.zigbee.modem.msg;

import com.belrarix.zigbee.asdu.ASDUInFrame;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

public class GenericDataInMessage extends AbstractZigBeeModemMessage
{
	private static final long	serialVersionUID	= -7960574375527138116L;

	private ASDUInFrame			frame;

	public GenericDataInMessage()
	{
		this(null);
	}

	public GenericDataInMessage(ASDUInFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public ZigBeeModemMessageType getType()
	{
		return ZigBeeModemMessageType.GenericDataIn;
	}

	public ASDUInFrame getFrame()
	{
		return frame;
	}

	public void setFrame(ASDUInFrame frame)
	{
		this.frame = frame;
	}

	@Override
	protected int _byteCount()
	{
		return frame==null?0:frame.byteCount();
	}

	@Override
	protected boolean _setFromBytes(byte[] bytes, int offset)
	{
		// The frame is created on demand, so an instance from the no-argument constructor can be
		// filled straight from bytes.
		if(frame==null)
			frame = new ASDUInFrame();
		
		return frame.setFromBytes(bytes, offset);
	}

	@Override
	protected boolean _insertAsBytes(byte[] bytes, int offset)
	{
		// A missing frame gives false rather than a successful write of nothing.
		return frame==null?false:frame.insertAsBytes(bytes, offset);
	}
}
