package com.belrarix.amm.client.tools;

import com.belrarix.amm.common.util.XStreamUtil;
import com.belrarix.protocol.IProtocolPart;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.awt.Color;

/**
 * One coloring rule: the colors to use when the rule text matches a field. XStream writes all
 * three fields as attributes.
 */
public class ColorRule {

	@XStreamAsAttribute
	private Color backgroundColor = null;
	@XStreamAsAttribute
	private Color foregroundColor = null;
	@XStreamAsAttribute
	private String rule = null;
	
	/**
	 * @return the backgroundColor
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}
	
	/**
	 * @param backgroundColor the backgroundColor to set
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	/**
	 * @return the foregroundColor
	 */
	public Color getForegroundColor() {
		return foregroundColor;
	}
	
	/**
	 * @param foregroundColor the foregroundColor to set
	 */
	public void setForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	/**
	 * @return the rule
	 */
	public String getRule() {
		return rule;
	}

	/**
	 * @param rule the rule to set
	 */
	public void setRule(String rule) {
		this.rule = rule;
	}

	/**
	 * Check if this color rule is true for a given field in a prototol part
	 * @param protocolpart the protocol part to apply the field name and rule on
	 * @param field the name of the field this rule applies to
	 * @return true if the color rule is true
	 */
	public boolean isRuleMatched(IProtocolPart protocolpart, String field) {
		// A rule without text never matches, so a rule holding only colors colors nothing.
		if (rule==null) {
			return false;
		}
		return RuleEngineProcessor.isFieldValueMatchingRule(protocolpart, field, rule);
	}

	/**
	 * Setup the <code>XStream</code> instance to convert colors
	 * @param xstream the <code>XStream</code> instance to configure
	 */
	public static void setupXstream(XStream xstream) {
		// Must be registered before reading or writing rules, since the Color attributes need this
		// converter.
		xstream.registerConverter(XStreamUtil.getColorConverter());		
	}


}
