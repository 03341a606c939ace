/*
 * Callback for a received protocol part with session and socket ids, plus a callback id.
 */
package com.belrarix.amm.client;

import com.belrarix.protocol.IProtocolPart;

public interface IReceivedTelegramHandler {

    public void handleReceivedTelegram(IProtocolPart telegram, long sessionId, 
            int socketId);

    public String getCallbackId();
}
