package com.belrarix.protocol.test;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.zigbee.zdp.AbstractZDPMessage;
import com.belrarix.protocol.zigbee.zdp.ZDPBindEntry;
import com.belrarix.protocol.zigbee.zdp.ZDPStatusResponse;
import com.belrarix.zigbee.ZigbeeStatus;

/**
 * Answers a ZDP Bind_req or Unbind_req in a generic data out with a Bind_rsp or Unbind_rsp of its
 * transaction sequence number: Success, or NOT_SUPPORTED for a failure response.
 */
public class ZdpBindResponseSimulator extends AbstractResponseSimulator {

	public ZdpBindResponseSimulator(SimulatorState state, IProtocolPart response) {
		super(state, response);
	}

	@Override
	protected IProtocolPart respond(IProtocolPart request, boolean success) {
		IProtocolPart aps = apsPayload(request);
		if (!(aps instanceof ZDPBindEntry)) {
			return null;
		}
		ZDPBindEntry bind = (ZDPBindEntry) aps;
		ZDPStatusResponse response = new ZDPStatusResponse(bind.getZdpMessageType(), false);
		response.setTransactionSequenceNo((int) bind.getLong(AbstractZDPMessage.FieldId.TRANSACTION_SEQUENCE_NO));
		response.setEnum(ZDPStatusResponse.FieldId.STATUS, success ? ZigbeeStatus.Success : ZigbeeStatus.ZdoNotSupported);
		return response;
	}
}
