package com.belrarix.protocol.test;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.tunneling.RequestTunnel;
import com.belrarix.protocol.zigbee.zcl.tunneling.RequestTunnelResponse;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TunnelStatus;

/**
 * Answers a ZCL Request Tunnel in a generic data out with a Request Tunnel Response of its
 * transaction sequence number and the maximum incoming transfer size it asked for: Success with
 * the next tunnel id, or Busy for a failure response.
 */
public class ZclRequestTunnelResponseSimulator extends AbstractResponseSimulator {
	private int tunnelId;

	public ZclRequestTunnelResponseSimulator(SimulatorState state, IProtocolPart response) {
		super(state, response);
	}

	@Override
	protected synchronized IProtocolPart respond(IProtocolPart request, boolean success) throws ProtocolPartException {
		ZclFrame frame = zclRequest(request, ZclCommand.RequestTunnel);
		if (frame == null) {
			return null;
		}
		RequestTunnelResponse response = new RequestTunnelResponse();
		if (success) {
			tunnelId = (tunnelId + 1) & 0xFFFF;
			response.setLong(RequestTunnelResponse.FieldId.TUNNEL_ID, tunnelId);
		}
		response.setEnum(RequestTunnelResponse.FieldId.TUNNEL_STATUS, success ? TunnelStatus.Success : TunnelStatus.Busy);
		response.setLong(RequestTunnelResponse.FieldId.MAX_INCOMING_TRANSFER_SIZE,
				((RequestTunnel) frame.getSinglePayload()).getLong(RequestTunnel.FieldId.MAX_INCOMING_TRANSFER_SIZE));
		return zclResponse(frame, response);
	}
}
