package com.belrarix.protocol.test;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.zigbee.zdp.AbstractZDPMessage;
import com.belrarix.protocol.zigbee.zdp.ZDPIEEEAddrRequest;
import com.belrarix.protocol.zigbee.zdp.ZDPIEEEAddrResponse;
import com.belrarix.protocol.zigbee.zdp.ZDPStatusResponse;
import com.belrarix.zigbee.ZigbeeStatus;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * Answers a ZDP NWK_addr_req in a generic data out with a NWK_addr_rsp of its transaction sequence
 * number and the IEEE address asked for: Success with the device's network address, or
 * DEVICE_NOT_FOUND for a failure response.
 */
public class ZdpNwkAddrResponseSimulator extends AbstractResponseSimulator {

	public ZdpNwkAddrResponseSimulator(SimulatorState state, IProtocolPart response) {
		super(state, response);
	}

	@Override
	protected IProtocolPart respond(IProtocolPart request, boolean success) {
		IProtocolPart aps = apsPayload(request);
		if (!(aps instanceof ZDPIEEEAddrRequest) || ((ZDPIEEEAddrRequest) aps).getZdpMessageType() != ZDPMessageTypes.NWK_addr_req) {
			return null;
		}
		byte[] ieee = ((ZDPIEEEAddrRequest) aps).getBytes(ZDPIEEEAddrRequest.FieldId.IEEE_ADDRESS);
		ZDPIEEEAddrResponse response = new ZDPIEEEAddrResponse(ZDPMessageTypes.NWK_addr_req, false);
		response.setTransactionSequenceNo((int) ((ZDPIEEEAddrRequest) aps).getLong(AbstractZDPMessage.FieldId.TRANSACTION_SEQUENCE_NO));
		response.setEnum(ZDPStatusResponse.FieldId.STATUS, success ? ZigbeeStatus.Success : ZigbeeStatus.ZdoDeviceNotFound);
		response.setBytes(ZDPIEEEAddrResponse.FieldId.IEEE_ADDRESS_REMOTE_DEVICE, ieee);
		if (success) {
			response.setBytes(ZDPIEEEAddrResponse.FieldId.NWK_ADDRESS_REMOTE_DEVICE, networkAddressOf(ieee));
		}
		return response;
	}
}
