package com.belrarix.protocol.zigbee.resources;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.zigbee.EUI64Address;

/**
 * An IEEE (EUI64) address as a part of its own, least significant byte first as ZigBee sends it.
 */
public class IEEEAddress extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of an IEEE address. */
	public enum FieldId implements IFieldId {
		IEEE_ADDRESS
	}

	/**
	 * An address of zeros, to be decoded into.
	 */
	public IEEEAddress() {
		super("IEEE Address");
		field(FieldId.IEEE_ADDRESS, "IEEE address", EUI64Address.LENGTH, Format.HEX);
	}

	public IEEEAddress(EUI64Address address) {
		this();
		setBytes(FieldId.IEEE_ADDRESS, address.toByteArray(false));
	}
}
