package com.belrarix.amm.client.serverAPI;

import com.belrarix.amm.transport.IGenericTelegramTransport;

/**
 * <p>
 * Generic transport receiver interface.
 * <p>
 *
 */
public interface IGenericTransportReceiver {

    /**
     * Receive a generic transport, can contain a received telegram
     *
     * @param transport Generic transport object
     */
    void receive(IGenericTelegramTransport transport);

    /**
     * Status update, the transport status can be seen with transport.getStatus()
     *
     * @param transport
     */
    void receiveStatusUpdate(IGenericTelegramTransport transport);

}
