/*
 * Sends one SmartAMM transport and returns a boolean outcome.
 */
package com.belrarix.amm;

import com.belrarix.amm.transport.SmartAMMTransport;

public interface ITransportTransmitter {
	
	boolean transmit(SmartAMMTransport transport);
}
