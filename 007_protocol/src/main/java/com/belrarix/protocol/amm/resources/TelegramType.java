package com.belrarix.protocol.amm.resources;

/**
 * The format of the telegram a transport carries.
 */
public enum TelegramType {
	SmartAMM_v3_v4(0),
	SmartAMM_v3_UartFrame(1),
	MEP(2),
	MEP_APP(3),
	MBus(4),
	GenericUartFrame(5),
	Unknown(0xFF);

	private final int value;

	private TelegramType(int value) {
		this.value = value;
	}

	public byte value() {
		return (byte) value;
	}
}
