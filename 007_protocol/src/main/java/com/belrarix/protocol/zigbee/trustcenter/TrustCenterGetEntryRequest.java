package com.belrarix.protocol.zigbee.trustcenter;

import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * A request for entries of the trust center's table, laid out as the 002
 * TrustCenterGetEntryRequest writes it: the number of entries, then either the number of the first
 * entry (2 bytes) or the EUI64 address of the device asked for; as in 002, the address form is the
 * one of exactly 8 bytes.
 */
public class TrustCenterGetEntryRequest extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of a get entry request. */
	public enum FieldId implements IFieldId {
		NUMBER_OF_ENTRIES, ENTRY_NUMBER, MAC_ADDRESS
	}

	private boolean byAddress;

	public TrustCenterGetEntryRequest() {
		super("Trust Center Get Entry Request", ZigBeeModemMessageType.TrustCenterGetEntryRequest);
		field(FieldId.NUMBER_OF_ENTRIES, "Number of entries", 1, Format.UNSIGNED);
		field(FieldId.ENTRY_NUMBER, "Entry number", 2, Format.UNSIGNED).when(p -> !((TrustCenterGetEntryRequest) p).byAddress);
		field(FieldId.MAC_ADDRESS, "MAC address", EUI64Address.LENGTH, Format.HEX).when(p -> ((TrustCenterGetEntryRequest) p).byAddress);
	}

	public void setNumberOfEntries(int numberOfEntries) {
		setLong(FieldId.NUMBER_OF_ENTRIES, numberOfEntries);
	}

	public void setEntryNumber(int entryNumber) {
		byAddress = false;
		setLong(FieldId.ENTRY_NUMBER, entryNumber);
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		byAddress = end - position == 2 + EUI64Address.LENGTH;
		return super.decode(bytes, position, end);
	}
}
