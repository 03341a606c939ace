package com.belrarix.amm.client.sound;

import com.belrarix.amm.client.tools.RuleEngineProcessor;
import com.belrarix.protocol.IProtocolPart;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Contains information about a rule and sound to play
 * 
 */
public class SoundRule {

	/**
	 * XStream writes these fields as XML attributes of the rule element rather than as child
	 * elements.
	 */
	@XStreamAsAttribute
	private String sound = null;
	@XStreamAsAttribute
	private String rule = null;

	public String getSound() {
		return sound;
	}

	/**
	 * Stores the constant name, e.g. Sound.Siren is kept as "Siren". A null sound throws
	 * NullPointerException.
	 */
	public void setSound(SoundFilePlayback.Sound sound) {
		this.sound = sound.name();
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	/**
	 * Determines if a rule matches a field inside the protocol part.
	 * The rule is applied using {@link RuleEngineProcessor}.
	 * 
	 * @param p The protocol part to inspect
	 * @param ruleVariableField the field to be substituted in the {@link SoundRule#getRule()} phrase
	 * @return True if the rule has been matched, False otherwise
	 */
	public boolean isRuleMatched(IProtocolPart p, String ruleVariableField) {
		// A rule without a phrase never matches.
		if (rule == null) {
			return false;
		}
		return RuleEngineProcessor.isFieldValueMatchingRule(p, ruleVariableField, rule);
	}
}
