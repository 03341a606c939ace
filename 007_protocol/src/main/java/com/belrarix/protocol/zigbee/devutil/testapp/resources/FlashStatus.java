package com.belrarix.protocol.zigbee.devutil.testapp.resources;

/**
 * Whether a device could read its debug log from flash. There is no byte reference for the
 * values; 0x00 is success, as with ZigBee statuses.
 */
public enum FlashStatus {
	FlashContactOk(0x00),
	/** The device must be in test mode first. */
	NotAllowed(0x01);

	private final int value;

	private FlashStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
