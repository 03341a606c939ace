package com.belrarix.protocol.zigbee.devutil.debugLog.resources;

/**
 * The sub error code of a debug log entry, which details its error code. There is no byte
 * reference for the codes; 0x00 is none given.
 */
public enum DebugLogEntrySubErrorCode {
	Unknown(0x00);

	private final int value;

	private DebugLogEntrySubErrorCode(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
