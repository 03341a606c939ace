package com.belrarix.amm.client.serverAPI;

/**
 * <p>
 * Connection settings to use when connecting to a server.
 * <p>
 *
 */
public class ServerConnectionSettings {

    /**
     * Use the clients timestamp instead of the timestamp in the received telegram. Default is true
     */
    public boolean useToolRxTelegramTimestamp = true;
    /**
     * Use the clients timestamp instead of the timestamp in the sent telegram. Default is true
     */
    public boolean useToolTxTelegramTimestamp = true;

}
