/*
 * Holds the fields of a ZCL frame header and converts them to and from wire bytes: a frame control
 * byte, an optional two-byte manufacturer code, a one-byte transaction number and the command
 * byte. The control byte packs the frame type in bits 0-1 and the manufacturer-specific, direction
 * and disable-default-response flags in bits 2, 3 and 4. setFrameControl and getFrameControl
 * translate between that byte and the boolean fields. Because the header length depends on the
 * manufacturer-specific flag, byteCount is only meaningful once that flag is set.
 */
package com.belrarix.zigbee.zcl;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;

/** Zigbee Cluster Library
 * ZCL frame header, as used by most ZCL frames
 */
public class ZclHeader implements IByteSerializable
{
	private static final long serialVersionUID = 2925912941874966341L;
	private byte frameType;
	private boolean manufacturerSpecific;
	private boolean direction;
	private boolean disableDefaultResponse;
	
	private int manufacturerCode;
	private int transactionNB;
	private byte commandByte;
	
	public ZclHeader()
	{
	}
		
	@Override
	public boolean insertAsBytes(byte[] bytes, int offset)
	{
		bytes[offset++] = getFrameControl();
		if(manufacturerSpecific)
		{
			Tools.insertIntAsBytes(manufacturerCode, bytes, offset, 2, false);
			offset += 2;
		}
		Tools.insertIntAsBytes(transactionNB, bytes, offset++, 1, false);
		Tools.insertIntAsBytes(commandByte, bytes, offset, 1, false);
		return true;
	}
	
	public static ZclHeader unmarshall(byte[] bytes, int offset)
	{
		ZclHeader res = new ZclHeader();
		// The result of setFromBytes is ignored, so a short buffer still returns a header holding
		// whatever fields were decoded.
		res.setFromBytes(bytes, offset);
		return res;
	}
	
	@Override
	public boolean setFromBytes(byte[] bytes, int offset)
	{
		if (bytes == null || offset < 0 || offset >= bytes.length)
			return false;
		// The control byte is decoded first because it decides whether byteCount is 3 or 5. A
		// short buffer therefore returns false with the flags already overwritten.
		setFrameControl(bytes[offset]);
		if (bytes.length - offset < byteCount())
			return false;
		offset++;
		if(manufacturerSpecific)
		{
			manufacturerCode = Tools.getIntFromBytes(bytes, offset, 2, false);
			offset += 2;
		}
		transactionNB = Tools.getIntFromBytes(bytes, offset++, 1, false);
		commandByte = bytes[offset++];
		return true;
	}
	
	public ZclCommand getCommand()
	{
		return ZclCommand.getByValue(commandByte);
	}
	
	public void setCommand(ZclCommand cmd)
	{
		commandByte = cmd.value();
	}

	public byte getCommandByte()
	{
		return commandByte;
	}
	
	public void setCommandByte(byte commandByte) 
	{
		this.commandByte = commandByte;
	}

	public boolean isDirection()
	{
		return direction;
	}

	/**
	 * A set direction bit is read as a response and a clear one as a request.
	 */
	public boolean isDirectionResponse()
	{
		return isDirection();
	}

	public boolean isDirectionRequest()
	{
		return !isDirection();
	}

	public void setDirection(boolean direction) 
	{
		this.direction = direction;
	}

	public boolean isDisableDefaultResponse()
	{
		return disableDefaultResponse;
	}

	public void setDisableDefaultResponse(boolean disableDefaultResponse)
	{
		this.disableDefaultResponse = disableDefaultResponse;
	}

	public byte getFrameType()
	{
		return frameType;
	}

	public void setFrameType(byte type)
	{
		// Only the low two bits are kept, so setFrameType(5) stores 1.
		frameType = (byte) (type & 3);
		return;
	}
	
	/** Sets all the frame flag fields from a FCF byte */
	public void setFrameControl(byte frameControl)
	{
		frameType = (byte) (frameControl & 3);
		manufacturerSpecific = (frameControl & (1 << 2)) != 0 ;
		direction = (frameControl & (1 << 3)) != 0 ;
		disableDefaultResponse = (frameControl & (1 << 4)) != 0 ;
	}
	
	/** Composes a Frame Control byte from the current flag values */
	public byte getFrameControl()
	{
		byte res = (byte) (frameType & 3);
		if (manufacturerSpecific)
			res |= 1 << 2;
		if (direction)
			res |= 1 << 3;
		if(disableDefaultResponse)
			res |= 1 << 4;
		return res;
	}

	@Override
	public int byteCount()
	{
		// One byte each for frame control, transaction number and command, plus two for the
		// manufacturer code when present. For example, control byte 0x04 sets the manufacturer
		// flag and gives 5.
		return (manufacturerSpecific ? 2 : 0) + 2 + 1;
	}

	public int getManufacturerCode()
	{
		return manufacturerCode;
	}

	public void setManufacturerCode(int manufacturerCode)
	{
		this.manufacturerCode = manufacturerCode;
	}

	public boolean isManufacturerSpecific()
	{
		return manufacturerSpecific;
	}

	public void setManufacturerSpecific(boolean manufacturerSpecific)
	{
		this.manufacturerSpecific = manufacturerSpecific;
	}

	public int getTransactionNB()
	{
		return transactionNB;
	}

	public void setTransactionNB(int transactionNB)
	{
		this.transactionNB = transactionNB;
	}
}
