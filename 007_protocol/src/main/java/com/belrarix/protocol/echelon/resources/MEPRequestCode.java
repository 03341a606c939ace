package com.belrarix.protocol.echelon.resources;

/**
 * The service an MEP request asks for: the partial table read and write by offset of ANSI C12.18 /
 * C12.22 (<code>pread-offset</code> 0x3F, <code>pwrite-offset</code> 0x4F).
 */
public enum MEPRequestCode {
	PartialTableRead(0x3F),
	PartialTableWrite(0x4F);

	private final int value;

	private MEPRequestCode(int value) {
		this.value = value;
	}

	public byte value() {
		return (byte) value;
	}
}
