package com.belrarix.amm.client;

import com.belrarix.amm.transport.SmartAMMTransport;

/**
 * 
 * Here we will be able to follow telegram messages
 * 
 *
 */
public interface IMessageListener extends IGenericMessageListener<SmartAMMTransport> {
	void message(SmartAMMTransport transport);
	void statusUpdate(SmartAMMTransport transport, String correlationId);
}
