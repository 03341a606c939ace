package com.belrarix.amm.transport;

/**
 * Defines mechanisms to access information about a telegram that originated from
 * a DAI MDR library or library wrapper.
 * 
 */
public interface IGenericTelegramTransport {

	/**
	 * Specifies whether the transport is in the receive state or the send state.
	 * 
	 * @return true if the transport is in the receive state, false if the transport is in the send state.
	 */
	boolean isTelegramRx();

	/**
	 * Specifies the transport status as reported by a DAI MDR library or wrapper.
	 * 
	 * @return formatted string representation of the transport status.
	 */
	String getStatusString();

	/**
	 * Specifies the timestamp recorded when the data represented by this transport
	 * was received or sent by the originating DAI MDR library or library wrapper.
	 * 
	 * @return formatted string representation of the timestamp.
	 */
	String getTimestampString();

	/**
	 * Specifies the timestamp as a long value.
	 * 
	 * @return the number of milliseconds since January 1, 1970.
	 */
	long getTimestampLong();

	/**
	 * <p>
	 * Specifies the remote host ID stored in this transport.
	 * </p>
	 * 
	 * <p>
	 * Some transports (e.g. CAN) do not support addressing by means of an IEEE MAC
	 * or IPv4 address. This method allows the DAI MDR library or library wrapper to
	 * report the identity of a remote host.
	 * </p>
	 * 
	 * @return remote host identity in formatted string representation.
	 */
	String getRemoteHostId();

	/**
	 * Specifies the IPv4/IEEE MAC address stored in this transport.
	 * 
	 * @return formatted string representation of the IPv4/IEEE MAC address.
	 */
	String getConnectionAddress();

	/**
	 * Specifies the telegram payload.
	 * 
	 * @return byte array representation of the telegram payload.
	 */
	byte[] getTelegramBytes();
}
