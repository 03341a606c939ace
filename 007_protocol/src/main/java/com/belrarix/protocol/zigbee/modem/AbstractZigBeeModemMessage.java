package com.belrarix.protocol.zigbee.modem;

import java.util.Arrays;
import java.util.List;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * A message to or from the ZigBee modem, the payload of a SmartAMM telegram to or from the modem
 * SAPs: a message type byte (002 {@link ZigBeeModemMessageType}), then the fields of the type, as
 * the 002 com.belrarix.zigbee.modem.AbstractZigBeeModemMessage writes them.
 */
public abstract class AbstractZigBeeModemMessage extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The field all modem messages share. */
	public enum FieldId implements IFieldId {
		MESSAGE_TYPE
	}

	private final List<ZigBeeModemMessageType> types;

	/**
	 * @param types the message types the class decodes; the first is that of a new message
	 */
	protected AbstractZigBeeModemMessage(String protocolName, ZigBeeModemMessageType... types) {
		super(protocolName);
		this.types = Arrays.asList(types);
		field(FieldId.MESSAGE_TYPE, "Message type", 1, Format.ENUM).enumOf(ZigBeeModemMessageType.class).initial(types[0].value() & 0xFF);
	}

	/**
	 * @return the message type, Unknown for a value that names none
	 */
	protected ZigBeeModemMessageType getMessageType() {
		return ZigBeeModemMessageType.typeof((byte) getLong(FieldId.MESSAGE_TYPE));
	}

	protected void setMessageType(ZigBeeModemMessageType type) {
		setLong(FieldId.MESSAGE_TYPE, type.value() & 0xFF);
	}

	/**
	 * Gives a field whose length follows another field, such as an address that follows its
	 * address mode, that length, zeros if it had another, so that the part encodes as it decodes.
	 */
	protected void fitLength(IFieldId id, int length) {
		if (getBytes(id).length != length) {
			setBytes(id, new byte[length]);
		}
	}

	/**
	 * Refuses bytes that hold a message of a type the class does not decode.
	 */
	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		if (bytes == null || position < 0 || position >= end || end > bytes.length
				|| !types.contains(ZigBeeModemMessageType.typeof(bytes[position]))) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No " + getProtocolName() + " message");
		}
		return super.decode(bytes, position, end);
	}
}
