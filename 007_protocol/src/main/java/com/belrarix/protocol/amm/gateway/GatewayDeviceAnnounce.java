package com.belrarix.protocol.amm.gateway;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.zigbee.EUI64Address;

/**
 * The payload of a SmartAMM Id telegram, with which a gateway tells its id: its EUI64 address,
 * least significant byte first.
 */
public class GatewayDeviceAnnounce extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the announce. */
	public enum FieldId implements IFieldId {
		ID
	}

	public GatewayDeviceAnnounce() {
		super("Gateway Device Announce");
		field(FieldId.ID, "Id", EUI64Address.LENGTH, Format.HEX);
	}

	/**
	 * @return the gateway's address
	 */
	public EUI64Address getId() throws ProtocolPartException {
		return EUI64Address.unmarshall(getBytes(FieldId.ID), false);
	}
}
