/*
 * Encodes and decodes the body of a control telegram: one command byte, then a sequence-number
 * byte for the three AKEP2 commands, then the AKEP2 object that matches the command. setFromBytes
 * reads the command first and uses it to choose and create the payload type, then hands it the
 * remaining bytes. insertAsBytes writes the header bytes, checks that the held payload fits the
 * command, and delegates the rest. byteCount sums the same parts. getAsSmartAMMTelegram wraps the
 * object in a Control telegram and sets the SAP addresses according to direction.
 */
package com.belrarix.amm.telegram.security;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;

public class SecurityControlData implements IByteSerializable
{
	private static final long serialVersionUID = -1L;

	/**
	 * These SAP ids are read by getAsSmartAMMTelegram when it addresses the telegram.
	 */
	public static int SERVER_IP_SAP_ID = 196;
	public static int GATEWAY_SAP_ID   = 80;


	private SecurityControlCommand command = SecurityControlCommand.Unknown;
	private int                    transactionSeqNo;

	/**
	 * Holds one of the three AKEP2 objects or null. All three typed setters write this one field,
	 * so setting one replaces any other.
	 */
	private IByteSerializable      payload;


	public SecurityControlData()
	{
		// Nothing.
	}
	public SecurityControlData(SecurityControlCommand command)
	{
		this.command = command;
	}


	@Override
	public boolean setFromBytes(byte[] data, int offset)
	{
		// Only one byte is required up front, because the full length depends on the command,
		// which is not known until it is read. The payload later checks its own length.
		if ((data == null) || (data.length - offset < 1))
			return false;

		// For example, byte 0x01 gives KeyNegotiationAKEP2Response and a sequence byte is read
		// next. Byte 0x84 has neither a sequence byte nor a payload.
		setCommand(SecurityControlCommand.valueOf(Tools.uByteToInt(data[offset++])));

		// Optional transaction sequence number.
		if (getCommand().hasTransactionSeqNo())
		{
			if (data.length - offset < 1)
				return false;
			setTransactionSeqNo(Tools.uByteToInt(data[offset++]));
		}

		// Create the payload matching the command.
		switch (getCommand())
		{
			case KeyNegotiationAKEP2Request:
				setAKEP2Request(new KeyNegotiationAKEP2Request());
				break;
			case KeyNegotiationAKEP2Response:
				setAKEP2Response(new KeyNegotiationAKEP2Response());
				break;
			case KeyNegotiationAKEP2Confirm:
				setAKEP2Confirm(new KeyNegotiationAKEP2Confirm());
				break;
			default:
				// Commands without a negotiation payload clear any payload left from earlier use,
				// so byteCount then reports 1.
				payload = null;
				break;	
		}

		boolean ok = true;
		if (payload != null)
		{
			// The payload parses from just past the header. A short remainder makes the whole call
			// return false, although the command and sequence number have already been stored.
			ok = payload.setFromBytes(data,  offset);
		}
		return ok;		
	}

	@Override
	public boolean insertAsBytes(byte[] data, int offset)
	{
		// byteCount includes the payload size, so this single check covers the whole record before
		// any byte is written.
		if ((data == null) || (data.length - offset < byteCount()))
			return false;

		Tools.insertIntAsBytes(getCommand().value(), data, offset++, 1, false);

		if (getCommand().hasTransactionSeqNo())
		{
			Tools.insertIntAsBytes(transactionSeqNo, data, offset++, 1, false);
		}
		
		// Optional check for correct payload.
		switch (getCommand())
		{
			case KeyNegotiationAKEP2Request:
				if (getAKEP2Request() == null)
					return false;
				break;
			case KeyNegotiationAKEP2Response:
				if (getAKEP2Response() == null)
					return false;
				break;
			case KeyNegotiationAKEP2Confirm:
				if (getAKEP2Confirm() == null)
					return false;
				break;
			default:
				// Commands with no defined payload must hold none, otherwise insertion is refused.
				if (payload != null)
					return false;
				break;	
		}

		boolean ok = true;
		if (payload != null)
		{
			ok = payload.insertAsBytes(data, offset);
		}
		return ok;
	}

	@Override
	public int byteCount()
	{
		// For example, a response with its payload counts 1 + 1 + 64 = 66 bytes, while a
		// payload-less Failure counts 1.
		int count = 1;
		if (getCommand().hasTransactionSeqNo())
			++count;
		if (payload != null)
			count += payload.byteCount();
		return count;
	}


	public SecurityControlCommand getCommand()
	{
		return command;
	}
	public void setCommand(SecurityControlCommand command)
	{
		this.command = command;
	}

	public int getTransactionSeqNo()
	{
		return transactionSeqNo;
	}
	public void setTransactionSeqNo(int transactionSeqNo)
	{
		this.transactionSeqNo = transactionSeqNo;
	}

	public KeyNegotiationAKEP2Request getAKEP2Request()
	{
		return ((payload != null) && (payload instanceof KeyNegotiationAKEP2Request) ? 
			(KeyNegotiationAKEP2Request)payload : null);
	}
	public void setAKEP2Request(KeyNegotiationAKEP2Request payload)
	{
		this.payload = payload;
	}

	public KeyNegotiationAKEP2Response getAKEP2Response()
	{
		return ((payload != null) && (payload instanceof KeyNegotiationAKEP2Response) ? 
			(KeyNegotiationAKEP2Response)payload : null);
	}
	public void setAKEP2Response(KeyNegotiationAKEP2Response payload)
	{
		this.payload = payload;
	}

	public KeyNegotiationAKEP2Confirm getAKEP2Confirm()
	{
		return ((payload != null) && (payload instanceof KeyNegotiationAKEP2Confirm) ? 
			(KeyNegotiationAKEP2Confirm)payload : null);
	}
	public void setAKEP2Confirm(KeyNegotiationAKEP2Confirm payload)
	{
		this.payload = payload;
	}


	/**
	 * When toGateway is true, the destination is 80 and the source is the generic SAP; otherwise
	 * the source is 80 and the destination is 196. If the telegram rejects this object as its
	 * payload, the method returns null.
	 */
	public SmartAMMTelegram getAsSmartAMMTelegram(boolean toGateway)
	{
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Control);

		// Default.
		if (toGateway)
		{
			telegram.destinationSAP(GATEWAY_SAP_ID);
			telegram.sourceSAP(SmartAMMTelegram.GENERIC_SAP_ID);
		}
		else
		{
			telegram.sourceSAP(GATEWAY_SAP_ID);
			telegram.destinationSAP(SERVER_IP_SAP_ID);
		}

		if (telegram.payload(this) == false)
		{
			telegram = null;
		}
		return telegram;
	}
}
