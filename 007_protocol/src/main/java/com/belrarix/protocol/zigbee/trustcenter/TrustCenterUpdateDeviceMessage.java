package com.belrarix.protocol.zigbee.trustcenter;

import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.trustcenter.TrustCenterDeviceStatus;

/**
 * The trust center's news of a device that joined, rejoined or left, laid out as the 002
 * TrustCenterUpdateDeviceMessage reads it: the parent's EUI64 address, the device's EUI64 address,
 * its network address and the status.
 */
public class TrustCenterUpdateDeviceMessage extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of an update device message. */
	public enum FieldId implements IFieldId {
		PARENT_ADDRESS, DEVICE_ADDRESS, NWK_ADDRESS, STATUS
	}

	public TrustCenterUpdateDeviceMessage() {
		super("Trust Center Update Device", ZigBeeModemMessageType.TrustCenterUpdateDevice);
		field(FieldId.PARENT_ADDRESS, "Parent address", EUI64Address.LENGTH, Format.HEX);
		field(FieldId.DEVICE_ADDRESS, "Device address", EUI64Address.LENGTH, Format.HEX);
		field(FieldId.NWK_ADDRESS, "Network address", ZigBeeNetworkAddress.LENGTH, Format.HEX);
		field(FieldId.STATUS, "Status", 1, Format.ENUM).enumOf(TrustCenterDeviceStatus.class);
	}

	public EUI64Address getParentAddress() {
		return EUI64Address.unmarshall(getBytes(FieldId.PARENT_ADDRESS), false);
	}

	/**
	 * @return the status, Unknown for a value that names none
	 */
	public TrustCenterDeviceStatus getStatus() {
		return TrustCenterDeviceStatus.getByValue((int) getLong(FieldId.STATUS));
	}
}
