/*
 * Holds one InetAddress and leaves the protocol to each subclass through protocol(). The text form
 * is the numeric host address, parsed back through InetAddress.getByName. Equality and hashing
 * both combine the stored address with protocol(), so two addresses match only when both are set,
 * their IPs are equal and their protocols agree.
 */
package com.belrarix.amm.transport.address;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 	Network address class designed to support an IP address 
 *	augmented with a protocol type. This class is extended by
 *  protocol specific implementations e.g. TCP and UDP. 
 */
public abstract class IpNetworkAddress extends AbstractNetworkAddress<InetAddress> {
	
	private static final long serialVersionUID = 1L;

	public enum IpProtocol { UNSPECIFIED, TCP, UDP };
	
	public abstract IpProtocol protocol();
	
	private InetAddress ipAddress;
	
	public IpNetworkAddress() {
		super();
	}
	
	public IpNetworkAddress(InetAddress addr) {
		this();
		setIpAddress(addr);
	}
	
	@Override
	public String getString() {
		return ipAddress == null ? "0.0.0.0" : ipAddress.getHostAddress();
	}
	
	@Override
	public boolean setFromString(String address) {
		try {
			// getByName accepts host names as well as literals; any UnknownHostException leaves
			// the previous address in place and reports false.
			setIpAddress(InetAddress.getByName(address));
			return true;
		} 
		catch (UnknownHostException e) {
			return false;
		}
	}
	
	public void setIpAddress(InetAddress addr) {
		ipAddress = addr;
	}
	
	@Override
	public InetAddress getAddress() {
		return ipAddress;
	}
	
	@Override
	public int hashCode() {
		// Adding the protocol hash makes a TCP and a UDP address with the same IP hash
		// differently.
		return (ipAddress != null ? ipAddress.hashCode() : super.hashCode()) + (protocol() != null ? protocol().hashCode() : IpProtocol.UNSPECIFIED.hashCode());
	}

	@Override
	public boolean equals(AbstractNetworkAddress<?> other) {
		return _equals(other);
	}
	
	@Override
	public boolean equals(Object other) {
		// Routing through the overridable overload lets subclasses such as IpEndpointAddress add
		// the port to the comparison.
		if (other instanceof AbstractNetworkAddress)
			return equals((AbstractNetworkAddress<?>) other);
		return _equals(other);
	}
	
	protected boolean _equals(Object other) {
		if(this == other)
			return true;
		else if (other != null && IpNetworkAddress.class.isAssignableFrom(other.getClass())) {
			IpNetworkAddress tmp = IpNetworkAddress.class.cast(other);
			if(ipAddress == null || tmp.ipAddress == null)
				return false;
			// Only the protocol and IP are compared here, not the concrete class or any port.
			return protocol() == tmp.protocol() && ipAddress.equals(tmp.ipAddress);
		}
		else
			return false;
	}
}
