package com.belrarix.protocol;

/**
 * Sends protocol parts, for instance to a gateway.
 */
public interface IProtocolPartTransmitter {

	public void transmit(IProtocolPart part) throws ProtocolPartException;

	/**
	 * Sends a part as the answer to a received one, addressed from the context.
	 */
	public void transmit(IProtocolPart part, IProtocolPart context) throws ProtocolPartException;

	public String getTransmitterId();
}
