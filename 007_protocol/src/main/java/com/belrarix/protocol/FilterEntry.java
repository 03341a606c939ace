package com.belrarix.protocol;

import java.util.List;

/**
 * One interpreted text of a {@link ProtocolPartFilter}: "Name: value" matches a part whose field of
 * that name shows that value, "Name: [item]" one whose field shows the item among its values, and
 * a text without ':' a part of that protocol name.
 */
public class FilterEntry {
	private final String name;
	private final String value;
	private IProtocolPart matchingPart;

	FilterEntry(String interpretedText) {
		String text = interpretedText.trim();
		int colon = text.indexOf(':');
		name = colon < 0 ? text : text.substring(0, colon).trim();
		value = colon < 0 ? null : normalize(text.substring(colon + 1));
	}

	/**
	 * @return whether the text is a filter at all
	 */
	boolean isValid() {
		return !name.isEmpty() && (value == null || !value.isEmpty());
	}

	boolean matches(IProtocolPart part) throws ProtocolPartException {
		if (value == null) {
			return part.getProtocolName().equalsIgnoreCase(name);
		}
		List<String> fields = part.getInterpretedFields(" ");
		for (String field : fields) {
			int colon = field.indexOf(':');
			if (colon > 0 && field.substring(0, colon).trim().equalsIgnoreCase(name)) {
				String shown = normalize(field.substring(colon + 1));
				if (shown.equalsIgnoreCase(value) || (value.startsWith("[") && value.endsWith("]")
						&& (" " + shown.toLowerCase() + " ").contains(" " + value.substring(1, value.length() - 1).trim().toLowerCase() + " "))) {
					return true;
				}
			}
		}
		return false;
	}

	void setMatchingProtocolPart(IProtocolPart part) {
		matchingPart = part;
	}

	/**
	 * @return the part the text matched in the last run of the filter
	 */
	public IProtocolPart getMatchingProtocolPart() throws ProtocolPartException {
		return matchingPart;
	}

	private static String normalize(String text) {
		return text.trim().replaceAll("\\s+", " ");
	}
}
