package com.belrarix.protocol.zigbee.resources;

/**
 * The endpoints of Belrarix devices and of the gateway's modem. The ZDO endpoint is 0 (ZigBee
 * specification); the metering endpoint 1, the generic endpoint 0xFF and the ESP endpoint 0xC0 are
 * those the 002 ZigBeeDeviceProxy and ZigBeeInterPANModemProxy use. The other gateway endpoints
 * follow the ESP endpoint; no reference for their numbers is at hand.
 */
public enum BelrarixEndpoint {
	ZDO_EP(0x00),
	DP_Metering_EP(0x01),
	DP_ESP_EP(0xC0),
	DP_GasESP_EP(0xC1),
	DP_CombinedInterface_EP(0xC2),
	DP_StdBackend_EP(0xC3),
	DP_Generic_EP(0xFF);

	private final int value;

	private BelrarixEndpoint(int value) {
		this.value = value;
	}

	public byte value() {
		return (byte) value;
	}
}
