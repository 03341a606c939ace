package com.belrarix.protocol.amm.testApp.resources;

/**
 * The status of an embedded Linux test frame. There is no byte reference; 0x00
 * is success, as with ZigBee statuses.
 */
public enum GenericTestStatus {
	Success(0x00);

	private final int value;

	private GenericTestStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
