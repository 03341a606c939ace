/*
 * Encodes and decodes the body of a message telegram: a command byte, an always-present sequence
 * byte, and, for ChangePSKRequest only, a 16-byte PreSharedKey. Parsing derives the payload type
 * from the command. Writing refuses a payload that does not match the command.
 * getAsSmartAMMTelegram wraps the object in a Message telegram with direction-based SAP
 * addressing.
 */
package com.belrarix.amm.telegram.security;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;

public class SecurityMessageData implements IByteSerializable
{
	private static final long serialVersionUID = -1L;

	public static int SERVER_IP_SAP_ID = 196;
	public static int GATEWAY_SAP_ID   = 80;


	private SecurityMessageCommand command = SecurityMessageCommand.Unknown;
	private int                    transactionSeqNo;

	private IByteSerializable      payload;


	public SecurityMessageData()
	{
		// Nothing.
	}
	public SecurityMessageData(SecurityMessageCommand command, int transactionSeqNo)
	{
		this.transactionSeqNo = transactionSeqNo;
		this.command = command;
	}


	@Override
	public boolean setFromBytes(byte[] data, int offset)
	{
		// The minimum length comes from byteCount for the current state: 2 bytes for a fresh
		// object, but 18 if a key payload is still held from earlier use.
		if ((data == null) || (data.length - offset < byteCount()))
			return false;

		setCommand(SecurityMessageCommand.valueOf(Tools.uByteToInt(data[offset++])));
		setTransactionSeqNo(Tools.uByteToInt(data[offset++]));

		// Create the payload matching the command.
		switch (getCommand())
		{
			// Only ChangePSKRequest carries a payload. Every other code, including
			// ChangePSKResponse, drops any previous payload.
			case ChangePSKRequest:
				setPreSharedKeyPayload(new PreSharedKey());
				break;
			default:
				payload = null;
				break;	
		}

		boolean ok = true;
		if (payload != null)
		{
			ok = payload.setFromBytes(data,  offset);
		}
		return ok;			
	}

	@Override
	public boolean insertAsBytes(byte[] data, int offset)
	{
		if ((data == null) || (data.length - offset < byteCount()))
			return false;

		Tools.insertIntAsBytes(getCommand().value(), data, offset++, 1, false);
		Tools.insertIntAsBytes(transactionSeqNo, data, offset++, 1, false);

		// Optional check for correct payload.
		switch (getCommand())
		{
			// A ChangePSKRequest must hold a PreSharedKey object, while any other command must
			// hold no payload.
			case ChangePSKRequest:
				if (getPreSharedKeyPayload() == null)
					return false;
				break;
			default:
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
		// Two header bytes, so a ChangePSKRequest with its key counts 2 + 16 = 18 bytes.
		int count = 2;
		if (payload != null)
			count += payload.byteCount();
		return count;
	}


	public SecurityMessageCommand getCommand()
	{
		return command;
	}
	public void setCommand(SecurityMessageCommand command)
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

	/**
	 * The key payload stays private; callers see only the raw byte array through getPreSharedKey
	 * and setPreSharedKey.
	 */
	private PreSharedKey getPreSharedKeyPayload()
	{
		return ((payload != null) && (payload instanceof PreSharedKey) ? (PreSharedKey)payload : null);
	}
	private void setPreSharedKeyPayload(PreSharedKey payload)
	{
		this.payload = payload;
	}
	public byte[] getPreSharedKey()
	{
		PreSharedKey preSharedKeyPayload = getPreSharedKeyPayload();
		return ((preSharedKeyPayload != null) ? preSharedKeyPayload.getPreSharedKey() : null);
	}
	/**
	 * Setting a key also switches the command to ChangePSKRequest, so encoding will accept the
	 * payload. A key that is not 16 bytes leaves the PreSharedKey empty, and insertAsBytes then
	 * returns false.
	 */
	public void setPreSharedKey(byte[] psk)
	{
		setCommand(SecurityMessageCommand.ChangePSKRequest);
		setPreSharedKeyPayload(new PreSharedKey(psk));
	}


	/**
	 * Uses the same SAP addressing as the control data but builds a Message telegram. It returns
	 * null if the telegram refuses this object as its payload.
	 */
	public SmartAMMTelegram getAsSmartAMMTelegram(boolean toGateway)
	{
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
	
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
