/*
 * Callback reporting whether gateway startup succeeded, as a boolean.
 */
package com.belrarix.amm.singlegateway.interfaces;

public interface IGatewayStartupListener {
	public void gatewayStarted(boolean success);
}
