package com.belrarix.protocol.zigbee.zdp;

import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * Chooses the part of a ZDP frame by its message type, the APS cluster it goes with.
 */
public class ZDPMessageFactory {

	private ZDPMessageFactory() {
	}

	/**
	 * Decodes a ZDP frame, its first byte the transaction sequence number.
	 * @param isRequest false for the response to a request type
	 * @return the frame, or null if the hex holds none of the type
	 */
	public static AbstractZDPMessage getZDPMessage(String hex, ZDPMessageTypes messageType, boolean isRequest) {
		Class<? extends AbstractZDPMessage> partClass = getZDPMessageClass(AbstractZDPMessage.messageType(messageType, isRequest));
		return (AbstractZDPMessage) ProtocolPartSerializer.unmarshall(hex, partClass, messageType, isRequest);
	}

	/**
	 * @return the part of frames of the type; {@link AbstractZDPMessage} for a type that has no
	 *         part of its own
	 */
	public static Class<? extends AbstractZDPMessage> getZDPMessageClass(ZDPMessageTypes messageType) {
		switch (messageType) {
		case NWK_addr_req:
		case IEEE_addr_req:
			return ZDPIEEEAddrRequest.class;
		case NWK_addr_rsp:
		case IEEE_addr_rsp:
			return ZDPIEEEAddrResponse.class;
		case Active_EP_rsp:
			return ZDPActiveEndpointResponse.class;
		case Simple_Desc_rsp:
			return ZDPSimpleDescriptorResponse.class;
		case Bind_req:
		case Unbind_req:
			return ZDPBindEntry.class;
		default:
			for (ZDPMessageTypes statusOnly : ZDPStatusResponse.STATUS_ONLY) {
				if (statusOnly == messageType) {
					return ZDPStatusResponse.class;
				}
			}
			return AbstractZDPMessage.class;
		}
	}
}
