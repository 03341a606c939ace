package com.belrarix.protocol.zigbee.devutil.testapp.resources;

/**
 * The test mode a SetTestMode request puts a device in. There is no byte reference for the
 * values.
 */
public enum TestMode {
	/** Test mode, with the application still running. */
	TestModeAllowRunApp(0x01);

	private final int value;

	private TestMode(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
