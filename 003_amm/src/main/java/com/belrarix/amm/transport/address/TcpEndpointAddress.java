/*
 * Fixes an IP address with port to TCP, so it never equals a UDP endpoint, and keeps subscriptions
 * unusable.
 */
package com.belrarix.amm.transport.address;

import java.net.InetAddress;

public class TcpEndpointAddress extends IpEndpointAddress {

	private static final long serialVersionUID = 1L;
	
	public TcpEndpointAddress() {
		super();
	}
	
	public TcpEndpointAddress(InetAddress addr, int port) {
		super(addr, port);
	}
	
	@Override
	public IpProtocol protocol() {
		return IpProtocol.TCP;
	}
}
