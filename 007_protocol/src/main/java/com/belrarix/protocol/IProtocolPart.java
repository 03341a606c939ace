package com.belrarix.protocol;

import java.util.List;

/**
 * A node in a decoded tree of protocol parts. A part has ordered fields, shown in parallel as raw
 * hex and as interpreted "Name: value" text, and may have sub parts (its payload), a single payload
 * and a trailing part.
 */
public interface IProtocolPart {

	/** Names one field of a part; each part class has a nested <code>enum FieldId implements IFieldId</code>. */
	public interface IFieldId {
	}

	/** Whether the payload bytes of a part are decoded into the next level of parts. */
	public enum PayloadInterpretation {
		None, NextLevel
	}

	/**
	 * @return the title of the part
	 */
	public String getProtocolName();

	/**
	 * @return the bytes of each field as hex, one entry per field
	 */
	public List<String> getRawHexFields() throws ProtocolPartException;

	/**
	 * @param separator put between the items of a value that lists several
	 * @return the "Name: value" text of each field, one entry per field, as many as
	 *         {@link #getRawHexFields()}
	 */
	public List<String> getInterpretedFields(String separator) throws ProtocolPartException;

	/**
	 * @return the parts the payload holds, or null
	 */
	public List<IProtocolPart> getSubProtocolParts();

	/**
	 * @return the part that follows the payload, or null
	 */
	public IProtocolPart getTrailingProtocolPart() throws ProtocolPartException;

	/**
	 * @return the one part the payload holds, or null
	 */
	public IProtocolPart getSinglePayload();

	/**
	 * @return the whole part encoded, as hex
	 */
	public String getToHexString() throws ProtocolPartException;

	/**
	 * @return the protocol name followed by the interpreted fields
	 */
	public List<String> getToInterpretedText(String separator) throws ProtocolPartException;

	/**
	 * @return the "Name: value" text of one field
	 */
	public String getInterpretedField(IFieldId fieldId, String separator) throws ProtocolPartException;

	/**
	 * Sets a field from its edited "Name: value" text.
	 * @return false if the part has no such field or the value is rejected
	 */
	public boolean setInterpretedField(String interpretedText, String separator) throws ProtocolPartException;
}
