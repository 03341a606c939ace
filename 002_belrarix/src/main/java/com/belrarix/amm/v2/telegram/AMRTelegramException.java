package com.belrarix.amm.v2.telegram;

/**
 * Thrown when an AMR telegram cannot be built, for instance from bytes that hold none.
 */
public class AMRTelegramException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * What went wrong.
	 */
	public enum StatusCode {
		PARSE_ERROR
	}

	private final StatusCode statusCode;

	public AMRTelegramException(StatusCode statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
