/*
 * Checks a substitute text at the end of a step and stores nothing. The step fails with a
 * SequenceException if the text is empty or if any configured check fails. The suffix check runs
 * first, then the prefix check, then either an exact match or an integer range check. Empty
 * arguments are skipped, so with no checks configured the step succeeds whenever the text is
 * non-empty.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvaluateSubstituteDataComponent extends SequenceStepComponent {
	private static Logger log=LoggerFactory.getLogger(EvaluateSubstituteDataComponent.class);
	private final static String
		EXACT_MATCH="exactMatch",
		UPPER_LIMIT="upperIntLimit",
		LOWER_LIMIT="lowerIntLimit",
		SUBSTITUTION_ID="subId",
		STARTS_WITH="startsWith",
		ENDS_WITH="endsWith";
	protected final static String COMPONENT_NAME="Evaluate Substitute Data";

	public EvaluateSubstituteDataComponent(String inputArgs) throws SequenceException {
		super(inputArgs);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	protected void setupInputArgsMap() {
		inputArgsMap.put(EXACT_MATCH,"");
		inputArgsMap.put(UPPER_LIMIT,"");
		inputArgsMap.put(LOWER_LIMIT,"");
		inputArgsMap.put(SUBSTITUTION_ID,"SUB_ID");
		inputArgsMap.put(STARTS_WITH,"");
		inputArgsMap.put(ENDS_WITH,"");
	}

	@Override
	public String getHelpText() {
		return "";
	}

	@Override
	protected boolean dependsOnUserInput() {
		return false;
	}

	@Override
	public void runComponent() throws SequenceException {
		String substitutionId=getArgText(SUBSTITUTION_ID);
		String substituteData=getSubstitute(substitutionId);
		// Empty data fails before any check, even when no check is configured.
		if(substituteData.isEmpty()) {
			log.warn("Cannot run component [{}] when no substituteData is set for substitution id {}",
					getComponentName(),substitutionId);
			throw new SequenceException("Failed running component ["+getComponentName()+"]. " +
					"No data set for substitution id ["+substitutionId+"]");
		}
		String exactMatch=getArgText(EXACT_MATCH);
		String startsWith=getArgText(STARTS_WITH);
		String endsWith=getArgText(ENDS_WITH);
		String upperLimit=getArgText(UPPER_LIMIT);
		String lowerLimit=getArgText(LOWER_LIMIT);
		// Suffix and prefix checks are independent of the checks below and can both apply together
		// with them.
		if(endsWith!=null && !endsWith.isEmpty() && !substituteData.endsWith(endsWith)) {
			log.debug("Data for substitution id [{}] does not end with [{}] in component ["+getComponentName()+"]",substitutionId,endsWith);
			throw new SequenceException(""+substitutionId+" does not end with "+endsWith);
		}
		if(startsWith!=null && !startsWith.isEmpty() && !substituteData.startsWith(startsWith)) {
			log.debug("Data for substitution id [{}] does not start with [{}] in component ["+getComponentName()+"]",substitutionId,startsWith);
			throw new SequenceException(""+substitutionId+" does not start with "+startsWith);
		}		
		// An exact match takes precedence: when exactMatch is given, the limits are ignored.
		if(exactMatch!=null && !exactMatch.isEmpty()) {
			if(!substituteData.equals(exactMatch)) {
				log.debug("Data for substitution id [{}] does not match [{}] in component ["+getComponentName()+"]",substitutionId,exactMatch);
				throw new SequenceException(""+substitutionId+" has value "+substituteData+". Should be "+exactMatch);
			}
			log.trace("Data for substitution id [{}] matches [{}] in component ["+getComponentName()+"]",substitutionId,exactMatch);
		} else if(upperLimit!=null && !upperLimit.isEmpty() && lowerLimit!=null && !lowerLimit.isEmpty()) {
			int upperIntLimit=getArgValue(UPPER_LIMIT,false,false);
			int lowerIntLimit=getArgValue(LOWER_LIMIT,false,false);
			// The substitute's data is read as an integer here; the limits themselves are parsed
			// from their own arguments.
			int substitutionIntData=getArgValue(SUBSTITUTION_ID,true,false);
			// Both limits are inclusive: with limits 10 and 20, the value 20 passes and 21 fails.
			if(substitutionIntData>upperIntLimit || substitutionIntData<lowerIntLimit) {
				log.debug("Data for substitution id [{}] has value "
						+substituteData+". Should be within limit ["+lowerLimit+":"+upperLimit+"] in component ["+getComponentName()+"]",
						substitutionId);
				throw new SequenceException(""+substitutionId+" has value "+substituteData+". Should be within limit ["+lowerLimit+":"+upperLimit+"]");
			}
			log.trace("Data for substitution id [{}] has value " + substituteData+" and is thereby within limit ["+lowerLimit+":"+upperLimit+"]" +
					" in component ["+getComponentName()+"]",substitutionId);
		}
	}

	@Override
	public RunCondition getRunCondition() {
		return RunCondition.EndOfStep;
	}

}
