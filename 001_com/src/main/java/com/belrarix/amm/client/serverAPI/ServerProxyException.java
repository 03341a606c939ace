/*
 * Checked exception whose message describes a failed server proxy operation.
 */
package com.belrarix.amm.client.serverAPI;

public class ServerProxyException extends Exception {

    public ServerProxyException(String cause) {
        super(cause);
    }

}
