/*
 * Binds an IP address to the TCP protocol for equality and hashing, and marks such addresses
 * usable for subscriptions.
 */
package com.belrarix.amm.transport.address;

import java.net.InetAddress;

public class TcpAddress extends IpNetworkAddress {

	private static final long serialVersionUID = 1L;
	
	public TcpAddress() {
		super();
	}
	
	public TcpAddress(InetAddress addr) {
		super(addr);
	}
	
	@Override
	public IpProtocol protocol() {
		return IpProtocol.TCP;
	}

	@Override
	public boolean usableForSubscriptions() {
		return true;
	}
}
