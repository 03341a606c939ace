/*
 * Holds an id/text pair and provides static helpers that swap between literal texts and
 * placeholders, where a placeholder is the id with the delimiter on both sides. The ...WithIds
 * methods replace each occurrence of a substitute's text with its placeholder. The ...WithText(s)
 * methods do the reverse and also turn an isblank(placeholder) call into true or false. Both
 * fields are written as XStream attributes.
 */
package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.logging.ILogField;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;
import java.util.List;

public class SubstituteText implements ILogField, Serializable {

	/**
	 * Wraps the id on both sides to form the placeholder, so id "A" becomes ##A##.
	 */
	public static String ID_DELIMITER = "##";
	
	@XStreamAsAttribute
	private String id = "";
	@XStreamAsAttribute
	private String text = "";
	
	public SubstituteText(String id, String text) {
		super();
		this.id = id;
		this.text = text;
	}
	
	@Override
	public String getId() {
		return this.id;
	}
	
	public String getIdWithDelimiter() {
		return ID_DELIMITER + id + ID_DELIMITER;
	}
	
	@Override
	public String getText() {
		return text;
	}
	

	@Override
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Returns the input unchanged when it is null or empty, or when the substitute is null or has
	 * an empty id or text. Empty text must be skipped because String.replace with an empty target
	 * would insert the placeholder between every character.
	 */
	public static String substituteTextsWithId(String primaryText, SubstituteText substitute) {
		if (primaryText != null && !primaryText.isEmpty()) {
			if (substitute != null && !substitute.id.isEmpty() && !substitute.text.isEmpty()) {
				return primaryText.replace(substitute.getText(), substitute.getIdWithDelimiter());
			}
		}
		return primaryText;
		
	}
	
	/**
	 * Substitutes are applied in list order, so a later one can match text produced by an earlier
	 * replacement; null entries and entries with an empty id or text are skipped.
	 */
	public static String substituteTextsWithIds(String primaryText, List<SubstituteText> substitutes) {
		if (primaryText != null && !primaryText.isEmpty()) {
			if (substitutes != null) {
				for (SubstituteText substitute : substitutes) {
					if (substitute != null && !substitute.id.isEmpty() && !substitute.text.isEmpty()) {
						primaryText = primaryText.replace(substitute.getText(), substitute.getIdWithDelimiter());
					}
				}
			}
		}
		return primaryText;
		
	}
	

	/**
	 * Empty text is allowed here, so a placeholder can be replaced with nothing. Example: id "X"
	 * with text " " turns "isblank(##X##) and ##X##" into "true and  ".
	 */
	public static String substituteIdsWithText(String primaryText, SubstituteText substitute) {
		if (primaryText != null && !primaryText.isEmpty()) {
			if (substitute != null && !substitute.id.isEmpty()) {
				if (primaryText.contains(ID_DELIMITER)) {
					// The isblank form must go first; the plain replacement on the next line would
					// otherwise rewrite the placeholder inside it and the wrapper would no longer
					// match.
					primaryText = primaryText.replace("isblank(" + substitute.getIdWithDelimiter() + ")", Boolean.toString(substitute.getText().trim().isEmpty()));
					primaryText = primaryText.replace(substitute.getIdWithDelimiter(), substitute.getText());					
				}
			}
		}
		return primaryText;
		
	}
	
	/**
	 * The delimiter check runs once before the loop; each call to substituteIdsWithText then
	 * checks again on the partly substituted text.
	 */
	public static String substituteIdsWithTexts(String primaryText, List<SubstituteText> substitutes) {
		if (primaryText != null && !primaryText.isEmpty()) {
			if (substitutes != null) {
				if (primaryText.contains(ID_DELIMITER)) {
					for (SubstituteText substitute : substitutes) {
						if (substitute != null && !substitute.id.isEmpty()) {
							primaryText = substituteIdsWithText(primaryText, substitute);
						}
					}
				}
			}
		}
		return primaryText;
		
	}

	public String toStringWithText() {
		StringBuilder res = new StringBuilder();
		res.append("ID: ");
		res.append(this.id);
		res.append(", text: ");
		res.append(this.text);
		
		return res.toString();
	}

	/**
	 * Only the id is returned; toStringWithText gives both id and text.
	 */
	@Override
	public String toString() {
		return this.id;
	}
	
}
