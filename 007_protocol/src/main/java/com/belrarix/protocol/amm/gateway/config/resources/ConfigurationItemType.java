package com.belrarix.protocol.amm.gateway.config.resources;

/**
 * The type byte that starts a configuration item sent to or from the gateway's Configuration SAP.
 * <p>
 * GPRS_Service (0x01), EthernetWANConfig (0x06, the WAN configuration), Reset (0x7F) and
 * ForceUpdate (0xFC) have the values of the 002 {@link com.belrarix.amm.gateway.config.GatewayConfigType}.
 * The other "Set" types have no byte reference and take the next free values; a get request asks
 * for an item and is its type with bit 7 set.
 */
public enum ConfigurationItemType {
	GPRS_Service(0x01, false),
	EthernetWANConfig(0x06, false),
	WanFilterConfig(0x09, false),
	UplinkFlashQueueEnabled(0x0A, false),
	DebugTunnelServerConfig(0x0B, false),
	TimeZoneStringConfig(0x0C, false),
	NTPServerConfig(0x0D, false),
	Reset(0x7F, false),
	GetGPRS_Service(0x81, true),
	GetEthernetWANConfig(0x86, true),
	GetWanFilterConfig(0x89, true),
	GetUplinkFlashQueueEnabled(0x8A, true),
	GetDebugTunnelServerConfig(0x8B, true),
	GetTimeZoneStringConfig(0x8C, true),
	GetNTPServerConfig(0x8D, true),
	ForceUpdate(0xFC, false);

	private final int value;
	private final boolean getRequest;

	private ConfigurationItemType(int value, boolean getRequest) {
		this.value = value;
		this.getRequest = getRequest;
	}

	public int value() {
		return value;
	}

	/**
	 * @return whether the item asks the gateway for a configuration item, and so has no payload
	 */
	public boolean isGetRequest() {
		return getRequest;
	}
}
