package com.belrarix.protocol.zigbee.zdp;

import com.belrarix.protocol.zigbee.zdp.resources.ZDPRequestType;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * A ZDP request for a device's address (ZigBee specification): the transaction sequence number,
 * the address of interest (the IEEE address in a NWK_addr_req, the network address in an
 * IEEE_addr_req), the request type and the start index.
 */
public class ZDPIEEEAddrRequest extends AbstractZDPMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of an address request. */
	public enum FieldId implements IFieldId {
		IEEE_ADDRESS, NWK_ADDR_OF_INTEREST, REQUEST_TYPE, START_INDEX
	}

	/**
	 * @param messageType NWK_addr_req or IEEE_addr_req
	 */
	public ZDPIEEEAddrRequest(ZDPMessageTypes messageType, boolean isRequest) {
		super(messageType, isRequest, ZDPMessageTypes.NWK_addr_req, ZDPMessageTypes.IEEE_addr_req);
		field(FieldId.IEEE_ADDRESS, "IEEE address", EUI64Address.LENGTH, Format.HEX)
				.when(p -> ((ZDPIEEEAddrRequest) p).getZdpMessageType() == ZDPMessageTypes.NWK_addr_req);
		field(FieldId.NWK_ADDR_OF_INTEREST, "NWK address of interest", ZigBeeNetworkAddress.LENGTH, Format.HEX)
				.when(p -> ((ZDPIEEEAddrRequest) p).getZdpMessageType() == ZDPMessageTypes.IEEE_addr_req);
		field(FieldId.REQUEST_TYPE, "Request type", 1, Format.ENUM).enumOf(ZDPRequestType.class);
		field(FieldId.START_INDEX, "Start index", 1, Format.UNSIGNED);
	}

	public void setNwkOfInterest(ZigBeeNetworkAddress address) {
		setBytes(FieldId.NWK_ADDR_OF_INTEREST, address.getRawBytes());
	}

	public void setRequestType(ZDPRequestType requestType) {
		setEnum(FieldId.REQUEST_TYPE, requestType);
	}

	public void setStartIndex(int startIndex) {
		setLong(FieldId.START_INDEX, startIndex);
	}
}
