/*
 * Wraps one outbound ASDU frame as a modem message. A flag fixed at construction picks its type,
 * GenericDataOut or GenericDataOutDirect. Frame size, parsing and serialization all go through the
 * frame, as in the inbound counterpart.
 */
package com.belrarix.zigbee.modem.msg;

import com.belrarix.zigbee.asdu.ASDUOutFrame;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

public class GenericDataOutMessage extends AbstractZigBeeModemMessage
{
	private static final long	serialVersionUID	= 2743518592420512326L;

	private ASDUOutFrame				frame;
	/**
	 * No setter exists, so the direct choice cannot change after construction.
	 */
	private boolean				isGenericDataOutDirect;

	public GenericDataOutMessage()
	{
		this(null, false);
	}

	public GenericDataOutMessage(Boolean direct)
	{
		this(null, direct);
	}

	public GenericDataOutMessage(ASDUOutFrame frame,
			boolean isGenericDataOutDirect)
	{
		this.frame = frame;
		this.isGenericDataOutDirect = isGenericDataOutDirect;
	}

	@Override
	public ZigBeeModemMessageType getType()
	{
		if (isGenericDataOutDirect)
			return ZigBeeModemMessageType.GenericDataOutDirect;
		return ZigBeeModemMessageType.GenericDataOut;
	}

	public ASDUOutFrame getFrame()
	{
		return frame;
	}

	public void setFrame(ASDUOutFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public int _byteCount()
	{
		return frame == null ? 0 : frame.byteCount();
	}

	@Override
	public boolean _setFromBytes(byte[] bytes, int offset)
	{
		// The frame is made on demand so a bare instance can be parsed. A null frame reports zero
		// bytes and fails to serialize.
		if (frame == null)
			frame = new ASDUOutFrame();

		return frame.setFromBytes(bytes, offset);
	}

	@Override
	public boolean _insertAsBytes(byte[] bytes, int offset)
	{
		return frame == null ? false : frame.insertAsBytes(bytes, offset);
	}

}
