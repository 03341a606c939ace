package com.belrarix.protocol.mbus.flonidan.resources;

/**
 * What a Flonidan message (FMPDU) carries, and which way it goes: M2Z from the meter to the ZigBee
 * module, Z2M from the module to the meter.
 */
public enum FMPDUType {
	FirmwareUpgrade(0x00),
	InfoControl_M2Z(0x01),
	InfoControl_Z2M(0x02),
	ZigBeeApp_M2Z(0x03),
	ZigBeeApp_Z2M(0x04),
	Unknown(0xFF);

	private final int value;

	private FMPDUType(int value) {
		this.value = value;
	}

	public byte value() {
		return (byte) value;
	}
}
