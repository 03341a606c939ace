package com.belrarix.protocol;

import java.util.ArrayList;
import java.util.List;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart.Field;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;

/**
 * Finds parts in a tree of parts and reads their fields by name.
 */
public class ProtocolPartTools {

	/** The byte order of a field given as hex. */
	public enum ValueType {
		/** Most significant byte first. */
		MSB,
		/** Least significant byte first. */
		LSB
	}

	private ProtocolPartTools() {
	}

	/**
	 * Adds the part and the parts it holds, depth first, to the list.
	 * @param partClass only parts of this class, or all for null
	 */
	public static void getAllProtocolPartMatchingClassType(IProtocolPart root, List<IProtocolPart> out,
			Class<? extends IProtocolPart> partClass) {
		if (root == null) {
			return;
		}
		if (partClass == null || partClass.isInstance(root)) {
			out.add(root);
		}
		List<IProtocolPart> subParts = root.getSubProtocolParts();
		if (subParts != null) {
			for (IProtocolPart subPart : subParts) {
				getAllProtocolPartMatchingClassType(subPart, out, partClass);
			}
		}
		try {
			getAllProtocolPartMatchingClassType(root.getTrailingProtocolPart(), out, partClass);
		} catch (ProtocolPartException e) {
			// no trailing part
		}
	}

	/**
	 * @return the first part of the class in the tree, or null
	 */
	public static <T extends IProtocolPart> T getFirstProtocolPartMatchingClassType(IProtocolPart root, Class<T> partClass)
			throws ProtocolPartException {
		List<IProtocolPart> parts = new ArrayList<IProtocolPart>();
		getAllProtocolPartMatchingClassType(root, parts, partClass);
		return parts.isEmpty() ? null : partClass.cast(parts.get(0));
	}

	/**
	 * @param includeRoot whether the root itself may be the answer
	 * @return the first part in the tree with a field of that name, or null
	 */
	public static IProtocolPart getFirstProtocolPartContainingField(IProtocolPart root, String fieldName, boolean includeRoot) {
		List<IProtocolPart> parts = new ArrayList<IProtocolPart>();
		getAllProtocolPartMatchingClassType(root, parts, null);
		for (IProtocolPart part : parts) {
			if ((includeRoot || part != root) && field(part, fieldName) != null) {
				return part;
			}
		}
		return null;
	}

	/**
	 * @param fieldFilter interpreted text, "Name: value", or a protocol name; empty for no filter
	 * @return the first part in the tree that the text matches, the root for an empty text, or null
	 */
	public static IProtocolPart getSubProtocolPartMatchingFieldFilter(IProtocolPart root, String fieldFilter)
			throws ProtocolPartException {
		if (fieldFilter == null || fieldFilter.trim().isEmpty()) {
			return root;
		}
		FilterEntry entry = new FilterEntry(fieldFilter);
		List<IProtocolPart> parts = new ArrayList<IProtocolPart>();
		getAllProtocolPartMatchingClassType(root, parts, null);
		for (IProtocolPart part : parts) {
			if (entry.matches(part)) {
				return part;
			}
		}
		return null;
	}

	/**
	 * @return the field's bytes as hex in the byte order asked for, or null if the part has no such
	 *         field
	 */
	public static String getHexField(IProtocolPart part, String fieldName, ValueType valueType) {
		Field field = field(part, fieldName);
		return field == null ? null : hex(part, field.getId(), valueType);
	}

	static String hex(IProtocolPart part, IProtocolPart.IFieldId id, ValueType valueType) {
		Field field = ((DefaultProtocolPart) part).getField(id);
		byte[] bytes = field.bytes();
		if ((valueType == ValueType.MSB) != field.isMsbFirst()) {
			bytes = Tools.reverseByteArray(bytes);
		}
		return Tools.toHexString(bytes);
	}

	/**
	 * @return the field's value as a number, or null if the part has no such field
	 */
	public static Long getLongField(IProtocolPart part, String fieldName, boolean signed) {
		Field field = field(part, fieldName);
		if (field == null) {
			return null;
		}
		byte[] bytes = ((DefaultProtocolPart) part).getBytes(field.getId());
		long value = ((DefaultProtocolPart) part).getLong(field.getId());
		int bits = 8 * bytes.length;
		if (signed && bits > 0 && bits < 64) {
			value = (value << (64 - bits)) >> (64 - bits);
		}
		return value;
	}

	/**
	 * @return the field's value as text, without its name, or null if the part has no such field
	 */
	public static String getTextField(IProtocolPart part, String fieldName) {
		Field field = field(part, fieldName);
		try {
			return field == null ? null : ((DefaultProtocolPart) part).getFieldValueText(field.getId());
		} catch (ProtocolPartException e) {
			return null;
		}
	}

	/**
	 * @return the "Name: value" text of the field, or an empty string if the part has no such field
	 */
	public static String getInterpretedField(IProtocolPart part, String fieldName, String separator) {
		Field field = field(part, fieldName);
		try {
			return field == null ? "" : part.getInterpretedField(field.getId(), separator);
		} catch (ProtocolPartException e) {
			return "";
		}
	}

	/**
	 * Decodes consecutive parts of one class from hex, as many as the bytes hold.
	 */
	public static List<IProtocolPart> setMultipleProtocolPartFields(String hex, Class<? extends IProtocolPart> partClass)
			throws ProtocolPartException {
		byte[] bytes = Tools.hexStringToByteArray(hex);
		if (bytes == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid hex [" + hex + "]");
		}
		List<IProtocolPart> parts = new ArrayList<IProtocolPart>();
		int pos = 0;
		while (pos < bytes.length) {
			DefaultProtocolPart part = (DefaultProtocolPart) ProtocolPartSerializer.newInstance(partClass);
			pos = part.decode(bytes, pos, bytes.length);
			parts.add(part);
		}
		return parts;
	}

	static Field field(IProtocolPart part, String fieldName) {
		return part instanceof DefaultProtocolPart && fieldName != null ? ((DefaultProtocolPart) part).getField(fieldName) : null;
	}
}
