/*
 * Looks up gateways, whose key and unique id encrypt and decrypt telegrams, by remote host id or
 * by telephone number.
 */
package com.belrarix.amm.client;

import com.belrarix.amm.gateway.Gateway;
import com.belrarix.amm.transport.address.TelephoneNumber;

import java.util.List;

public interface IGatewayRepository {
	public List<Gateway> getGateways();
	public Gateway getGateway(String remoteHostId);
	public Gateway getGateway(TelephoneNumber address);
}
