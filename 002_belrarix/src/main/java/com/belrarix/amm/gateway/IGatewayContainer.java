package com.belrarix.amm.gateway;

/**
 * Represents an object that has an associated IGatewayProxy.
 */
public interface IGatewayContainer
{
	/**
	 * Returns the IGatewayProxy associated to this object.
	 */
	IGatewayProxy getGateway();
}
