package com.belrarix.protocol.zigbee.zcl;

import java.util.function.Predicate;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.zigbee.zcl.ZclDataType;

/**
 * The base of the records of one attribute in the data of the attribute commands. It lays out a
 * value of a ZCL data type (ZigBee Cluster Library; sizes as the 002 {@link ZclDataType} has them):
 * a number, boolean or bitmap of the type's length, least significant byte first, or a string
 * after its length (one byte, two for the long strings). Arrays, structures, sets and bags and
 * unknown types are not read.
 */
public abstract class AbstractZclAttributeData extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The side of a cluster an attribute belongs to. */
	public enum ZclAttributeSide {
		ServerSide, ClientSide
	}

	/** How a value of a data type reads. */
	private enum Kind {
		UNSIGNED, SIGNED, BOOLEAN, TEXT, OCTETS, BYTES
	}

	/** The fields of the value and its data type, once laid out. */
	private IFieldId valueId;
	private IFieldId typeId;

	protected AbstractZclAttributeData(String protocolName, ZclCommand command) {
		super(protocolName, command);
	}

	/**
	 * Gives a value whose data type was changed the type's length, zeros if it had another, so that
	 * the record encodes as it decodes.
	 */
	@Override
	protected void refresh() {
		if (valueId != null) {
			int length = dataType(typeId).length();
			if (length > 0 && getBytes(valueId).length != length) {
				setBytes(valueId, new byte[length]);
			}
		}
	}

	/**
	 * @return the data type in the field
	 */
	protected ZclDataType dataType(IFieldId typeId) {
		return ZclDataType.typeof((int) getLong(typeId));
	}

	/**
	 * Adds the fields of a value of the data type in another field.
	 * @param lengthId the field of a string's length; null if the value is never a string
	 * @param present whether the value is there
	 */
	protected final void valueFields(IFieldId lengthId, IFieldId valueId, String name, IFieldId typeId, Predicate<DefaultProtocolPart> present) {
		this.valueId = valueId;
		this.typeId = typeId;
		if (lengthId != null) {
			field(lengthId, "Length", 1, Format.UNSIGNED).computed(p -> p.getBytes(valueId).length)
					.when(p -> present.test(p) && lengthBytes(type(p, typeId)) == 1);
			field(lengthId, "Length", 2, Format.UNSIGNED).computed(p -> p.getBytes(valueId).length)
					.when(p -> present.test(p) && lengthBytes(type(p, typeId)) == 2);
		}
		LengthFunction length = (p, bytes, pos, end) -> valueLength(p, typeId, lengthId);
		field(valueId, name, 0, Format.UNSIGNED).length(length).when(p -> present.test(p) && kind(type(p, typeId)) == Kind.UNSIGNED);
		field(valueId, name, 0, Format.SIGNED).length(length).when(p -> present.test(p) && kind(type(p, typeId)) == Kind.SIGNED);
		field(valueId, name, 0, Format.BOOLEAN).length(length).when(p -> present.test(p) && kind(type(p, typeId)) == Kind.BOOLEAN);
		field(valueId, name, 0, Format.TEXT).length(length).when(p -> present.test(p) && kind(type(p, typeId)) == Kind.TEXT);
		field(valueId, name, 0, Format.HEX).msb().length(length).when(p -> present.test(p) && kind(type(p, typeId)) == Kind.OCTETS);
		field(valueId, name, 0, Format.HEX).length(length).when(p -> present.test(p) && kind(type(p, typeId)) == Kind.BYTES);
	}

	/**
	 * Sets the value from text as the record shows it: a number (decimal, or hex after "0x"), Yes or
	 * No, characters, and for the other types hex digits, most significant first.
	 * @throws ProtocolPartException for text that is no value of the data type, or a number out of
	 *             the type's range
	 */
	protected final void setValueText(String text) throws ProtocolPartException {
		ZclDataType type = dataType(typeId);
		String trimmed = text == null ? "" : text.trim();
		byte[] value;
		switch (kind(type)) {
		case UNSIGNED:
		case SIGNED:
			value = Tools.intToBytes(number(type, trimmed), type.length(), false);
			break;
		case BOOLEAN:
			if (!trimmed.matches("(?i)yes|no|true|false|1|0")) {
				throw invalidValue(type, text);
			}
			value = new byte[] { (byte) (trimmed.matches("(?i)yes|true|1") ? 1 : 0) };
			break;
		case TEXT:
			value = Tools.stringToBytes(text == null ? "" : text);
			if (value.length > maxStringLength(type)) {
				throw invalidValue(type, text);
			}
			break;
		case OCTETS:
			value = Tools.hexStringToByteArray(trimmed, true);
			if (value == null || value.length > maxStringLength(type)) {
				throw invalidValue(type, text);
			}
			break;
		default:
			byte[] bytes = Tools.hexStringToByteArray(trimmed, true);
			if (type.length() <= 0 || bytes == null || bytes.length != type.length()) {
				throw invalidValue(type, text);
			}
			value = Tools.reverseByteArray(bytes);
		}
		setBytes(valueId, value);
	}

	/**
	 * @return the number in the text, checked against the range of the type
	 */
	private static long number(ZclDataType type, String text) throws ProtocolPartException {
		long number;
		try {
			number = text.toLowerCase().startsWith("0x") ? Long.parseUnsignedLong(text.substring(2), 16)
					: kind(type) == Kind.UNSIGNED && !text.startsWith("-") ? Long.parseUnsignedLong(text) : Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw invalidValue(type, text);
		}
		int bits = 8 * type.length();
		if (bits < 64) {
			boolean inRange = kind(type) == Kind.UNSIGNED ? number >>> bits == 0
					: number >= -(1L << (bits - 1)) && number < (1L << (bits - 1));
			if (!inRange) {
				throw invalidValue(type, text);
			}
		}
		return number;
	}

	/**
	 * @return the most bytes of a string; its length byte 0xFF (0xFFFF) marks an invalid string
	 */
	private static int maxStringLength(ZclDataType type) {
		return lengthBytes(type) == 1 ? 0xFE : 0xFFFE;
	}

	private static ProtocolPartException invalidValue(ZclDataType type, String text) {
		return new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid value [" + text + "] of data type " + type);
	}

	/**
	 * @return the invalid value of the type (ZigBee Cluster Library): the most negative number of a
	 *         signed type, else all bits set
	 */
	protected static byte[] invalidValue(ZclDataType type) {
		if (kind(type) == Kind.SIGNED) {
			return Tools.intToBytes(1L << (8 * type.length() - 1), type.length(), false);
		}
		byte[] value = new byte[type.length()];
		java.util.Arrays.fill(value, (byte) 0xFF);
		return value;
	}

	private static ZclDataType type(DefaultProtocolPart part, IFieldId typeId) {
		return ZclDataType.typeof((int) part.getLong(typeId));
	}

	/**
	 * @return the number of bytes of the value; -1 for a type that cannot be read
	 */
	private static int valueLength(DefaultProtocolPart part, IFieldId typeId, IFieldId lengthId) {
		int code = (int) part.getLong(typeId);
		ZclDataType type = ZclDataType.typeof(code);
		if (type.value() != code) {
			return -1;
		}
		if (lengthBytes(type) > 0) {
			return lengthId == null ? -1 : (int) part.getLong(lengthId);
		}
		return type.length() > 0 || type == ZclDataType.Null ? type.length() : -1;
	}

	/**
	 * @return the number of bytes of a string's length, 0 for a type that is no string
	 */
	private static int lengthBytes(ZclDataType type) {
		switch (type) {
		case OctetString:
		case AsciiString:
			return 1;
		case LongOctetString:
		case LongAsciiString:
			return 2;
		default:
			return 0;
		}
	}

	private static Kind kind(ZclDataType type) {
		switch (type) {
		case UInt8:
		case UInt16:
		case UInt24:
		case UInt32:
		case UInt40:
		case UInt48:
		case UInt56:
		case UInt64:
		case UTC:
			return Kind.UNSIGNED;
		case Int8:
		case Int16:
		case Int24:
		case Int32:
		case Int40:
		case Int48:
		case Int56:
		case Int64:
			return Kind.SIGNED;
		case Boolean:
			return Kind.BOOLEAN;
		case AsciiString:
		case LongAsciiString:
			return Kind.TEXT;
		case OctetString:
		case LongOctetString:
			return Kind.OCTETS;
		default:
			return Kind.BYTES;
		}
	}
}
