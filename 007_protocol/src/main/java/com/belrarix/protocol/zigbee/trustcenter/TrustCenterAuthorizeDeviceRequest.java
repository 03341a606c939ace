package com.belrarix.protocol.zigbee.trustcenter;

import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * A request to the trust center to let a device join, laid out as the 002
 * TrustCenterAuthorizeDeviceRequest writes it: the network address to send it to, the join permit
 * duration (0x00 off, 0xFF on, else seconds), the device's EUI64 address, and the installation
 * code info: the length of the code (0 revokes the authorization), then the code.
 */
public class TrustCenterAuthorizeDeviceRequest extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of an authorize device request. */
	public enum FieldId implements IFieldId {
		DESTINATION_NWK_ADDRESS, JOIN_PERMIT_DURATION, DEVICE_ADDRESS, INSTALLATION_CODE_LENGTH, INSTALLATION_CODE
	}

	public TrustCenterAuthorizeDeviceRequest() {
		super("Trust Center Authorize Device Request", ZigBeeModemMessageType.TrustCenterAuthDeviceRequest);
		field(FieldId.DESTINATION_NWK_ADDRESS, "Destination network address", ZigBeeNetworkAddress.LENGTH, Format.HEX);
		field(FieldId.JOIN_PERMIT_DURATION, "Join permit duration", 1, Format.HEX);
		field(FieldId.DEVICE_ADDRESS, "Device address", EUI64Address.LENGTH, Format.HEX);
		field(FieldId.INSTALLATION_CODE_LENGTH, "Installation code length", 1, Format.UNSIGNED)
				.computed(p -> p.getBytes(FieldId.INSTALLATION_CODE).length);
		field(FieldId.INSTALLATION_CODE, "Installation code", 0, Format.HEX).msb()
				.length((p, bytes, pos, end) -> (int) p.getLong(FieldId.INSTALLATION_CODE_LENGTH));
	}
}
