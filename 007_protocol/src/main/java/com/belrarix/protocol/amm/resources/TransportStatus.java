package com.belrarix.protocol.amm.resources;

/**
 * The state of a telegram transport, as the transport carries it. A later state has a higher
 * priority, and a failure is final.
 */
public enum TransportStatus {
	Send(0x00, 1),
	Transmission(0x01, 2),
	Transmitted(0x02, 3),
	Delivered(0x03, 4),
	Received(0x04, 1),
	ReceivedAcked(0x05, 4),
	SendError(0x80, 5),
	TransmissionError(0x81, 5),
	DeliveryTimeout(0x82, 5),
	DestinationNotFound(0x83, 5),
	InvalidTelegramType(0x84, 5),
	Unknown(0xFF, 0);

	private final int value;
	private final int priority;

	private TransportStatus(int value, int priority) {
		this.value = value;
		this.priority = priority;
	}

	public byte value() {
		return (byte) value;
	}

	/**
	 * @return whether the transport failed
	 */
	public boolean isFailure() {
		return this != Unknown && value >= 0x80;
	}

	/**
	 * @return whether this status outranks the other, so that an update to the other is ignored
	 */
	public boolean isHigherPriority(TransportStatus other) {
		return other == null || priority > other.priority;
	}
}
