package com.belrarix.protocol.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.zcl.IZclData;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

/**
 * The base of the response simulators: it holds the state and answers a request of the
 * simulator's kind with the response built from it, unless the state is
 * {@link SimulatorState#NoResponse}.
 */
abstract class AbstractResponseSimulator implements IProtocolPartResponseSimulator {
	private volatile SimulatorState state;
	private final IProtocolPart response;

	/**
	 * @param response the response to give instead of the one built from a request; null to build
	 *            it from the request
	 */
	protected AbstractResponseSimulator(SimulatorState state, IProtocolPart response) {
		this.state = state;
		this.response = response;
	}

	@Override
	public SimulatorState getState() {
		return state;
	}

	@Override
	public void setState(SimulatorState state) {
		this.state = state;
	}

	@Override
	public List<IProtocolPart> getResponses(IProtocolPart request) throws ProtocolPartException {
		List<IProtocolPart> responses = new ArrayList<IProtocolPart>();
		SimulatorState current = state;
		IProtocolPart built = current == SimulatorState.NoResponse ? null : respond(request, current == SimulatorState.SuccessResponse);
		if (built != null) {
			responses.add(response != null ? response : built);
		}
		return responses;
	}

	/**
	 * @param success true for a success response, false for a failure response
	 * @return the response to the request, or null if the request is not of the simulator's kind
	 */
	protected abstract IProtocolPart respond(IProtocolPart request, boolean success) throws ProtocolPartException;

	/**
	 * @return the APS payload of a generic data out message, or null for another request
	 */
	protected static IProtocolPart apsPayload(IProtocolPart request) {
		return request instanceof GenericDataOutMessage ? request.getSinglePayload() : null;
	}

	/**
	 * @param eui an EUI64 address, least significant byte first
	 * @return the network address the simulators give the device: the two low bytes of its EUI64
	 *         address
	 */
	protected static byte[] networkAddressOf(byte[] eui) {
		return Arrays.copyOf(eui, ZigBeeNetworkAddress.LENGTH);
	}

	/**
	 * @return the ZCL frame of a generic data out whose data is of the command, or null for
	 *         another request
	 */
	protected static ZclFrame zclRequest(IProtocolPart request, ZclCommand command) {
		IProtocolPart aps = apsPayload(request);
		IProtocolPart data = aps instanceof ZclFrame ? aps.getSinglePayload() : null;
		return data instanceof IZclData && ((IZclData) data).getZclCommand() == command ? (ZclFrame) aps : null;
	}

	/**
	 * @return the ZCL frame answering the request with the data, on its cluster, of its
	 *         transaction sequence number
	 */
	protected static ZclFrame zclResponse(ZclFrame request, IZclData data) throws ProtocolPartException {
		ZclFrame response = new ZclFrame(request.getClusterId());
		response.setTransactionSeqNo(request.getTransactionSeqNo());
		response.setPayload(data);
		return response;
	}
}
