package com.belrarix.protocol.kmp;

import com.belrarix.protocol.DefaultProtocolPart;

/**
 * A KMP request or response without its framing, as 006 ExtKMPDecoder reads and answers it:
 * destination address (0x3F for the meter), command id (0x10 for GetRegister), and the command's
 * data.
 */
public class KMPAplFrame extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a frame. */
	public enum FieldId implements IFieldId {
		ADDRESS, COMMAND_ID, DATA
	}

	/**
	 * @param isRequest true for a request, false for a response
	 */
	public KMPAplFrame(boolean isRequest) {
		super(isRequest ? "KMP Request" : "KMP Response");
		field(FieldId.ADDRESS, "Address", 1, Format.HEX);
		field(FieldId.COMMAND_ID, "Command id", 1, Format.HEX);
		field(FieldId.DATA, "Data", REST, Format.HEX).msb();
	}
}
