/*
 * Rewrites the text stored under a substitution ID as a number: it reads the current value, may
 * replace it with a random integer, multiplies it, adds an offset and writes the result back under
 * the same ID. The output keeps a "0x" prefix and the hex width of the stored text when that text
 * had the prefix, is hex without a prefix when only isHex is set, and is decimal otherwise.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.common.Tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manipulates the value in a substitutionID.
 *
 */
public class ManipulateValueComponent extends SequenceStepComponent {

    private static Logger log = LoggerFactory.getLogger(ManipulateValueComponent.class);
    private static final String SUBSTITUTION_ID = "substitutionId";
    private static final String ADD = "add";
    private static final String MULTIPLY = "multiply";
    private static final String RANDOMIZE_MIN = "randomizeMin";
    private static final String RANDOMIZE_MAX = "randomizeMax";
    private static final String IS_HEX = "isHex";
    protected static final String COMPONENT_NAME = "Manipulate Value";

    public ManipulateValueComponent(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        inputArgsMap.put(SUBSTITUTION_ID, "VALUE"); //Default value of replacement.
        inputArgsMap.put(RANDOMIZE_MIN, "-1"); //Value of replacement will be randomized between min and max of selected. Disabled if min = max.
        inputArgsMap.put(RANDOMIZE_MAX, "-1");
        inputArgsMap.put(ADD, "0");
        inputArgsMap.put(MULTIPLY, "1");
        inputArgsMap.put(IS_HEX, "false");
    }

    
    @Override
    public String getHelpText() {
        return "";
    }

    @Override
    protected boolean dependsOnUserInput() {
        return false;
    }

    /**
     * Optionally randomizes the substituted value, then multiplies and adds to it
     * and stores the result in the same substitution ID, keeping hex format if used.
     */
    @Override
    public void runComponent() throws SequenceException {
        
        String substId = inputArgsMap.get(SUBSTITUTION_ID);
        String valueTxt = getSubstitute(substId);
        // An empty substitute gives nothing to parse, so the step fails with the ID in the message
        // instead of computing from it.
        if(valueTxt.isEmpty()) {
            throw new SequenceException("Value to manipulate could not be derived for substitution ID ["+substId+"] in component ["+getComponentName()+"]");
        }
        
        boolean isHex = Boolean.parseBoolean(getArgText(IS_HEX));
        int value = getArgValue(SUBSTITUTION_ID, true, isHex);

        int addValue = getArgValue(ADD, false, false);
        int multiplyValue = getArgValue(MULTIPLY, false, false);
        
        int randomizeMin = getArgValue(RANDOMIZE_MIN, false, false);
        int randomizeMax = getArgValue(RANDOMIZE_MAX, false, false);
        
        // Equal bounds, including the default -1 and -1, keep the stored value; otherwise that
        // value is discarded and replaced by the random draw.
        if(randomizeMin != randomizeMax) { //Randomize is activated
            value = getRandomInt(randomizeMin, randomizeMax);
        }
        
        // Multiply comes before add: a value of 5 with multiply 2 and add 3 gives 13, not 16. Both
        // steps use int arithmetic, so very large results wrap around.
        value *= multiplyValue;
        value += addValue;
        
        // Only stored text that begins with "0x" gets the prefix back; isHex on its own gives hex
        // digits with no prefix.
        String finalValueTxt = valueTxt.startsWith("0x") ? "0x" : "";
        if(isHex || valueTxt.startsWith("0x")) {
            // The byte width comes from the digit count of the stored text: "0x00FF" has four
            // digits, so the result is written as two bytes.
            int noOfBytes = valueTxt.replaceAll("0x", "").length()/2;
            finalValueTxt += Tools.toHexString(value, noOfBytes, true);
        } else {
            finalValueTxt = Integer.toString(value);
        }
        
        setSubstitute(substId, finalValueTxt);
    }
    
    private int getRandomInt(int min, int max) {
        // Both bounds are inclusive: min 1 and max 3 give Math.random()*3, which truncates to 0, 1
        // or 2 and is then shifted to 1, 2 or 3.
        return min + (int) (Math.random() * ((max - min) + 1));
    }

    @Override
    public RunCondition getRunCondition() {
        return RunCondition.EndOfStep;
    }
}
