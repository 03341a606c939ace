/*
 * Callback for inbound transports, with status updates delivered through a separate method.
 */
package com.belrarix.amm;

import com.belrarix.amm.transport.SmartAMMTransport;

public interface ITransportReceiver {
	void receive(SmartAMMTransport message);
	void receiveStatusUpdate(SmartAMMTransport message);
}
