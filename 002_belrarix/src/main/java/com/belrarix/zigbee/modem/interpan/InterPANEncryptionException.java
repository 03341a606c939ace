/*
 * Checked exception raised by InterPANEncryptionSession when the AES engine fails, when content is
 * not AES protected or carries no data, or when a remote counter does not increase; the cause
 * constructors keep the engine's error.
 */
package com.belrarix.zigbee.modem.interpan;

/**
 * Generated when an error occurs during encrypt or decrypt operation.
 * 
 */
public class InterPANEncryptionException extends Exception {

	private static final long serialVersionUID = -7233645664318575752L;

	public InterPANEncryptionException() {
		super();
	}

	public InterPANEncryptionException(String message, Throwable cause) {
		super(message, cause);
	}

	public InterPANEncryptionException(String message) {
		super(message);
	}

	public InterPANEncryptionException(Throwable cause) {
		super(cause);
	}

	
	
}
