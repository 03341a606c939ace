package com.belrarix.protocol.mbus;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.mbus.resources.ControlField;

/**
 * The link layer of an M-Bus frame (EN 13757-2): C field, A field (primary address), and in a long
 * or control frame the application layer.
 */
public class MbusLinkLayer extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a link layer. */
	public enum FieldId implements IFieldId {
		CONTROL, ADDRESS
	}

	public MbusLinkLayer() {
		super("M-Bus Link Layer");
		field(FieldId.CONTROL, "C field", 1, Format.HEX);
		field(FieldId.ADDRESS, "A field", 1, Format.UNSIGNED);
		payload((parent, bytes) -> MBusAppLayer.class);
	}

	/**
	 * @return the function of the C field
	 */
	public ControlField getControlField() {
		return ControlField.valueOf((int) getLong(FieldId.CONTROL));
	}
}
