package com.belrarix.protocol.amm.testApp.resources;

/**
 * The first byte of a message to or from the gateway's test application (the TestApp SAP): which
 * device's production test the message belongs to. There is no byte reference for the values.
 */
public enum TestAppMessageType {
	YogaHubTest(0x01),
	DevCom08ProductionTest(0x02),
	EmbeddedLinuxTest(0x03),
	Unknown(0xFF);

	private final int value;

	private TestAppMessageType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
