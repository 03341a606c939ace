package com.belrarix.amm.client;

import com.belrarix.protocol.IProtocolPartTransmitter;

/**
 * Manager of transmitters.
 */
public interface ITransmitterManager {

    /**
     * The main transmitter is the first transmitter that is tried when choosing 
     * a gateway. When the User has selected a transmitter, the selected gateway
     * will be the main transmitter.
     * 
     * @return the main transmitter.
     */
    public IProtocolPartTransmitter getMainTransmitter();
    
    /**
     * Returns a boolean success flag. revertTempTransmitter takes the transmitter being reverted
     * as its argument.
     */
    public boolean setTempTransmitter(IProtocolPartTransmitter tempTransmitter);
    
    public boolean revertTempTransmitter(IProtocolPartTransmitter transmitter);
}
