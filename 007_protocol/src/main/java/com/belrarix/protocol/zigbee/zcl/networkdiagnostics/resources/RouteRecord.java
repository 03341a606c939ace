package com.belrarix.protocol.zigbee.zcl.networkdiagnostics.resources;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

/**
 * A route in a {@link com.belrarix.protocol.zigbee.zcl.networkdiagnostics.RssiRouteSnapshotRsp}:
 * the network address of the destination and of the next hop. There is no byte reference; the
 * fields are those the network snapshot tool reads.
 */
public class RouteRecord extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the record. */
	public enum FieldId implements IFieldId {
		DEVICE, NEXT_HOP
	}

	public RouteRecord() {
		super("Route");
		field(FieldId.DEVICE, "Destination", ZigBeeNetworkAddress.LENGTH, Format.HEX);
		field(FieldId.NEXT_HOP, "Next hop", ZigBeeNetworkAddress.LENGTH, Format.HEX);
	}

	public ZigBeeNetworkAddress getDevice() {
		return ZigBeeNetworkAddress.unmarshall(getBytes(FieldId.DEVICE), 0);
	}

	public ZigBeeNetworkAddress getNextHop() {
		return ZigBeeNetworkAddress.unmarshall(getBytes(FieldId.NEXT_HOP), 0);
	}
}
