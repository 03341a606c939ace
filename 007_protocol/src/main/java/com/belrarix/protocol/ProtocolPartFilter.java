package com.belrarix.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.belrarix.protocol.DefaultProtocolPart.Field;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.ProtocolPartTools.ValueType;

/**
 * Matches a tree of protocol parts: every condition added must hold for some part in the tree.
 * After a match the fields of the matched tree can be read by field id or by field name.
 */
public class ProtocolPartFilter {

	/** A condition on one field of some part. */
	private static class FieldCondition {
		final IProtocolPart.IFieldId id;
		final byte[] value;
		final Long number;

		FieldCondition(IProtocolPart.IFieldId id, byte[] value, Long number) {
			this.id = id;
			this.value = value;
			this.number = number;
		}

		boolean matches(IProtocolPart part) {
			if (!(part instanceof DefaultProtocolPart) || !((DefaultProtocolPart) part).hasField(id)) {
				return false;
			}
			DefaultProtocolPart p = (DefaultProtocolPart) part;
			if (number != null) {
				return p.getLong(id) == number;
			}
			return value == null || Arrays.equals(p.getBytes(id), value);
		}
	}

	private final String filterName;
	private final List<Class<? extends IProtocolPart>> partClasses = new ArrayList<Class<? extends IProtocolPart>>();
	private final List<FieldCondition> fieldConditions = new ArrayList<FieldCondition>();
	private final List<FilterEntry> entries = new ArrayList<FilterEntry>();
	private IProtocolPart match;

	public ProtocolPartFilter() {
		this("Filter");
	}

	public ProtocolPartFilter(String filterName) {
		this.filterName = filterName;
	}

	public String getFilterName() {
		return filterName;
	}

	/** A part of the class must be in the tree. */
	public void addProtocolPartClassToFilter(Class<? extends IProtocolPart> partClass) {
		partClasses.add(partClass);
	}

	/** A part with the field must be in the tree. */
	public void addFieldToFilter(IProtocolPart.IFieldId fieldId) {
		fieldConditions.add(new FieldCondition(fieldId, null, null));
	}

	/** A part whose field has the value must be in the tree. */
	public void addFieldValueToFilter(IProtocolPart.IFieldId fieldId, long value) {
		fieldConditions.add(new FieldCondition(fieldId, null, value));
	}

	/** A part whose field holds these bytes, as they are sent, must be in the tree. */
	public void addFieldValueToFilter(IProtocolPart.IFieldId fieldId, byte[] value) {
		fieldConditions.add(new FieldCondition(fieldId, value.clone(), null));
	}

	/**
	 * A part whose field holds the bytes given as hex must be in the tree.
	 * @param valueType the byte order of the hex
	 */
	public void addFieldValueToFilter(IProtocolPart.IFieldId fieldId, String hex, ValueType valueType) {
		fieldConditions.add(new FieldCondition(fieldId, null, null) {
			@Override
			boolean matches(IProtocolPart part) {
				return super.matches(part) && ProtocolPartTools.hex(part, fieldId, valueType).equalsIgnoreCase(hex.trim());
			}
		});
	}

	/**
	 * A part whose field shows the interpreted text must be in the tree; see {@link FilterEntry}.
	 * @return the entry, or null if the text is no filter
	 */
	public FilterEntry addInterpretedText(String interpretedText, String separator) {
		if (interpretedText == null) {
			return null;
		}
		FilterEntry entry = new FilterEntry(interpretedText);
		if (!entry.isValid()) {
			return null;
		}
		entries.add(entry);
		return entry;
	}

