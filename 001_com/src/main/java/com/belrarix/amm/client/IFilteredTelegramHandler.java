/*
 * Callback for a ProtocolPartFilter match, with numeric and socket ids and a callback id.
 */
package com.belrarix.amm.client;

import com.belrarix.protocol.ProtocolPartFilter;

public interface IFilteredTelegramHandler {

    public void handleMatchingFilter(ProtocolPartFilter filter, long myId, 
            int socketId);

    public String getCallbackId();
}
