/*
 * Binds an IP address to the UDP protocol for equality and hashing, and marks such addresses
 * usable for subscriptions.
 */
package com.belrarix.amm.transport.address;

import java.net.InetAddress;

public class UdpAddress extends IpNetworkAddress {

	private static final long serialVersionUID = 1L;
	
	public UdpAddress() {
		super();
	}
	
	public UdpAddress(InetAddress addr) {
		super(addr);
	}
	
	@Override
	public IpProtocol protocol() {
		return IpProtocol.UDP;
	}

	@Override
	public boolean usableForSubscriptions() {
		return true;
	}
}
