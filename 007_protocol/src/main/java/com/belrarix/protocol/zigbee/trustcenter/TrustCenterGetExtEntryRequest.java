package com.belrarix.protocol.zigbee.trustcenter;

import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * A request for the extended trust center entry of a device. 002 has no such request; its layout
 * is taken as that of the get entry request in its address form (002
 * TrustCenterGetEntryRequest): the number of entries, 1, then the device's EUI64 address.
 */
public class TrustCenterGetExtEntryRequest extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of a get extended entry request. */
	public enum FieldId implements IFieldId {
		NUMBER_OF_ENTRIES, MAC_ADDRESS
	}

	public TrustCenterGetExtEntryRequest() {
		super("Trust Center Get Ext Entry Request", ZigBeeModemMessageType.TrustCenterGetExtEntryRequest);
		field(FieldId.NUMBER_OF_ENTRIES, "Number of entries", 1, Format.UNSIGNED).initial(1);
		field(FieldId.MAC_ADDRESS, "MAC address", EUI64Address.LENGTH, Format.HEX);
	}

	public void setMacAddress(EUI64Address address) {
		setBytes(FieldId.MAC_ADDRESS, address.toByteArray(false));
	}
}
