package com.belrarix.protocol.zigbee.resources;

/**
 * ZigBee manufacturer codes, as a manufacturer specific ZCL frame carries them. None stands for a
 * frame that is not manufacturer specific. No list of codes is at hand here: the values of
 * Belrarix and Kamstrup are stand-ins until they are checked against the ZigBee Alliance's
 * manufacturer code list.
 */
public enum ManufacturerCode {
	Unknown(-1),
	None(0x0000),
	Belrarix(0x1201),
	Kamstrup(0x1202);

	private final int value;

	private ManufacturerCode(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
