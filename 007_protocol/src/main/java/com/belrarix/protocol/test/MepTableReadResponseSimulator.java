package com.belrarix.protocol.test;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.echelon.MEPRequestFrame;
import com.belrarix.protocol.echelon.MEPTableReadResponse;
import com.belrarix.protocol.echelon.resources.MEPRequestCode;
import com.belrarix.protocol.zigbee.modem.ZigBeeModemMessageFactory;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;

/**
 * Plays a meter's tables: it answers an MEP partial table read carried as the APS payload of a
 * generic data out on a profile and cluster without ZCL or ZDP frames with an MEP table read
 * response holding the number of bytes asked for, all zero; for a failure response with the
 * ANSI C12.18 response code err (0x01). The project does not say how MEP frames travel over
 * ZigBee; as raw APS data is the plainest way.
 */
public class MepTableReadResponseSimulator extends AbstractResponseSimulator {
	private static final int RESPONSE_CODE_ERROR = 0x01;

	public MepTableReadResponseSimulator(SimulatorState state, IProtocolPart response) {
		super(state, response);
	}

	@Override
	protected IProtocolPart respond(IProtocolPart request, boolean success) throws ProtocolPartException {
		IProtocolPart aps = apsPayload(request);
		GenericDataOutMessage out = aps == null ? null : (GenericDataOutMessage) request;
		if (out == null || ZigBeeModemMessageFactory.getApsPayloadClass((int) out.getLong(GenericDataOutMessage.FieldId.PROFILE_ID), out.getClusterId()) != null) {
			return null;
		}
		MEPRequestFrame read = (MEPRequestFrame) ProtocolPartSerializer.unmarshall(aps.getToHexString(), MEPRequestFrame.class);
		if (read == null || read.getEnum(MEPRequestFrame.FieldId.REQUEST_CODE, MEPRequestCode.class) != MEPRequestCode.PartialTableRead) {
			return null;
		}
		MEPTableReadResponse response = new MEPTableReadResponse();
		response.setLong(MEPTableReadResponse.FieldId.RESPONSE_CODE, success ? 0 : RESPONSE_CODE_ERROR);
		response.setPayload(success ? DefaultProtocolPart.raw(new byte[read.getCount()]) : null);
		return response;
	}
}
