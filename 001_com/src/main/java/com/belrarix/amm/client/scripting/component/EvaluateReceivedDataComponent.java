/*
 * Runs before a received telegram is processed. It narrows the existing filter and reads the named
 * field as MSB hex. It then stores "true" or "false" in the substitute text named by subId. When
 * msbValue is set, the field must equal it exactly; otherwise any non-empty field value counts as
 * true.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component that evaluates the data of a received field and stores the result in a substitute text.
 */
public class EvaluateReceivedDataComponent extends SequenceStepComponent {
	private static Logger log=LoggerFactory.getLogger(EvaluateReceivedDataComponent.class);
	private final static String
		FIELD="field",
		FIELD_FILTER="fieldFilter",
		MSB_VALUE="msbValue",
		SUBSTITUTION_ID="subId";
	protected final static String COMPONENT_NAME="Evaluate Received Data and Store in Substitute Text";

	public EvaluateReceivedDataComponent(String inputArgs) throws SequenceException {
		super(inputArgs);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	protected void setupInputArgsMap() {
		inputArgsMap.put(FIELD, "FieldName");
		inputArgsMap.put(FIELD_FILTER,"n/a");
		inputArgsMap.put(MSB_VALUE, "");
		inputArgsMap.put(SUBSTITUTION_ID, "SUB_ID");
	}

	@Override
	public String getHelpText() {
		return "";
	}

	@Override
	protected boolean dependsOnUserInput() {
		return false; //This should only run on received data
	}

	@Override
	public void runComponent() throws SequenceException {
		// The filter is narrowed before the field lookup, so the lookup only sees fields that pass
		// fieldFilter.
		limitExistingFilter(getArgText(FIELD_FILTER));
		String fieldName=getArgText(FIELD);
		if(fieldName.isEmpty())
			throw new SequenceException("Invalid fieldName in component ["+getComponentName()+"]");
		String msbValue=getArgText(MSB_VALUE);
		boolean evaluationResult;
		try {
			String hexValue=getFilter().getHexField(fieldName,ProtocolPartTools.ValueType.MSB);
			if(msbValue!=null && !msbValue.isEmpty())			
				evaluationResult=msbValue.equals(hexValue);
			else
				evaluationResult=hexValue!=null && !hexValue.isEmpty();
		} catch (ProtocolPartException ex) {
			// A field that cannot be read yields "false" instead of failing the step.
			evaluationResult=false;
		}
		// The substitute ID is read raw from the map; the result is always written, true or false.
		setSubstitute(inputArgsMap.get(SUBSTITUTION_ID),Boolean.toString(evaluationResult));
	}

	@Override
	public RunCondition getRunCondition() {
		return RunCondition.BeforeReceivedTelegramProcessing;
	}

}
