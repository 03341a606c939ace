package com.belrarix.protocol.test;

import java.util.List;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;

/**
 * Plays a device's side of one kind of request: given a request a simulated gateway received, it
 * builds the responses from it, depending on its state.
 */
public interface IProtocolPartResponseSimulator {

	/** Whether and how the simulator answers. */
	public enum SimulatorState {
		/** Requests are not answered. */
		NoResponse,
		/** Requests are answered with success. */
		SuccessResponse,
		/** Requests are answered with a failure status. */
		FailureResponse
	}

	public SimulatorState getState();

	public void setState(SimulatorState state);

	/**
	 * @param request the payload of a telegram the gateway received
	 * @return the payloads to send back, empty when the request is not this simulator's or its
	 *         state is {@link SimulatorState#NoResponse}
	 */
	public List<IProtocolPart> getResponses(IProtocolPart request) throws ProtocolPartException;
}
