package com.belrarix.protocol.amm.resources;

/**
 * The bytes that frame a SmartAMM telegram on a UART: STX before, ETX after.
 */
public enum SmartAMMUartFraming {
	STX(0x02),
	ETX(0x03);

	private final int value;

	private SmartAMMUartFraming(int value) {
		this.value = value;
	}

	public byte value() {
		return (byte) value;
	}

	/**
	 * @return the framing byte, or null for a byte that is none
	 */
	public static SmartAMMUartFraming valueOf(byte value) {
		for (SmartAMMUartFraming framing : values()) {
			if (framing.value == (value & 0xFF)) {
				return framing;
			}
		}
		return null;
	}
}
