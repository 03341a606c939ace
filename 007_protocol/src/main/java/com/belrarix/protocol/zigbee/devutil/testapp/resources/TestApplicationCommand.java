package com.belrarix.protocol.zigbee.devutil.testapp.resources;

/**
 * The commands of a device's test application (bits 0-6 of a test application frame's first
 * byte). There is no byte reference for the values.
 */
public enum TestApplicationCommand {
	SetTestMode(0x01),
	DebugLogLast(0x02),
	DebugLogIndex(0x03);

	private final int value;

	private TestApplicationCommand(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
