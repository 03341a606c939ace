package com.belrarix.amm.client;

/**
 * Here we will be able to follow the control messages that we have initiated
 * 
 */

public interface IControlListener {
	void pingReply(String correlationId);
}
