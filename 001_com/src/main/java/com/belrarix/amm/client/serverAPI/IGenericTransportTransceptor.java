package com.belrarix.amm.client.serverAPI;

/**
 * <p>
 * Generic transport receptor and transmitter
 * <p>
 *
 * @see IGenericTransportReceptor
 * @see IGenericTransportTransmitter
 */
public interface IGenericTransportTransceptor extends IGenericTransportReceptor, IGenericTransportTransmitter {
}
