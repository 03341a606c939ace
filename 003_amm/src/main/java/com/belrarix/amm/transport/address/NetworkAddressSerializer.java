package com.belrarix.amm.transport.address;

public abstract class NetworkAddressSerializer {
	
	/**
	 * Serializes the given address as a string
	 *
	 * @param address
	 * @return String serialized representation of the address
	 */
	public static String serializeToString(AbstractNetworkAddress address) {
		if(address == null)
			return "";
		
		StringBuilder builder = new StringBuilder();
		builder.append(address.getClass().getSimpleName()).append("/");
		builder.append(address.getString());
		return builder.toString();
	}
	
	/**
	 * Attempts to reconstruct a network address from a string
	 *
	 * @param address 
	 * @return initialized AbstractNetworkAddress or null 
	 */
	@SuppressWarnings("unchecked")
	public static AbstractNetworkAddress deserializeFromString(String address) {
		AbstractNetworkAddress networkAddress = null;
		// Splits only at the first slash, so the address part may itself contain slashes.
		String[] addrValue = address.split("/", 2);
		if(addrValue.length == 2) {
		
			try	{
				// The class is looked up only in this package and needs a public no-arg
				// constructor, so renaming a class breaks stored strings.
				Object object = Class.forName(NetworkAddressSerializer.class.getPackage().getName() + "." + addrValue[0]).newInstance();
				if(object instanceof AbstractNetworkAddress) {
					networkAddress = (AbstractNetworkAddress)object;
					// Try to initialize the address
					if(!networkAddress.setFromString(addrValue[1]))
						networkAddress = null; // Parsing failed so set the address to null again
				}
			} 
			catch(ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
				// If the creation of the network address failed null is returned.
				networkAddress = null;
			}
		}
		return networkAddress;
	}
}
