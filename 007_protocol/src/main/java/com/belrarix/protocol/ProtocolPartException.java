package com.belrarix.protocol;

/**
 * Thrown when a protocol part cannot be decoded, encoded, edited or sent.
 */
public class ProtocolPartException extends Exception {
	private static final long serialVersionUID = 1L;

	/** What went wrong. */
	public enum ErrorCode {
		GENERIC_ERROR, INVALID_INPUT, TRANSMIT_FAILURE
	}

	private final ErrorCode errorCode;

	public ProtocolPartException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
