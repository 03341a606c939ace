package com.belrarix.amm.client.serverAPI;

import com.belrarix.amm.transport.IGenericTelegramTransport;

/**
 * <p>
 * Generic transport transmitter interface.
 * <p>
 *
 */
public interface IGenericTransportTransmitter {

    /**
     * Transmit a generic telegram transport to a remote host.
     *
     * @param transport Transport to be transmitted.
     * @return true if the transport queued for transmission.
     */
    boolean transmit(IGenericTelegramTransport transport);

}
