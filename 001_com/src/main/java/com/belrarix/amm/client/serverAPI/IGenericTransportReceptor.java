package com.belrarix.amm.client.serverAPI;

/**
 * <p>
 * Generic transport receptor
 * <p>
 *
 */
public interface IGenericTransportReceptor {

    /**
     * Register a transport receiver to receive on updates on a transport sent earlier and some incoming (unrequested)
     * telegrams.
     *
     * @param listener Receiver of transports
     */
    void addTransportListener(IGenericTransportReceiver listener);

    /**
     * Remove a transport receiver.
     *
     * @param listener Transport receiver to remove.
     * @return true if the transport receiver was removed.
     */
    boolean removeTransportListener(IGenericTransportReceiver listener);

}
