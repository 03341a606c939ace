package com.belrarix.protocol.test;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.zcl.DefaultResponse;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;

/**
 * Answers a ZCL Close Tunnel in a generic data out, which has no response command of its own
 * (Smart Energy specification), with a Default Response of its transaction sequence number:
 * Success, or Failure for a failure response.
 */
public class ZclCloseTunnelResponseSimulator extends AbstractResponseSimulator {

	public ZclCloseTunnelResponseSimulator(SimulatorState state, IProtocolPart response) {
		super(state, response);
	}

	@Override
	protected IProtocolPart respond(IProtocolPart request, boolean success) throws ProtocolPartException {
		ZclFrame frame = zclRequest(request, ZclCommand.CloseTunnel);
		if (frame == null) {
			return null;
		}
		DefaultResponse response = new DefaultResponse();
		response.setPayloadCommand(ZclCommand.CloseTunnel);
		response.setStatus(success ? ZclStatus.Success : ZclStatus.Failure);
		return zclResponse(frame, response);
	}
}
