/*
 * Accepts an incoming protocol payload and returns a boolean result.
 */
package com.belrarix.amm.singlegateway.interfaces;

import com.belrarix.protocol.IProtocolPart;

public interface ITelegramReceiver {
	public boolean receiveTelegram(IProtocolPart payload);
}
