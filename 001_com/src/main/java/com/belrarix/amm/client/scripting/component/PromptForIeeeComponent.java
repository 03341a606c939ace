/*
 * Asks the user for an IEEE/EUI address, offers the current value of the target substitute as the
 * default, passes the answer through ToolUtils.parseEuiString and stores the returned text back
 * under that same substitute. The arguments choose whether only Belrarix and private addresses are
 * accepted, whether the address is 48 bit, whether whitespace is allowed, and which addresses are
 * refused.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.common.util.ToolUtils;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromptForIeeeComponent extends SequenceStepComponent {


    private static Logger log = LoggerFactory.getLogger(PromptForIeeeComponent.class);
    private static final String SUBSTITUTE_ID = "substituteId";
	private static final String DESCRIPTION = "description";
	private static final String BELRARIX_IEEE = "belrarixIEEE";
	private static final String ILLEGAL_IEEE = "illegalIEEE";
	private static final String ALLOW_WHITESPACE = "allowWhitespace";
	private static final String EUI48 = "eui48";

	protected static final String COMPONENT_NAME = "Prompt for IEEE Address";

    public PromptForIeeeComponent(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        inputArgsMap.put(DESCRIPTION, "device"); //Default description
        inputArgsMap.put(SUBSTITUTE_ID, "IEEE"); //Default substitute ID
        inputArgsMap.put(BELRARIX_IEEE, "true"); //Only Belrarix (and private) addresses are accepted by default
        inputArgsMap.put(ALLOW_WHITESPACE, "true"); 
        // Semicolon-separated, so this default splits into two refused addresses.
        inputArgsMap.put(ILLEGAL_IEEE, "0000000000000000;FFFFFFFFFFFFFFFF"); 
        inputArgsMap.put(EUI48, "false"); 
    }
    
	@Override
	public String getHelpText() {
		return "Prompts user for IEEE/EUI using ["+DESCRIPTION+"]\n"
				+ "Stores result in ["+SUBSTITUTE_ID+"]\n"
				+ "If ["+BELRARIX_IEEE+"] is true, IEEE must start with 0015BC\n"
				+ "["+ILLEGAL_IEEE+"] is semi-colon seperated list of invalid address (can contain substitute id)\n"
				+ "If ["+EUI48+"] is true, IEEE is 48 bit.";
	}

    @Override
    protected boolean dependsOnUserInput() {
        return true;
    }
    
    @Override
    public void runComponent() throws SequenceException {
    	log.debug("Prompting user for IEEE/EUI to replace " + inputArgsMap.get(SUBSTITUTE_ID));
    	
        // Prompts the user, using the current substitute as default
        String defaultValue = getSubstitute(inputArgsMap.get(SUBSTITUTE_ID));
        // The text typed or scanned by the user is taken as returned; all checks happen in the
        // parse below.
        String input = getUserInput("Scan / enter IEEE/EUI address of " + inputArgsMap.get(DESCRIPTION) + ":", defaultValue);
        // An argument with no semicolon gives one entry, and an empty argument gives a single
        // empty string.
        String[] illegalAddresses = getArgText(ILLEGAL_IEEE).split(";");
        try {
        	// When belrarixIEEE is true, only Belrarix and private addresses pass; otherwise every
        	// EUI is allowed.
        	if(getArgBoolean(BELRARIX_IEEE)) {
        		input = ToolUtils.parseEuiString(input, ToolUtils.AllowedEUIs.BelrarixAndPrivate, getArgBoolean(EUI48), getArgBoolean(ALLOW_WHITESPACE), illegalAddresses);
        	}else {
        		input = ToolUtils.parseEuiString(input, ToolUtils.AllowedEUIs.All, getArgBoolean(EUI48), getArgBoolean(ALLOW_WHITESPACE), illegalAddresses);
        	}
		} catch (ParseException ex) {
			// A rejected address ends the step with the parser's message; the substitute keeps its
			// old value because it is written only after the parse succeeds.
			throw new SequenceException(ex.getMessage(), true);
		}
        
        setSubstitute(inputArgsMap.get(SUBSTITUTE_ID), input);
    }

    @Override
    public RunCondition getRunCondition() {
        return RunCondition.AfterInit;
    }

}
