/*
 * Fixes an IP address with port to UDP, so it never equals a TCP endpoint, and keeps subscriptions
 * unusable.
 */
package com.belrarix.amm.transport.address;

import java.net.InetAddress;

public class UdpEndpointAddress extends IpEndpointAddress {

	private static final long serialVersionUID = 1L;
	
	public UdpEndpointAddress() {
		super();
	}
	
	public UdpEndpointAddress(InetAddress addr, int port) {
		super(addr, port);
	}
	
	@Override
	public IpProtocol protocol() {
		return IpProtocol.UDP;
	}
}
