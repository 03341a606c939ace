package com.belrarix.protocol.zigbee.zcl.tunneling;

import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TunnelStatus;

/**
 * A Request Tunnel Response (Smart Energy specification, tunneling cluster): the tunnel id, the
 * tunnel status and the largest transfer the server takes.
 */
public class RequestTunnelResponse extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The fields of the response. */
	public enum FieldId implements IFieldId {
		TUNNEL_ID, TUNNEL_STATUS, MAX_INCOMING_TRANSFER_SIZE
	}

	public RequestTunnelResponse() {
		super("Request Tunnel Response", ZclCommand.RequestTunnelResponse);
		field(FieldId.TUNNEL_ID, "Tunnel id", 2, Format.UNSIGNED);
		field(FieldId.TUNNEL_STATUS, "Tunnel status", 1, Format.ENUM).enumOf(TunnelStatus.class);
		field(FieldId.MAX_INCOMING_TRANSFER_SIZE, "Maximum incoming transfer size", 2, Format.UNSIGNED);
	}

	public int getTunnelId() {
		return (int) getLong(FieldId.TUNNEL_ID);
	}

	/**
	 * @return the status, or null for one that TunnelStatus does not name
	 */
	public TunnelStatus getTunnelStatus() {
		return getEnum(FieldId.TUNNEL_STATUS, TunnelStatus.class);
	}
}
