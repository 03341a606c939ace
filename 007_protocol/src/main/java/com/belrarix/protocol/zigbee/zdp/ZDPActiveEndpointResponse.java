package com.belrarix.protocol.zigbee.zdp;

import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.zigbee.resources.Endpoint;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * A ZDP Active_EP_rsp (ZigBee specification): the transaction sequence number, the status, the
 * network address of interest, the number of active endpoints and the endpoints, one
 * {@link Endpoint} each.
 */
public class ZDPActiveEndpointResponse extends ZDPNwkAddrOfInterestResponse {
	private static final long serialVersionUID = 1L;

	/** The fields of an active endpoint response. */
	public enum FieldId implements IFieldId {
		ACTIVE_EP_COUNT
	}

	/**
	 * @param messageType Active_EP_rsp
	 */
	public ZDPActiveEndpointResponse(ZDPMessageTypes messageType, boolean isRequest) {
		super(messageType, isRequest, ZDPMessageTypes.Active_EP_rsp);
		field(FieldId.ACTIVE_EP_COUNT, "Active endpoint count", 1, Format.UNSIGNED).computed(p -> p.getPayloadParts().size());
		payloadList(Endpoint.class);
	}

	@Override
	protected int payloadEnd(byte[] bytes, int payloadStart, int tailStart) throws ProtocolPartException {
		int end = payloadStart + (int) getLong(FieldId.ACTIVE_EP_COUNT);
		if (end > tailStart) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Too few bytes for the endpoints of " + getProtocolName());
		}
		return end;
	}
}
