package com.belrarix.amm.client;

/**
 * Here we will be able to follow the connection status of our message queue client
 * 
 */

public interface IConnectionListener {
	void disconnected();
	void connected(boolean success);	
	void online(boolean status);
}
