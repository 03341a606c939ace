/*
 * Holds one decoded attribute value with its data type and status. getValue turns the integer
 * types into a Long and returns null for other types.
 */
package com.belrarix.zigbee.zcl.readattributes;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.zcl.AttributeStatus;
import com.belrarix.zigbee.zcl.ZclDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZclAttribute
{
	private static Logger log = LoggerFactory.getLogger(ZclAttribute.class);

	private ZclDataType dataType;
	private byte[] data;
	private AttributeStatus status;
	
	public void setAttribute(ZclDataType type, byte[] dataBytes)
	{
		setAttribute(type, dataBytes, AttributeStatus.Success);
		return;
	}
	
	public AttributeStatus getAttributeStatus()
	{
		return status;
	}
	
	public void setAttribute(ZclDataType type, byte[] dataBytes, AttributeStatus state)
	{
		dataType = type;
		data = dataBytes;
		status = state;
		return;
	}
	
	public ZclDataType getDataType()
	{
		return dataType;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public Long getValue()
	{
		// setAttribute must run first, since switching on a null dataType throws
		// NullPointerException.
		switch (dataType)
		{
		case Int8:
		case Int16:
		case Int24:
		case Int32:
		case Int40:
		case Int48:
		case Int56:
		case Int64:
			// Shifting the value to the top of the long and back with an arithmetic shift
			// sign-extends it. For example, Int8 data 0xff reads as 255, and 255 << 56 >> 56 gives
			// -1.
			return (Tools.getLongFromBytes(data, 0, dataType.length(), false) << (64 - 8 * dataType.length()))
					>> (64 - 8 * dataType.length());
		case UInt8:
		case UInt16:
		case UInt24:
		case UInt32:
		case UInt40:
		case UInt48:
		case UInt56:
			// The mask drops anything above the type's width, for example 0xff for UInt8.
			return Tools.getLongFromBytes(data, 0, dataType.length(), false) & ((1L << (8 * dataType.length())) - 1);
		default:
			// Other data types are not converted
			return null;
		}
	}
}
