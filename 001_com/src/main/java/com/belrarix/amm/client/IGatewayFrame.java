/*
 * Lets a frame receive a different telegram transmitter as its gateway.
 */
package com.belrarix.amm.client;

public interface IGatewayFrame {

    public void setGateway(ISmartAMMTelegramTransmitter newGateway);
    
}
