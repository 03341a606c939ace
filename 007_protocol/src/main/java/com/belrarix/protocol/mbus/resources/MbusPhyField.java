package com.belrarix.protocol.mbus.resources;

/**
 * The bytes that mark M-Bus frames (EN 13757-2): the start of a short frame (0x10) and of a long or
 * control frame (0x68), the stop byte (0x16), the single character acknowledge (0xE5) and the
 * wake-up byte (0x55), which stand alone. The header is the bytes of a frame before its C field,
 * the trailer the checksum and the stop byte.
 */
public enum MbusPhyField {
	STX_SHORT(0x10, 1, 2),
	STX_LONG(0x68, 4, 2),
	STX_ETX(0x16, 0, 0),
	STATUS_OK(0xE5, 1, 0),
	WAKEUP(0x55, 1, 0),
	Unknown(0x00, 0, 0);

	private final int value;
	private final int headerLength;
	private final int trailerLength;

	private MbusPhyField(int value, int headerLength, int trailerLength) {
		this.value = value;
		this.headerLength = headerLength;
		this.trailerLength = trailerLength;
	}

	public byte value() {
		return (byte) value;
	}

	/**
	 * @return the number of bytes of a frame before its C field, or 1 for a byte that stands alone
	 */
	public int getHeaderLength() {
		return headerLength;
	}

	/**
	 * @return the number of bytes of a frame after its data: checksum and stop byte
	 */
	public int getTrailerLength() {
		return trailerLength;
	}

	public boolean isStartByte() {
		return this == STX_SHORT || this == STX_LONG;
	}

	public boolean isEndByte() {
		return this == STX_ETX;
	}

	/**
	 * @return whether the byte is a frame on its own
	 */
	public boolean isSingleByte() {
		return this == STATUS_OK || this == WAKEUP;
	}

	/**
	 * @return the marker the byte is, or {@link #Unknown}
	 */
	public static MbusPhyField valueOf(byte value) {
		for (MbusPhyField field : values()) {
			if (field != Unknown && field.value == (value & 0xFF)) {
				return field;
			}
		}
		return Unknown;
	}
}
