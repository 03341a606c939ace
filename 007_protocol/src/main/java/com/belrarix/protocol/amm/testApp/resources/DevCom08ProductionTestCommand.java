package com.belrarix.protocol.amm.testApp.resources;

import com.belrarix.protocol.EnumValue;

/**
 * The commands of a DevCom08 production test frame. There is no byte reference for the commands; the two
 * here stand in until the device's test specification gives the list.
 */
public enum DevCom08ProductionTestCommand implements EnumValue {
	GetVersion(0x01),
	SelfTest(0x02),
	Unknown(0xFF);

	private final int value;

	private DevCom08ProductionTestCommand(int value) {
		this.value = value;
	}

	@Override
	public int value() {
		return value;
	}

	@Override
	public int byteLength() {
		return 1;
	}
}
