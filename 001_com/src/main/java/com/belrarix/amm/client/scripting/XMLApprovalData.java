/*
 * Describes one approval check on a received telegram: an optional comment, a field filter that
 * selects a sub-part, a field to read from it, and an expected value for automatic checks.
 * getApprovalResult replaces placeholders using the repository given through
 * setSubstituteTextRepos, then resolves the filter and the field in the protocol part and collects
 * the field's interpreted text. automaticValidateFieldValue checks that text with
 * RuleEngineProcessor and either returns a description or throws SequenceException.
 * getInterpretedFieldForUserApproval instead returns the text for a person to approve. The
 * repository is left out of XStream output, so it is null after reading until it is set, and
 * placeholders stay as written while it is unset.
 */
package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.tools.RuleEngineProcessor;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartTools;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLApprovalData implements Serializable {

	private static Logger log = LoggerFactory.getLogger(XMLApprovalData.class);

	@XStreamOmitField
	private ISubstituteTextRepos substituteTextRepos = null;

	private String comment;
	private String fieldFilter;
	private String fieldToValidate;
	private String automaticValidationValue;


	/**
	 * All four fields start empty, which makes isBlank true.
	 */
	public XMLApprovalData() {
		this("", "", "", "");
	}

	/**
	 * Each argument is trimmed, so none may be null; the setters instead turn null into an empty
	 * string and do not trim.
	 */
	public XMLApprovalData(String comment, String fieldFilter, String fieldToValidate,
			String automaticValidationValue) {
		super();
		this.comment = comment.trim();
		this.fieldFilter = fieldFilter.trim();
		this.fieldToValidate = fieldToValidate.trim();
		this.automaticValidationValue = automaticValidationValue.trim();
	}

	public void setSubstituteTextRepos(ISubstituteTextRepos substituteTextRepos) {
		this.substituteTextRepos = substituteTextRepos;
	}

	public boolean isBlank() {
		return (comment.isEmpty() && fieldFilter.isEmpty() && fieldToValidate.isEmpty() && automaticValidationValue.isEmpty());
	}

	public boolean isFieldToValidateSet() {
		return (!fieldToValidate.isEmpty());
	}
	
	public boolean isFieldFilterSet() {
		return (!fieldFilter.isEmpty());
	}

	/**
	 * Such data is handled as a plain user confirmation with no telegram lookup.
	 */
	public boolean isCommentOnly() {
		return (!comment.isEmpty() && fieldFilter.isEmpty() && fieldToValidate.isEmpty() && automaticValidationValue.isEmpty());
	}

	/**
	 * Automatic when both a field and an expected value are set, or when a filter is set without
	 * a field.
	 */
	public boolean isAutomaticValidated() {
		// Example: a filter with no field and no value counts as automatic, and a match of the
		// filter alone passes. A field set without a value is not automatic, so a person must
		// approve it.
		return ((isFieldToValidateSet() && !automaticValidationValue.isEmpty()) || (isFieldFilterSet() && !isFieldToValidateSet()));
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		if (comment == null) {
			comment = "";
		}
		this.comment = comment;
	}

	public String getFieldFilter() {
		return fieldFilter;
	}

	public void setFieldFilter(String fieldFilter) {
		if (fieldFilter == null) {
			fieldFilter = "";
		}
		this.fieldFilter = fieldFilter;
	}

	public String getFieldToValidate() {
		return fieldToValidate;
	}

	public void setFieldToValidate(String fieldToValidate) {
		if (fieldToValidate == null) {
			fieldToValidate = "";
		}
		this.fieldToValidate = fieldToValidate;
	}

	public String getAutomaticValidationValue() {
		return automaticValidationValue;
	}

	public void setAutomaticValidationValue(String automaticValidationValue) {
		if (automaticValidationValue == null) {
			automaticValidationValue = "";
		}
		this.automaticValidationValue = automaticValidationValue;
	}

	
	/**
	 * Throws unless isAutomaticValidated is true. Placeholders in the expected value are replaced
	 * first. In the filter-only case, the method returns as soon as the filter has matched;
	 * otherwise the field value is checked against the rule. On a mismatch, validationFailMsg
	 * (with placeholders replaced) becomes the exception message. An empty or null message gives a
	 * generic one that names the value and the criteria.
	 */
	public String automaticValidateFieldValue(IProtocolPart protocolpart, String validationFailMsg) throws SequenceException {

		String validationFailText;

		if (!isAutomaticValidated()) {
			log.warn("Automatic validation value is not set, hence cannot validate protocol part");
			throw new SequenceException("Received telegram should not be automatic validated");
		}
		
		// Resolving happens first, so a missing filter or field throws before any comparison, even
		// in the filter-only case.
		ApprovalResult res = getApprovalResult(protocolpart);
				
		String cleanedAutoValidationValue = automaticValidationValue.trim();
		if (substituteTextRepos != null) {
			cleanedAutoValidationValue = SubstituteText.substituteIdsWithTexts(cleanedAutoValidationValue, substituteTextRepos.getSubstituteTexts());
		}

		// getApprovalResult already threw if nothing matched the filter, so reaching this point
		// means the telegram matched.
		if (isFieldFilterSet() && !isFieldToValidateSet()) {
			log.debug("Validated that the telegram matches the field filter [{}]", res.fieldFilter);
			return "Telegram matches field filter [" + res.fieldFilter + "]";
		}
		
		// The rule sees the sub-part that contains the field, not the whole telegram.
		if (RuleEngineProcessor.isFieldValueMatchingRule(res.protocolpart, res.fieldToValidate, cleanedAutoValidationValue)) {
			return ("[" + res.interpretedText + "] meets criteria [" + cleanedAutoValidationValue + "]");
		} else {
			log.debug("The field with interpreted text [{}] cannot be validated according to the value [{}]", res.interpretedText, cleanedAutoValidationValue);
			if (validationFailMsg != null && !validationFailMsg.isEmpty()) {
				// Get end user specified text
				if (substituteTextRepos != null) {
					validationFailText = SubstituteText.substituteIdsWithTexts(validationFailMsg, substituteTextRepos.getSubstituteTexts());
				} else {
					validationFailText = validationFailMsg;
				}
			} else {
				// Use non specific text
				validationFailText = "Field value [" + res.interpretedText + "] in received telegram does not meet criteria [" + cleanedAutoValidationValue + "]" ;
			}
			throw new SequenceException(validationFailText);
		}
	}
	
	/**
	 * Requires non-empty interpreted text. When no field to validate is set, getApprovalResult
	 * leaves that text empty, so this method throws.
	 */
	public String getInterpretedFieldForUserApproval(IProtocolPart protocolpart) throws SequenceException {
		
		ApprovalResult res = getApprovalResult(protocolpart);
		if (res != null && res.interpretedText != null && !res.interpretedText.isEmpty()) {
			return res.interpretedText;
		} else {
			throw new SequenceException("Failed to retrieve data for user approval in received telegram");
		}
	}
	
	
	/**
	 * Throws SequenceException for a null part, a filter that matches nothing, a field that is not
	 * found under the matched part, or a field whose interpreted text is empty. A
	 * ProtocolPartException from the filter lookup is wrapped in SequenceException.
	 */
	private ApprovalResult getApprovalResult(IProtocolPart protocolpart) throws SequenceException {
		if (protocolpart == null) {
			log.warn("protocolpart is null. Cannot extract interpreted value to approve");
			throw new SequenceException("Failed to retrieve data for automatic approval in received telegram");
		}
		
		// Trimmed again because the setters store values untrimmed.
		String cleanedFieldFilter = fieldFilter.trim();
		String cleanedFieldToValidate = fieldToValidate.trim();
		
		if (substituteTextRepos != null) {
			cleanedFieldFilter = SubstituteText.substituteIdsWithTexts(cleanedFieldFilter, substituteTextRepos.getSubstituteTexts());
			cleanedFieldToValidate = SubstituteText.substituteIdsWithTexts(cleanedFieldToValidate, substituteTextRepos.getSubstituteTexts());
		}
		
		
		// Get protocol part matching filter
		IProtocolPart matchingProtocolPart = null;
		try {
			matchingProtocolPart = ProtocolPartTools.getSubProtocolPartMatchingFieldFilter(protocolpart, cleanedFieldFilter);
		} catch (ProtocolPartException ex) {
			throw new SequenceException(ex);
		}
		if (matchingProtocolPart == null) {
			throw new SequenceException("Filter [" + cleanedFieldFilter + "] for approval cannot be found in received telegram");
		} 
		
		// Find field protocol part
		String interpretedText = "";
		if (isFieldToValidateSet()) {
			// Narrows the search from the part that matched the filter to the first part
			// containing the field. The result replaces matchingProtocolPart, so ApprovalResult
			// points at the field's own part.
			matchingProtocolPart = ProtocolPartTools.getFirstProtocolPartContainingField(matchingProtocolPart, cleanedFieldToValidate, true);
			if (matchingProtocolPart == null) {
				log.info("FieldId {} cannot be found in protocol part", cleanedFieldToValidate);
				throw new SequenceException("Field [" + cleanedFieldToValidate + "] for approval cannot be found in received telegram");
			} else {
				log.trace("Found approval field [{}] in protocolPart [{}]", cleanedFieldToValidate, matchingProtocolPart.getClass());
			}

			// Get text to display for manual user approval, list values separated by one space
			interpretedText = ProtocolPartTools.getInterpretedField(matchingProtocolPart, cleanedFieldToValidate, " ");

			if (interpretedText.isEmpty()) {
				log.warn("Failed to derive interpreted text for field {}", cleanedFieldToValidate);
				throw new SequenceException("Field [" + cleanedFieldToValidate + "] for approval cannot be found in received telegram");
			}
			log.trace("Derived the interpreted text to approve {}", interpretedText);

		}

		// Stores the names after substitution, so messages show what was actually looked up.
		ApprovalResult res = new ApprovalResult();
		res.protocolpart = matchingProtocolPart;
		res.fieldFilter = cleanedFieldFilter;
		res.fieldToValidate = cleanedFieldToValidate;
		res.interpretedText = interpretedText;
		return res;
	}
	

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		
		res.append("XMLApprovalData [ ");
		res.append("Comment: ");
		res.append(comment);
		res.append(", ");
		res.append("fieldFilter: ");
		res.append(fieldFilter);
		res.append(", ");
		res.append("fieldToValidate: ");
		res.append(fieldToValidate);
		res.append(", ");
		res.append("automaticValidationValue: ");
		res.append(automaticValidationValue);
		res.append(" ]");
		
		return res.toString();
	}
	
	/**
	 * Non-static inner holder used only inside this class; the enclosing methods read its private
	 * fields directly.
	 */
	public class ApprovalResult {
		private IProtocolPart protocolpart;
		private String fieldFilter;
		private String fieldToValidate;
		private String interpretedText;
	}


}
