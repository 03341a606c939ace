/*
 * Callback for code that opens a connection to a chosen server.
 */
package com.belrarix.amm.client.gui.connect;

import com.belrarix.amm.client.ConnectionInfo;

public interface IConnectionManager {
	void connectToServer(ConnectionInfo server);
}
