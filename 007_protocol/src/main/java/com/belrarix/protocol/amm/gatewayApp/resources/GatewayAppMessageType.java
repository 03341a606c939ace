package com.belrarix.protocol.amm.gatewayApp.resources;

/**
 * The first byte of a message to or from the gateway application (the GwApp SAP). Ping (0x01) is
 * the link check the singlegateway sends ({@link com.belrarix.protocol.amm.gateway.resources.PingMessageType});
 * the other values have no byte reference.
 */
public enum GatewayAppMessageType {
	Ping(0x01),
	TestApp(0x02),
	InitiateOTAUpgrade(0x03);

	private final int value;

	private GatewayAppMessageType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
