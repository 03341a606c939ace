package com.belrarix.protocol.zigbee.zcl.networkdiagnostics;

import java.util.ArrayList;
import java.util.List;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.resources.NeighborRssiRecord;
import com.belrarix.protocol.zigbee.zcl.networkdiagnostics.resources.RouteRecord;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;

/**
 * One packet of a device's answer to a {@link RssiRouteSnapshotReq} (Belrarix network diagnostics
 * cluster): the number of neighbours the device has and of those in this packet, the number of
 * routes it has and of those in this packet, one byte each, then the neighbour records and the
 * route records of the packet. There is no byte reference; the fields are those the network
 * snapshot tool reads.
 */
public class RssiRouteSnapshotRsp extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The fields of the response. */
	public enum FieldId implements IFieldId {
		TOTAL_NUM_NEIGHBOR_RSSI, NUM_NEIGHBOR_RSSI, TOTAL_NUM_ROUTES, NUM_ROUTES
	}

	public RssiRouteSnapshotRsp() {
		super("RSSI Route Snapshot Response", ZclCommand.RssiRouteSnapshotRsp);
		field(FieldId.TOTAL_NUM_NEIGHBOR_RSSI, "Total number of neighbours", 1, Format.UNSIGNED);
		field(FieldId.NUM_NEIGHBOR_RSSI, "Number of neighbours", 1, Format.UNSIGNED)
				.computed(p -> ((RssiRouteSnapshotRsp) p).count(NeighborRssiRecord.class));
		field(FieldId.TOTAL_NUM_ROUTES, "Total number of routes", 1, Format.UNSIGNED);
		field(FieldId.NUM_ROUTES, "Number of routes", 1, Format.UNSIGNED).computed(p -> ((RssiRouteSnapshotRsp) p).count(RouteRecord.class));
		payloadList(NeighborRssiRecord.class);
	}

	private int count(Class<? extends IProtocolPart> recordClass) {
		int count = 0;
		for (IProtocolPart part : getPayloadParts()) {
			count += recordClass.isInstance(part) ? 1 : 0;
		}
		return count;
	}

	/**
	 * The payload list holds the neighbour records; the route records follow it.
	 */
	@Override
	protected int payloadEnd(byte[] bytes, int payloadStart, int tailStart) throws ProtocolPartException {
		int end = payloadStart + NeighborRssiRecord.LENGTH * (int) getLong(FieldId.NUM_NEIGHBOR_RSSI);
		if (end > tailStart) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Too few bytes for the neighbours of " + getProtocolName());
		}
		return end;
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		int pos = super.decode(bytes, position, end);
		List<IProtocolPart> records = new ArrayList<IProtocolPart>(getPayloadParts());
		for (long i = getLong(FieldId.NUM_ROUTES); i > 0; i--) {
			RouteRecord route = new RouteRecord();
			pos = route.decode(bytes, pos, end);
			records.add(route);
		}
		setPayloadParts(records);
		return pos;
	}

	@Override
	protected Class<? extends IProtocolPart> payloadClassNamed(String protocolName) throws ProtocolPartException {
		return new RouteRecord().getProtocolName().equalsIgnoreCase(protocolName) ? RouteRecord.class : super.payloadClassNamed(protocolName);
	}

	public int getTotalNumNeighborRSSI() {
		return (int) getLong(FieldId.TOTAL_NUM_NEIGHBOR_RSSI);
	}

	public int getNumNeighborRSSI() {
		return (int) getLong(FieldId.NUM_NEIGHBOR_RSSI);
	}

	public int getTotalNumRoutes() {
		return (int) getLong(FieldId.TOTAL_NUM_ROUTES);
	}

	public int getNumRoutes() {
		return (int) getLong(FieldId.NUM_ROUTES);
	}
}
