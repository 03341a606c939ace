package com.belrarix.protocol.zigbee.zdp;

import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * A ZDP response about a device given by its network address, such as Active_EP_rsp and
 * Simple_Desc_rsp (ZigBee specification): the transaction sequence number, the status and the
 * network address of interest, then the fields of the response type.
 */
public abstract class ZDPNwkAddrOfInterestResponse extends ZDPStatusResponse {
	private static final long serialVersionUID = 1L;

	/** The fields of a response about a device. */
	public enum FieldId implements IFieldId {
		NWK_ADDR_OF_INTEREST
	}

	protected ZDPNwkAddrOfInterestResponse(ZDPMessageTypes messageType, boolean isRequest, ZDPMessageTypes... layouts) {
		super(messageType, isRequest, layouts);
		field(FieldId.NWK_ADDR_OF_INTEREST, "NWK address of interest", ZigBeeNetworkAddress.LENGTH, Format.HEX);
	}
}
