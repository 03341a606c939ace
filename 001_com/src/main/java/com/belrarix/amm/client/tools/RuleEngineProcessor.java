package com.belrarix.amm.client.tools;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleEngineProcessor {
	private static Logger log = LoggerFactory.getLogger(RuleEngineProcessor.class);
	
	/**
	 * Get if the field value for the given field name in the protocol part matches the given rule 
	 * @param protocolpart the protocol part to get the field value from
	 * @param field the name of the field
	 * @param rule the rule to apply to the field value
	 * @return true if field value in the protocol part matches the rule
	 */
	public static boolean isFieldValueMatchingRule(IProtocolPart protocolpart, String field, String rule) {
		// Any null argument counts as no match instead of an error.
		if (protocolpart==null || field==null || rule==null) {
			return false;
		}
		
		// Does the rule match with the field text value
		String fieldText = ProtocolPartTools.getTextField(protocolpart,field);
		// Exact text match is tried first. For example, rule "ON" matches a field whose text is
		// "ON".
		if (rule.equals(fieldText)) {
			return true;
		}
		
		// Does the rule match with the field hex value (if rule is given in hex format)
		if (rule.startsWith("0x")) {
			// The rule is a HEX value
			String fieldHex = ProtocolPartTools.getHexField(protocolpart, field, ProtocolPartTools.ValueType.MSB);
			// Only the first "0x" is stripped, and the comparison is case-sensitive. For example,
			// rule "0x1A2B" matches an MSB hex field of "1A2B".
			if (rule.replaceFirst("0x", "").equals(fieldHex)) {
				return true;
			}
		}

		// Whatever is neither a text nor a hex match is tried as a numeric range.
		return isFieldValueWithinRange(protocolpart, field, rule);
	}

	/**
	 * Check if the value represented in the given field is within a given range
	 * @param protocolpart the protocol part to extract the field value from
	 * @param field the name of the field to extract value from
	 * @param range the range in format <start> - <end>
	 * @return true if the field value is within the range [<start>.<end>]
	 */
	public static boolean isFieldValueWithinRange(IProtocolPart protocolpart, String field, String range) {
		if (range==null) {
			return false;
		}
		// The separator must be space, dash, space, so "10-20" is not a range. With limit 2, "-5 -
		// 10" splits into "-5" and "10".
		if (range.contains(" - ")) {
			// Rule is a range
			String[] splitRange = range.split(" - ",2);
			if (splitRange==null || splitRange.length!=2) {
				log.warn("Cannot interpret range as integer range: {}",range);
				return false;
			}
			return RuleEngineProcessor.isFieldValueWithinRange(protocolpart, field, splitRange[0], splitRange[1]);
		}
		
		return false;
	}

	/**
	 * Check if the value represented in the given field is within a given start and end interval
	 * @param protocolpart the protocol part to extract the field value from
	 * @param field the name of the field to extract value from
	 * @param start the start of the range
	 * @param end the end of the range
	 * @return true if the field value is within the range [start.end]
	 */
	public static boolean isFieldValueWithinRange(IProtocolPart protocolpart, String field, String start, String end) {
		if (protocolpart==null || field==null) {
			return false;
		}
		
		try {
			long rangeStart = Long.parseLong(start);
			long rangeEnd = Long.parseLong(end);
			// A negative start makes the field read as signed. "-5 - 10" reads signed, "0 - 255"
			// unsigned.
			boolean signed = (rangeStart < 0);
			
			Long fieldValue = ProtocolPartTools.getLongField(protocolpart, field,signed);
			if (fieldValue==null) {
				log.warn("Could not extract a long value for the field [{}]",field);
				return false;
			}
			
			return isValueWithinRange(fieldValue,rangeStart, rangeEnd);
		} catch (NumberFormatException e) {
			log.info("Could not parse ["+start+":"+end+"] as a range of integers",e);
		}
		return false;
	}


	public static boolean isValueWithinRange(long value, long rangeStart, long rangeEnd) {
		// Both bounds are inclusive. A start greater than the end never matches.
		if (value>=rangeStart && value<=rangeEnd) {
			log.debug("Value [{}] does meet the integer range in [" + rangeStart + "-" + rangeEnd + "]", value);
			return true;
		}
		log.debug("Value [{}] does not meet the integer range in [" + rangeStart + "-" + rangeEnd + "]", value);
		return false;
	}

}
