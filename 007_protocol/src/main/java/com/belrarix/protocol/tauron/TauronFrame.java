package com.belrarix.protocol.tauron;

import com.belrarix.protocol.DefaultProtocolPart;

/**
 * A Tauron frame: the telegram an Echelon meter's messages carry when its key session is set up for
 * Tauron instead of SmartAMM. The project holds no layout of the frame, so it keeps its bytes as
 * they are.
 */
public class TauronFrame extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a frame. */
	public enum FieldId implements IFieldId {
		DATA
	}

	public TauronFrame() {
		super("Tauron Frame");
		field(FieldId.DATA, "Data", REST, Format.HEX).msb();
	}
}
