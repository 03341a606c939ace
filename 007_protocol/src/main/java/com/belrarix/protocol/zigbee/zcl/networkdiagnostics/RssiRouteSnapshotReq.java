package com.belrarix.protocol.zigbee.zcl.networkdiagnostics;

import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;

/**
 * A request for the neighbours and routes of the devices (Belrarix network diagnostics cluster):
 * the seconds a device may wait before it responds and between the packets of its response, two
 * bytes each. There is no byte reference; the fields are those the network snapshot tool reads.
 */
public class RssiRouteSnapshotReq extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The fields of the request. */
	public enum FieldId implements IFieldId {
		MAX_RESPONSE_DELAY, INTER_PACKET_DELAY
	}

	public RssiRouteSnapshotReq() {
		super("RSSI Route Snapshot Request", ZclCommand.RssiRouteSnapshotReq);
		field(FieldId.MAX_RESPONSE_DELAY, "Maximum response delay", 2, Format.UNSIGNED);
		field(FieldId.INTER_PACKET_DELAY, "Inter packet delay", 2, Format.UNSIGNED);
	}

	/**
	 * @return the seconds a device may wait before it responds
	 */
	public int getMaxResponseDelay() {
		return (int) getLong(FieldId.MAX_RESPONSE_DELAY);
	}

	/**
	 * @return the seconds a device may wait between the packets of its response
	 */
	public int getInterPacketDelay() {
		return (int) getLong(FieldId.INTER_PACKET_DELAY);
	}
}
