/*
 * Enumerates the auxiliary header kinds with their one-byte wire code, whether the payload is
 * encrypted, whether an encryption header is present, and fixed header and trailer lengths in
 * bytes. The static valueOf(int) maps a received code back to a constant.
 */
package com.belrarix.amm.telegram;

import java.util.HashMap;

public enum AuxHeaderType
{
	// Plain encrypted payload.
	AES128Encryption(0x00, true, true, 4, 4),
	AES128Encryption_Decrypted(0x40, false, true, 4, 4),
	AES128Authentication(0x01, false, true, 4, 4),

	Id(0x10, false, false, 8, 0),
	Timestamp(0x11, false, false, 4, 0),

	Unknown(0xFF, false, false, 0, 0);


	private int 	val;
	private boolean encryptedPayload;	
	private boolean encryptionHeader;
	private int 	headerLength;
	private int 	trailerLength;


	private AuxHeaderType(int val, boolean encryptedPayload, boolean encryptionHeader, int headerLength, int trailerLength)
	{
		this.val = val;
		this.encryptedPayload = encryptedPayload;
		this.encryptionHeader = encryptionHeader;
		this.headerLength  = headerLength;
		this.trailerLength = trailerLength;
	}

	public int value()
	{
		return val;
	}
	
	public boolean isEncryptedPayload()
	{
		return encryptedPayload;
	}

	public boolean isEncryptionHeader()
	{
		return encryptionHeader;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getTrailerLength()
	{
		return trailerLength;
	}

	private static HashMap<Integer, AuxHeaderType> map = null; 

	/**
	 * The lookup map is built lazily on the first call, and synchronized keeps two threads from
	 * building it at once. For example, valueOf(0x40) returns AES128Encryption_Decrypted, while an
	 * unlisted code such as 0x05 falls back to Unknown, as does 0xFF itself.
	 */
	public synchronized static AuxHeaderType valueOf(int val)
	{
		if (map == null)
		{
			map = new HashMap<Integer, AuxHeaderType>();
			for (AuxHeaderType e : AuxHeaderType.values())
				map.put(e.val, e);
		}
		AuxHeaderType t = map.get(val);
		return (t != null) ? t : Unknown;
	}
}
