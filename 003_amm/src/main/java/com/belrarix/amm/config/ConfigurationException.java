/*
 * Checked exception for configuration errors: ConfigurationWrapper wraps the library's load and
 * conversion failures in it, and the constructors taking no message fall back to a fixed default
 * text.
 */
package com.belrarix.amm.config;

public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 3935901214569473975L;
	
	private static final String DEFAULT_MESSAGE = "A configuration error occured!!";
	
	public ConfigurationException() {
		super(DEFAULT_MESSAGE);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(DEFAULT_MESSAGE, cause);
	}

}
