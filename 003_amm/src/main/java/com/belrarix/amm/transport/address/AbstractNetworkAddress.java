package com.belrarix.amm.transport.address;

import java.io.Serializable;

/**
 * 	Base class for all network addresses. 
 * 	The purpose of this class is to encapsulate the different address types
 * 	used by the communication interfaces of the transports. 
 */
public abstract class AbstractNetworkAddress<T extends Serializable> implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	abstract public String getString();
	
	/**
	 * Tries to initialize this object based on the given string.
	 *
	 * @param address
	 * @return true if this address was initialized.
	 */
	abstract public boolean setFromString(String address);
	
	abstract public T getAddress();
	
	@Override
	public String toString() {
		return getString();
	}
	
	@Override
	public int hashCode() {
		// Hashes the wrapped address so that equal addresses hash alike. An address holding no
		// value falls back to the identity hash.
		return getAddress() != null ? getAddress().hashCode() : super.hashCode();
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object other) {
		// Any subclass instance is passed on to the typed overload, so a subclass that overrides
		// that overload decides equality.
		if(other != null && AbstractNetworkAddress.class.isAssignableFrom(other.getClass()))
			return equals(AbstractNetworkAddress.class.cast(other));
		return false;
	}
	
	public boolean equals(AbstractNetworkAddress<?> other) {
		// Only the wrapped values are compared. When this address holds no value, the result is
		// always false.
		return getAddress() != null && other != null ? getAddress().equals(other.getAddress()) : false;
	}
	
	/**
	 * If an address is for example based on an IP address but a custom port number is required for the address to enable 
	 * for example incoming calls from multiple endpoints (UDP), then this address is probably not usable for subscriptions
	 * as this methods indicates.
	 * 
	 * @return true if this address type can be used for example with an event subscription mechanism.
	 *         Otherwise false.
	 */
	public boolean usableForSubscriptions() {
		return false;
	}
	
	/**
	 * Used to determine if the given address is of the same type as this one.
	 * 
	 * @param other
	 * @return true if the other address is not null and of exactly the same class as this one.
	 */
	public boolean isSameType(AbstractNetworkAddress<?> other) {
		// Requires an exact class match, so a subclass never counts as the same type as its
		// parent.
		return other != null && getClass() == other.getClass();
	}
	
	/**
	 * Checks if the given address corresponds to a valid initialized address
	 * 
	 * @param address
	 * @return true if the address is valid, otherwise false.
	 */
	public static boolean isValidAddress(AbstractNetworkAddress<?> address) {
		// Checks only that a value is present; the format is not checked.
		return address != null && address.getAddress() != null;
	}
}
