package com.belrarix.amm.client;

import com.belrarix.amm.transport.GenericTelegramTransport;

/**
 * 
 * Here we will be able to follow telegram messages
 *  
 * @param <T> Telegram transport type
 */
public interface IGenericMessageListener<T extends GenericTelegramTransport> {
	/**
	 * Here we receive a incoming telegram <b>transport</b>
	 * @param transport Incoming telegram
	 */
	void message(T transport);
	
	/**
	 * Here we receive update of <b>transport</b> status
	 * @param transport Telegram that has been updated
	 * @param correlationId Id of the message the update refers to
	 */
	void statusUpdate(T transport, String correlationId);
}
