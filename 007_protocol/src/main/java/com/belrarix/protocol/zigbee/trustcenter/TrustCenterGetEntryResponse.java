package com.belrarix.protocol.zigbee.trustcenter;

import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.protocol.zigbee.trustcenter.resources.TrustCenterTableEntry;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * The trust center's answer to a get entry request, laid out as the 002
 * TrustCenterGetEntryResponse reads it: the number of entries, the number of the first entry (2
 * bytes), the size of the table (2 bytes), then the entries ({@link TrustCenterTableEntry}, 10
 * bytes each), in the order they are sent.
 */
public class TrustCenterGetEntryResponse extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of a get entry response. */
	public enum FieldId implements IFieldId {
		NUMBER_OF_ENTRIES, FIRST_ENTRY_NUMBER, TOTAL_TABLE_SIZE
	}

	private static final int ENTRY_LENGTH = 10;

	public TrustCenterGetEntryResponse() {
		super("Trust Center Get Entry Response", ZigBeeModemMessageType.TrustCenterGetEntryResponse);
		field(FieldId.NUMBER_OF_ENTRIES, "Number of entries", 1, Format.UNSIGNED).computed(p -> p.getPayloadParts().size());
		field(FieldId.FIRST_ENTRY_NUMBER, "First entry number", 2, Format.UNSIGNED);
		field(FieldId.TOTAL_TABLE_SIZE, "Total table size", 2, Format.UNSIGNED);
		payloadList(TrustCenterTableEntry.class);
	}

	@Override
	protected int payloadEnd(byte[] bytes, int payloadStart, int tailStart) throws ProtocolPartException {
		int end = payloadStart + ENTRY_LENGTH * (int) getLong(FieldId.NUMBER_OF_ENTRIES);
		if (end > tailStart) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Too few bytes for the entries of " + getProtocolName());
		}
		return end;
	}
}
