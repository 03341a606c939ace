package com.belrarix.protocol.echelon;

/**
 * What an MEP application message is: an alert, a request or a response.
 */
public enum MEPAppLayerType {
	isAlert(0x00),
	isRequest(0x01),
	isResponse(0x02);

	private final int value;

	private MEPAppLayerType(int value) {
		this.value = value;
	}

	public byte value() {
		return (byte) value;
	}
}
