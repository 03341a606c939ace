package com.belrarix.protocol.zigbee.zdp;

import com.belrarix.protocol.zigbee.resources.BelrarixEndpoint;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * A ZDP Bind_req or Unbind_req (ZigBee specification; fields in the order of the 002
 * ZDPBindRequest): the transaction sequence number, the source IEEE address, source endpoint and
 * cluster id of the binding, the destination address mode (0x01 group, 0x03 IEEE), the destination
 * address, and with an IEEE address the destination endpoint.
 */
public class ZDPBindEntry extends AbstractZDPMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of a bind request. */
	public enum FieldId implements IFieldId {
		SOURCE_ADDRESS, SOURCE_END_POINT, CLUSTER_ID, DESTINATION_ADDRESS_MODE, DESTINATION_ADDRESS, DESTINATION_END_POINT
	}

	/**
	 * @param messageType Bind_req or Unbind_req
	 */
	public ZDPBindEntry(ZDPMessageTypes messageType, boolean isRequest) {
		super(messageType, isRequest, ZDPMessageTypes.Bind_req, ZDPMessageTypes.Unbind_req);
		field(FieldId.SOURCE_ADDRESS, "Source address", EUI64Address.LENGTH, Format.HEX);
		field(FieldId.SOURCE_END_POINT, "Source endpoint", 1, Format.HEX);
		field(FieldId.CLUSTER_ID, "Cluster id", 2, Format.HEX);
		field(FieldId.DESTINATION_ADDRESS_MODE, "Destination address mode", 1, Format.ENUM).enumOf(AddressMode.class)
				.initial(AddressMode.EUI.value());
		field(FieldId.DESTINATION_ADDRESS, "Destination address", 0, Format.HEX).length((p, bytes, pos, end) -> ((ZDPBindEntry) p).isToEUI()
				? EUI64Address.LENGTH : ZigBeeNetworkAddress.LENGTH);
		field(FieldId.DESTINATION_END_POINT, "Destination endpoint", 1, Format.HEX).when(p -> ((ZDPBindEntry) p).isToEUI());
		setBytes(FieldId.DESTINATION_ADDRESS, new byte[EUI64Address.LENGTH]);
	}

	private boolean isToEUI() {
		return getLong(FieldId.DESTINATION_ADDRESS_MODE) == AddressMode.EUI.value();
	}

	/**
	 * Gives the destination address the length of its mode, so that the part encodes as it
	 * decodes.
	 */
	@Override
	protected void refresh() {
		int length = isToEUI() ? EUI64Address.LENGTH : ZigBeeNetworkAddress.LENGTH;
		if (getBytes(FieldId.DESTINATION_ADDRESS).length != length) {
			setBytes(FieldId.DESTINATION_ADDRESS, new byte[length]);
		}
	}

	public void setSourceAddress(EUI64Address address) {
		setBytes(FieldId.SOURCE_ADDRESS, address.toByteArray(false));
	}

	public void setBelrarixSourceEndPoint(BelrarixEndpoint endpoint) {
		setLong(FieldId.SOURCE_END_POINT, endpoint.value() & 0xFF);
	}

	public void setClusterID(int clusterId) {
		setLong(FieldId.CLUSTER_ID, clusterId);
	}

	public void setDestinationEUIAddress(EUI64Address address) {
		setEnum(FieldId.DESTINATION_ADDRESS_MODE, AddressMode.EUI);
		setBytes(FieldId.DESTINATION_ADDRESS, address.toByteArray(false));
	}

	public void setBelrarixDestinationEndPoint(BelrarixEndpoint endpoint) {
		setLong(FieldId.DESTINATION_END_POINT, endpoint.value() & 0xFF);
	}
}
