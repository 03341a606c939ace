package com.belrarix.protocol.test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutConfirm;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.zdp.AbstractZDPMessage;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.ZigbeeStatus;

/**
 * Plays the gateway's ZigBee modem: it confirms each generic data out (Success, or ApsNoAck for a
 * failure response) as its state says, and hands each modem message it receives to its nested
 * simulators. What they answer is sent back as it is when it is a modem message; else it is the
 * APS payload of the device's answer and goes back in a generic data in from the device the data
 * out was sent to, its endpoints swapped, on the cluster of the request (a ZDP response on its
 * own cluster).
 */
public class ZigBeeModemResponseSimulator extends AbstractResponseSimulator {
	private final List<IProtocolPartResponseSimulator> simulators = new CopyOnWriteArrayList<IProtocolPartResponseSimulator>();
	private int apsCounter;

	public ZigBeeModemResponseSimulator(SimulatorState state, IProtocolPart response) {
		super(state, response);
	}

	public void addResponseSimulator(IProtocolPartResponseSimulator simulator) {
		simulators.add(simulator);
	}

	@Override
	public List<IProtocolPart> getResponses(IProtocolPart request) throws ProtocolPartException {
		List<IProtocolPart> responses = super.getResponses(request);
		for (IProtocolPartResponseSimulator simulator : simulators) {
			for (IProtocolPart response : simulator.getResponses(request)) {
				boolean apsPayload = request instanceof GenericDataOutMessage && !(response instanceof AbstractZigBeeModemMessage);
				responses.add(apsPayload ? dataIn((GenericDataOutMessage) request, response) : response);
			}
		}
		return responses;
	}

	@Override
	protected synchronized IProtocolPart respond(IProtocolPart request, boolean success) {
		if (!(request instanceof GenericDataOutMessage)) {
			return null;
		}
		GenericDataOutMessage out = (GenericDataOutMessage) request;
		GenericDataOutConfirm confirm = new GenericDataOutConfirm();
		confirm.setLong(GenericDataOutConfirm.FieldId.DESTINATION_ADDRESS_MODE, isEUI(out) ? AddressMode.EUI.value() : AddressMode.Network.value());
		confirm.setBytes(GenericDataOutConfirm.FieldId.DESTINATION_ADDRESS, out.getBytes(GenericDataOutMessage.FieldId.DESTINATION_ADDRESS));
		confirm.setLong(GenericDataOutConfirm.FieldId.DESTINATION_END_POINT, out.getLong(GenericDataOutMessage.FieldId.DESTINATION_END_POINT));
		confirm.setLong(GenericDataOutConfirm.FieldId.SOURCE_END_POINT, out.getLong(GenericDataOutMessage.FieldId.SOURCE_END_POINT));
		confirm.setEnum(GenericDataOutConfirm.FieldId.STATUS, success ? ZigbeeStatus.Success : ZigbeeStatus.ApsNoAck);
		confirm.setLong(GenericDataOutConfirm.FieldId.APS_COUNTER, apsCounter++ & 0xFF);
		return confirm;
	}

	private static boolean isEUI(GenericDataOutMessage out) {
		return out.getLong(GenericDataOutMessage.FieldId.DESTINATION_ADDRESS_MODE) == AddressMode.EUI.value();
	}

	/**
	 * @return the generic data in carrying the device's answer to the data out
	 */
	private static GenericDataInMessage dataIn(GenericDataOutMessage out, IProtocolPart apsPayload) {
		GenericDataInMessage in = new GenericDataInMessage();
		in.setLong(GenericDataInMessage.FieldId.SOURCE_ADDRESS_MODE, isEUI(out) ? AddressMode.EUI.value() : AddressMode.Network.value());
		in.setBytes(GenericDataInMessage.FieldId.SOURCE_ADDRESS, out.getBytes(GenericDataOutMessage.FieldId.DESTINATION_ADDRESS));
		in.setLong(GenericDataInMessage.FieldId.SOURCE_END_POINT, out.getLong(GenericDataOutMessage.FieldId.DESTINATION_END_POINT));
		in.setLong(GenericDataInMessage.FieldId.DESTINATION_END_POINT, out.getLong(GenericDataOutMessage.FieldId.SOURCE_END_POINT));
		in.setLong(GenericDataInMessage.FieldId.PROFILE_ID, out.getLong(GenericDataOutMessage.FieldId.PROFILE_ID));
		in.setLong(GenericDataInMessage.FieldId.CLUSTER_ID, apsPayload instanceof AbstractZDPMessage
				? ((AbstractZDPMessage) apsPayload).getZdpMessageType().intValue() : out.getClusterId());
		in.setPayload(apsPayload);
		return in;
	}
}
