package com.belrarix.protocol.zigbee.trustcenter;

import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.trustcenter.AuthorizeDeviceStatus;

/**
 * The trust center's answer to an authorize device request, laid out as the 002
 * TrustCenterAuthorizeDeviceResponse reads it: status, the device's EUI64 address and its network
 * address.
 */
public class TrustCenterAuthorizeDeviceResponse extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of an authorize device response. */
	public enum FieldId implements IFieldId {
		STATUS, DEVICE_ADDRESS, NWK_ADDRESS
	}

	public TrustCenterAuthorizeDeviceResponse() {
		super("Trust Center Authorize Device Response", ZigBeeModemMessageType.TrustCenterAuthDeviceResponse);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(AuthorizeDeviceStatus.class);
		field(FieldId.DEVICE_ADDRESS, "Device address", EUI64Address.LENGTH, Format.HEX);
		field(FieldId.NWK_ADDRESS, "Network address", ZigBeeNetworkAddress.LENGTH, Format.HEX);
	}
}
