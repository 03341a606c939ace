package com.belrarix.protocol.zigbee.trustcenter.resources;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

/**
 * One entry of a trust center get entry response: a device's EUI64 address and its network
 * address, as the 002 TrustCenterGetEntryResponse reads them.
 */
public class TrustCenterTableEntry extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a trust center table entry. */
	public enum FieldId implements IFieldId {
		MAC_ADDRESS, NWK_ADDRESS
	}

	public TrustCenterTableEntry() {
		super("Trust Center Table Entry");
		field(FieldId.MAC_ADDRESS, "MAC address", EUI64Address.LENGTH, Format.HEX);
		field(FieldId.NWK_ADDRESS, "Network address", ZigBeeNetworkAddress.LENGTH, Format.HEX);
	}

	public EUI64Address getMacAddress() {
		return EUI64Address.unmarshall(getBytes(FieldId.MAC_ADDRESS), false);
	}

	public ZigBeeNetworkAddress getNwkAddress() {
		return ZigBeeNetworkAddress.unmarshall(getBytes(FieldId.NWK_ADDRESS), 0);
	}
}
