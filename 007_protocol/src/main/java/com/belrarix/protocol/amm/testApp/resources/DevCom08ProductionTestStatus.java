package com.belrarix.protocol.amm.testApp.resources;

/**
 * The status of a DevCom08 production test frame. There is no byte reference; 0x00
 * is success, as with ZigBee statuses.
 */
public enum DevCom08ProductionTestStatus {
	Success(0x00);

	private final int value;

	private DevCom08ProductionTestStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
