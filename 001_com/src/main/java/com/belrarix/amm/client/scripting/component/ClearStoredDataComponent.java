/*
 * Clears substitute texts after initialisation, in one of two ways. When clearAll is true, every
 * text is cleared except the IDs listed in dontClearList. Otherwise only the IDs in
 * substitutionIdList are cleared, each by setting it to an empty string. Both lists are
 * semicolon-separated, and each ID is trimmed.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearStoredDataComponent extends SequenceStepComponent {
	private static Logger log = LoggerFactory.getLogger(ClearStoredDataComponent.class);
	private final static String
		SUBSTITUTION_ID_LIST="substitutionIdList",
		CLEAR_ALL="clearAll",
		DONT_CLEAR_LIST="dontClearList";
	protected final static String COMPONENT_NAME="Clear Data in Substitute Texts";

	public ClearStoredDataComponent(String inputArgs) throws SequenceException {
		super(inputArgs);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	protected void setupInputArgsMap() {
		inputArgsMap.put(SUBSTITUTION_ID_LIST, "subId1; subId2; subId3");
		inputArgsMap.put(CLEAR_ALL, "false");
		inputArgsMap.put(DONT_CLEAR_LIST, "dontClearId1; dontClearId2");
	}

	@Override
	public String getHelpText() {
		return "In prioritized order: If ["+CLEAR_ALL+"] is set to true, then all subtitute texts are cleared, \n"
				+ "except the list set in ["+DONT_CLEAR_LIST+"]. \n"
				+ "If ["+CLEAR_ALL+"] is set to false, then the specific list of substitute IDs set in ["+SUBSTITUTION_ID_LIST+"] is cleared";
	}

	@Override
	protected boolean dependsOnUserInput() {
		return false;
	}

	@Override
	public void runComponent() throws SequenceException {
		// Both branches need the repository, so the step fails up front when it is absent.
		if(getSubstituteTextRepos()==null) {
			log.warn("Cannot run component [{}] when substitute text repos is null",getComponentName());
			throw new SequenceException("Failed running component ["+getComponentName()+"]");
		}
		// The lists are read raw from the map; "a; b" splits into "a" and "b" once trimmed.
		String dontClearListTxt=inputArgsMap.get(DONT_CLEAR_LIST);
		String subIdsToClear=inputArgsMap.get(SUBSTITUTION_ID_LIST);
		if (getArgBoolean(CLEAR_ALL)) {
			String[] dontClearIds = dontClearListTxt.split(";");
			if (dontClearIds != null) {
				// Without trimming, " dontClearId2" would not match the stored ID and that text
				// would be cleared.
				for (int i=0;i<dontClearIds.length;i++) //Remove white spaces from ID
					dontClearIds[i]=dontClearIds[i].trim();
				getSubstituteTextRepos().clearAllTexts(Arrays.asList(dontClearIds));
			} else
				getSubstituteTextRepos().clearAllTexts(null);
		} else {
			// An empty list still splits into one empty ID, so setSubstitute is called once with
			// "".
			String[] ids = subIdsToClear.split(";");
			for (String id:ids) {
				setSubstitute(id.trim(),"");
			}
		}
	}

	@Override
	public RunCondition getRunCondition() {
		return RunCondition.AfterInit;
	}

}