	/**
	 * Runs the filter on a tree of parts and keeps it as the match when every condition holds.
	 * @return whether it matched
	 */
	public boolean runFilter(IProtocolPart root) throws ProtocolPartException {
		if (root == null) {
			return false;
		}
		List<IProtocolPart> parts = new ArrayList<IProtocolPart>();
		ProtocolPartTools.getAllProtocolPartMatchingClassType(root, parts, null);
		for (Class<? extends IProtocolPart> partClass : partClasses) {
			if (!containsClass(parts, partClass)) {
				return false;
			}
		}
		for (FieldCondition condition : fieldConditions) {
			if (!containsField(parts, condition)) {
				return false;
			}
		}
		List<IProtocolPart> entryMatches = new ArrayList<IProtocolPart>();
		for (FilterEntry entry : entries) {
			IProtocolPart found = null;
			for (IProtocolPart part : parts) {
				if (entry.matches(part)) {
					found = part;
					break;
				}
			}
			if (found == null) {
				return false;
			}
			entryMatches.add(found);
		}
		for (int i = 0; i < entries.size(); i++) {
			entries.get(i).setMatchingProtocolPart(entryMatches.get(i));
		}
		match = root;
		return true;
	}

	private static boolean containsClass(List<IProtocolPart> parts, Class<? extends IProtocolPart> partClass) {
		for (IProtocolPart part : parts) {
			if (partClass.isInstance(part)) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsField(List<IProtocolPart> parts, FieldCondition condition) {
		for (IProtocolPart part : parts) {
			if (condition.matches(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the tree the filter last matched, or null
	 */
	public IProtocolPart getMatch() {
		return match;
	}

	/**
	 * @return the first part of the class in the matched tree, or null
	 */
	public <T extends IProtocolPart> T getProtocolPart(Class<T> partClass) throws ProtocolPartException {
		return ProtocolPartTools.getFirstProtocolPartMatchingClassType(requireMatch(), partClass);
	}

	/**
	 * @return the parts of the class in the matched tree
	 */
	public List<IProtocolPart> getProtocolParts(Class<? extends IProtocolPart> partClass) throws ProtocolPartException {
		List<IProtocolPart> parts = new ArrayList<IProtocolPart>();
		ProtocolPartTools.getAllProtocolPartMatchingClassType(requireMatch(), parts, partClass);
		return parts;
	}

	/**
	 * @return the bytes of the first field with the id in the matched tree, as hex
	 */
	public String getHexField(IProtocolPart.IFieldId fieldId, ValueType valueType) throws ProtocolPartException {
		List<IProtocolPart> parts = getProtocolParts(null);
		for (IProtocolPart part : parts) {
			if (part instanceof DefaultProtocolPart && ((DefaultProtocolPart) part).hasField(fieldId)) {
				return ProtocolPartTools.hex(part, fieldId, valueType);
			}
		}
		throw noField(String.valueOf(fieldId));
	}

	/**
	 * @return the bytes of the first field of the name in the matched tree, as hex
	 */
	public String getHexField(String fieldName, ValueType valueType) throws ProtocolPartException {
		return ProtocolPartTools.getHexField(partWith(fieldName), fieldName, valueType);
	}

	public long getLongField(String fieldName, boolean signed) throws ProtocolPartException {
		return ProtocolPartTools.getLongField(partWith(fieldName), fieldName, signed);
	}

	public String getTextField(String fieldName) throws ProtocolPartException {
		return ProtocolPartTools.getTextField(partWith(fieldName), fieldName);
	}

	public String getInterpretedField(String fieldName, String separator) throws ProtocolPartException {
		return ProtocolPartTools.getInterpretedField(partWith(fieldName), fieldName, separator);
	}

	private IProtocolPart partWith(String fieldName) throws ProtocolPartException {
		IProtocolPart part = ProtocolPartTools.getFirstProtocolPartContainingField(requireMatch(), fieldName, true);
		if (part == null) {
			throw noField(fieldName);
		}
		return part;
	}

	private IProtocolPart requireMatch() throws ProtocolPartException {
		if (match == null) {
			throw new ProtocolPartException(ErrorCode.GENERIC_ERROR, "Filter " + filterName + " has not matched");
		}
		return match;
	}

	private ProtocolPartException noField(String field) {
		return new ProtocolPartException(ErrorCode.INVALID_INPUT, "No field " + field + " in the match of " + filterName);
	}

	@Override
	public String toString() {
		return filterName;
	}
}
