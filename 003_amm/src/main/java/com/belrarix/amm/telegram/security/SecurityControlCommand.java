/*
 * Lists the security control command codes: 0–2 for the three AKEP2 key negotiation steps,
 * 0x80–0x87 for the remaining commands, and Unknown at 0xFF. valueOf maps a received byte back to
 * a constant.
 */
package com.belrarix.amm.telegram.security;

import java.util.HashMap;

public enum SecurityControlCommand
{
	KeyNegotiationAKEP2Request(0),
	KeyNegotiationAKEP2Response(1),
	KeyNegotiationAKEP2Confirm(2),

	Failure(0x80),
	UnencryptedTelegramNotAllowed(0x81),
	EncryptedTelegramNotSupported(0x82),
	InvalidEncryption(0x83),
	InvalidFrameCounter(0x84),
	MalformedEncryptionHeader(0x85),
	KeyNegotiationFailure(0x86),
	KeyNegotiationTimeout(0x87),

	Unknown(0xFF);


	private int val;

	private SecurityControlCommand(int val)
	{
		this.val = val;
	}

	public int value()
	{
		return val;
	}


	/**
	 * Only the three negotiation steps carry a transaction sequence byte. SecurityControlData
	 * relies on this when it parses, writes and sizes a record.
	 */
	public boolean hasTransactionSeqNo()
	{
		return ((this == KeyNegotiationAKEP2Request) || (this == KeyNegotiationAKEP2Response) ||
			(this == KeyNegotiationAKEP2Confirm));
	}


	private static HashMap<Integer, SecurityControlCommand> map = null; 

	/**
	 * The map is built on first use under the class lock. Any code not in the table, such as 0x03,
	 * yields Unknown.
	 */
	public synchronized static SecurityControlCommand valueOf(int code)
	{
		if (map == null)
		{
			map = new HashMap<Integer, SecurityControlCommand>();
			for (SecurityControlCommand e : SecurityControlCommand.values())
				map.put(e.val, e);
		}
		SecurityControlCommand t = map.get(code);
		return ((t != null) ? t : Unknown);
	}
}
