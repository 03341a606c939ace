package com.belrarix.protocol.mbus;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.mbus.flonidan.FMPDU;

/**
 * The application layer of an M-Bus frame (EN 13757-3): the CI field and the data. Data with a
 * manufacturer specific CI field (0xA0 to 0xB7) are a Flonidan message ({@link FMPDU}), the only
 * manufacturer the project reads M-Bus logs of.
 */
public class MBusAppLayer extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	private static final int MANUFACTURER_SPECIFIC_FIRST = 0xA0;
	private static final int MANUFACTURER_SPECIFIC_LAST = 0xB7;

	/** The fields of an application layer. */
	public enum FieldId implements IFieldId {
		CI
	}

	public MBusAppLayer() {
		super("M-Bus App Layer");
		field(FieldId.CI, "CI field", 1, Format.HEX);
		payload((parent, bytes) -> ((MBusAppLayer) parent).payloadClass());
	}

	private Class<? extends IProtocolPart> payloadClass() {
		long ci = getLong(FieldId.CI);
		return ci >= MANUFACTURER_SPECIFIC_FIRST && ci <= MANUFACTURER_SPECIFIC_LAST ? FMPDU.class : null;
	}
}
