package com.belrarix.amm.client.telegram;

import com.belrarix.protocol.IProtocolPart;

/**
 * Interface for objects providing access to an IProtocolPart object
 */
public interface IProtocolPartProvider {
    /**
     * Get the IProtocolPart object
     * @return - IProtocolPart object
     */
    public IProtocolPart getProtocolPart();
    
}
