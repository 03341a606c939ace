package com.belrarix.protocol.echelon;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;

/**
 * The response to an MEP partial table read, as ANSI C12.18 / C12.22 answer a read: response code
 * (0 for ok), and when ok the count (2, most significant byte first), the table data and their
 * checksum (the two's complement of the sum of the data bytes).
 */
public class MEPTableReadResponse extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a response. */
	public enum FieldId implements IFieldId {
		RESPONSE_CODE, COUNT, CHECKSUM
	}

	public MEPTableReadResponse() {
		super("MEP Table Read Response");
		field(FieldId.RESPONSE_CODE, "Response code", 1, Format.HEX);
		field(FieldId.COUNT, "Count", 2, Format.UNSIGNED).msb().when(p -> ((MEPTableReadResponse) p).isOk());
		field(FieldId.CHECKSUM, "Checksum", 1, Format.HEX).afterPayload().when(p -> ((MEPTableReadResponse) p).isOk());
		payload((parent, bytes) -> null);
	}

	private boolean isOk() {
		return getLong(FieldId.RESPONSE_CODE) == 0;
	}

	@Override
	protected void refresh() throws ProtocolPartException {
		if (isOk()) {
			byte[] data = payloadBytes();
			setLong(FieldId.COUNT, data.length);
			setLong(FieldId.CHECKSUM, MEPRequestFrame.checksum(data));
		}
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		int next = super.decode(bytes, position, end);
		byte[] data = payloadBytes();
		if (isOk() ? data.length != getLong(FieldId.COUNT) || MEPRequestFrame.checksum(data) != getLong(FieldId.CHECKSUM) : data.length != 0) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Count or checksum do not match the data of the MEP response");
		}
		return next;
	}
}
