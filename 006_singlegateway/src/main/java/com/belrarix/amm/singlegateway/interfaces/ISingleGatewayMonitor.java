/*
 * Callbacks for observing received and transmitted telegrams, and for connection errors together
 * with their exception.
 */
package com.belrarix.amm.singlegateway.interfaces;

import com.belrarix.amm.telegram.SmartAMMTelegram;

public interface ISingleGatewayMonitor {
	public void rxMessage(final SmartAMMTelegram telegram);
	public void txMessage(final SmartAMMTelegram telegram);
	public void connectionErrorDetected(final Exception e);
}
