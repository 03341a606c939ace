package com.belrarix.protocol.zigbee.zcl.networkdiagnostics.resources;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.zigbee.resources.LinkQuality;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

/**
 * A neighbour in a {@link com.belrarix.protocol.zigbee.zcl.networkdiagnostics.RssiRouteSnapshotRsp}:
 * its network address, the link quality of what the device receives from it and the receive and
 * transmit link costs. There is no byte reference; the fields are those the network snapshot tool
 * reads.
 */
public class NeighborRssiRecord extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the record. */
	public enum FieldId implements IFieldId {
		NEIGHBOR_DEVICE, RSSI, RX_LINK_COST, TX_LINK_COST
	}

	/** The number of bytes of a record. */
	public static final int LENGTH = 5;

	public NeighborRssiRecord() {
		super("Neighbour");
		field(FieldId.NEIGHBOR_DEVICE, "Neighbour device", ZigBeeNetworkAddress.LENGTH, Format.HEX);
		field(FieldId.RSSI, "Link quality", 1, Format.UNSIGNED);
		field(FieldId.RX_LINK_COST, "Receive link cost", 1, Format.UNSIGNED);
		field(FieldId.TX_LINK_COST, "Transmit link cost", 1, Format.UNSIGNED);
	}

	public ZigBeeNetworkAddress getNeighborDevice() {
		return ZigBeeNetworkAddress.unmarshall(getBytes(FieldId.NEIGHBOR_DEVICE), 0);
	}

	public LinkQuality getRSSI() {
		return new LinkQuality((int) getLong(FieldId.RSSI));
	}

	public int getRxLinkCost() {
		return (int) getLong(FieldId.RX_LINK_COST);
	}

	public int getTxLinkCost() {
		return (int) getLong(FieldId.TX_LINK_COST);
	}
}
