package com.belrarix.protocol.mbus.flonidan;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.mbus.flonidan.resources.FMPDUType;

/**
 * A Flonidan message, the manufacturer specific application data of an M-Bus frame: its type (1)
 * and its data. The project holds no layout of it; type and data is the plainest one that gives
 * {@link #getType()}.
 */
public class FMPDU extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a message. */
	public enum FieldId implements IFieldId {
		TYPE
	}

	public FMPDU() {
		super("Flonidan FMPDU");
		field(FieldId.TYPE, "Type", 1, Format.ENUM).enumOf(FMPDUType.class);
		payload((parent, bytes) -> null);
	}

	/**
	 * @return the type, or {@link FMPDUType#Unknown}
	 */
	public FMPDUType getType() {
		FMPDUType type = getEnum(FieldId.TYPE, FMPDUType.class);
		return type == null ? FMPDUType.Unknown : type;
	}
}
