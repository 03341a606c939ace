/*
 * Outcomes of encryption, decryption, authentication, key negotiation and PSK updates, some tied
 * to the SecurityControlCommand to report. Constants without an argument use the no-argument
 * constructor, which passes null, so isError is true exactly for the constants that carry a code.
 */
package com.belrarix.amm.crypto;

import com.belrarix.amm.telegram.security.SecurityControlCommand;

public enum CryptoResult {
	Encryption_Success,
	Encryption_Error(SecurityControlCommand.InvalidEncryption),
	Decryption_Success,
	Decryption_Error(SecurityControlCommand.InvalidEncryption),
	Authentication_Success,
	Authentication_IgnoreError,
	Authentication_Error(SecurityControlCommand.InvalidEncryption),
	NoSecurity_Success,
	NoSecurity_Error(SecurityControlCommand.UnencryptedTelegramNotAllowed),
	NoKey_Error(SecurityControlCommand.EncryptedTelegramNotSupported),
	MalformedTelegram_Error(SecurityControlCommand.MalformedEncryptionHeader),
	InvalidFrameCnt_Error(SecurityControlCommand.InvalidFrameCounter),
	KeyNegotiation_Success,
	KeyNegotiation_Done,
	KeyNegotiation_Error(SecurityControlCommand.KeyNegotiationFailure),
	KeyNegotiation_Ignore,
	PskUpdate_Done,
	PskUpdate_Error(SecurityControlCommand.Failure),
	PskUpdate_Ignore;
	
	private SecurityControlCommand errorCode;

	private CryptoResult()
	{
		this(null);
	}
	
	private CryptoResult(SecurityControlCommand errorCode)
	{
		this.errorCode = errorCode;
	}
	
	public boolean isError()
	{
		return (errorCode != null);
	}	
	
	/**
	 * Authentication_Success also counts as a successful decryption; Authentication_IgnoreError
	 * does not.
	 */
	public boolean isDecryptSuccess()
	{
		return ((this == Decryption_Success) || (this == Authentication_Success));
	}
	
	public SecurityControlCommand getErrorCode()
	{
		return errorCode;
	}

}
