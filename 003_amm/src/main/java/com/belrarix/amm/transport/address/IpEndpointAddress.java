package com.belrarix.amm.transport.address;

import java.net.InetAddress;

public class IpEndpointAddress extends IpNetworkAddress {

	private static final long serialVersionUID = 1L;
	
	private int port;
	
	public IpEndpointAddress() {
		super();
	}
	
	public IpEndpointAddress(InetAddress addr, int port) {
		super(addr);
		this.port = port;
	}
	
	@Override
	public String getString() {
		return super.getString() + ":" + port;
	}
	
	@Override
	public boolean setFromString(String address) {
		boolean result = false;
		// The port follows the last colon, so a host part that itself contains colons
		// (such as an IPv6 address) is kept whole.
		int sep = address.lastIndexOf(':');
		String[] segments = sep < 0 ? new String[0] : new String[] { address.substring(0, sep), address.substring(sep + 1) };
		if(segments.length == 2) {
			try {
				// The port is assigned before the host is parsed, so a failed host still leaves
				// the new port set.
				port = Integer.parseInt(segments[1]);
				result = super.setFromString(segments[0]);
			}
			catch(NumberFormatException nfe) {
				result = false;
			}
		}
		return result;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode() + port; // Reminder: protocol is part of super.hashCode()
	}
	
	@Override
	public IpProtocol protocol() {
		return IpProtocol.UNSPECIFIED;
	}

	@Override
	public boolean equals(AbstractNetworkAddress<?> other) {
		// Requires an endpoint address with the same protocol, the same IP and the same port.
		return other instanceof IpEndpointAddress && _equals(other) && IpEndpointAddress.class.cast(other).port == port;
	}
}
