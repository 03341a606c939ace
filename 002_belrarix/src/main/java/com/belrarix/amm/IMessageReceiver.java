/*
 * Callback that takes a single incoming SmartAMM telegram.
 */
package com.belrarix.amm;

import com.belrarix.amm.telegram.SmartAMMTelegram;

public interface IMessageReceiver {
	void receive(SmartAMMTelegram message);
}
