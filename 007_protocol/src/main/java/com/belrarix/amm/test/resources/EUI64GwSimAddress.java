package com.belrarix.amm.test.resources;

import com.belrarix.zigbee.EUI64Address;

/**
 * The EUI64 address of a simulated gateway.
 */
public class EUI64GwSimAddress extends EUI64Address {

	/**
	 * @param lsbFirst as {@link EUI64Address#unmarshall(String, boolean)}
	 * @return the address, or null if the text is no EUI64 address
	 */
	public static EUI64GwSimAddress unmarshall(String text, boolean lsbFirst) {
		EUI64Address address = EUI64Address.unmarshall(text, lsbFirst);
		if (address == null) {
			return null;
		}
		EUI64GwSimAddress simAddress = new EUI64GwSimAddress();
		simAddress.setFromBytes(address.toByteArray(true), 0, true);
		return simAddress;
	}
}
