package com.belrarix.protocol.mbus.resources;

/**
 * The function of an M-Bus C field (EN 13757-2 and -4). In a message from the primary station (bit
 * 6 set) the FCB bit (0x20) does not change the function; in one from the secondary station
 * neither do the ACD (0x20) and DFC (0x10) bits.
 */
public enum ControlField {
	SND_NKE(0x40),
	SND_UD(0x53),
	SND_UD2(0x43),
	SND_NR(0x44),
	SND_IR(0x46),
	ACC_NR(0x47),
	REQ_UD1(0x5A),
	REQ_UD2(0x5B),
	ACK(0x00),
	CNF_IR(0x06),
	RSP_UD(0x08),
	Unknown(-1);

	private static final int PRIMARY = 0x40;

	private final int value;

	private ControlField(int value) {
		this.value = value;
	}

	/**
	 * @return the C field with the FCB, ACD and DFC bits clear
	 */
	public int value() {
		return value;
	}

	/**
	 * @return the function of the C field, or {@link #Unknown}
	 */
	public static ControlField valueOf(int controlField) {
		int function = (controlField & PRIMARY) != 0 ? controlField & 0x5F : controlField & 0x4F;
		for (ControlField field : values()) {
			if (field.value == function) {
				return field;
			}
		}
		return Unknown;
	}
}
