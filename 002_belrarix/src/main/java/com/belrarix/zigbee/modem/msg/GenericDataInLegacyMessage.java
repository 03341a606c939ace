/*
 * Works like GenericDataInMessage for frame handling, sizing and serialization, all of it
 * inherited, but reports GenericDataOut as its message type instead of GenericDataIn.
 */
package com.belrarix.zigbee.modem.msg;

import com.belrarix.zigbee.asdu.ASDUInFrame;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

public class GenericDataInLegacyMessage extends GenericDataInMessage
{
	private static final long serialVersionUID = -7960574375527138116L;

	public GenericDataInLegacyMessage()
	{
		super(null);
	}

	public GenericDataInLegacyMessage(ASDUInFrame frame)
	{
		super(frame);
	}

	@Override
	public ZigBeeModemMessageType getType()
	{
		return ZigBeeModemMessageType.GenericDataOut;
	}
}
