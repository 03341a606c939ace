/*
 * Picks the transport class for a telegram class: SmartAMMTelegram gets a SmartAMMTransport. The
 * match uses class equality, so subclasses and null get the plain generic transport.
 */
package com.belrarix.amm.transport;

import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.address.AbstractNetworkAddress;

public class TelegramTransportFactory {
	public static <T extends AbstractTelegramEncapsulation<?>> GenericTelegramTransport<T> getTransport(Class<T> telegramClass) {
		@SuppressWarnings("unchecked")
		GenericTelegramTransport<T> toReturn;
		
		if (telegramClass != null && SmartAMMTelegram.class.equals(telegramClass)) {
			toReturn = (GenericTelegramTransport<T>)new SmartAMMTransport();
		}
		else {
			toReturn = new GenericTelegramTransport<T>();
		}
		
		return toReturn;
	}
	
	/**
	 * telegram must be non-null, since its runtime class chooses the transport; the telegram and
	 * address are then set on it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AbstractTelegramEncapsulation<?>> GenericTelegramTransport<?> getTransport(T telegram, AbstractNetworkAddress<?> networkAddress) {
		GenericTelegramTransport<T> toReturn = (GenericTelegramTransport<T>)TelegramTransportFactory.getTransport(telegram.getClass());
		toReturn.setTelegram(telegram);
		toReturn.setNetworkAddress(networkAddress);
		
		return toReturn;
	}
}
