/*
 * Asks the user for a value and stores it under a substitution id. The prompt is pre-filled with
 * the value currently stored under that id. The optional removeText is stripped from the answer,
 * and charLength can demand an exact length. A rejected answer throws before setSubstitute, so the
 * stored value is left unchanged.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;

public class StoreUserDataComponent extends SequenceStepComponent {

    private static final String USER_MSG = "userMsg";
    private static final String SUBSTITUTION_ID = "substitutionId";
    private static final String REMOVE_TEXT = "removeText";
    private static final String CHAR_LENGTH = "charLength";
    private static final String DONT_REMOVE_TEXT = "n/a";
    protected static final String COMPONENT_NAME = "Store User Data in Substitute Text";

    public StoreUserDataComponent(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        inputArgsMap.put(USER_MSG, "Please input this and that");
        inputArgsMap.put(SUBSTITUTION_ID, "SubstitutionId");
        inputArgsMap.put(REMOVE_TEXT, DONT_REMOVE_TEXT);
        inputArgsMap.put(CHAR_LENGTH, "-1");
    }

    @Override
    public String getHelpText() {
        return "Prompts the user for data using ["
                + USER_MSG + "]\nand stores it in [" + SUBSTITUTION_ID
                + "].\nCan optionally remote text [" + SUBSTITUTION_ID + "] from input"
                + "\nand validate that input has a specific number "
                + "of characters using [" + CHAR_LENGTH + "]";
    }

    @Override
    protected boolean dependsOnUserInput() {
        return true;
    }

    @Override
    public void runComponent() throws SequenceException {
        // The same raw id is used to read this default and to write the result at the end, so
        // running the step again offers the last answer.
        String defaultValue = getSubstitute(inputArgsMap.get(SUBSTITUTION_ID));
        String removeText = getArgText(REMOVE_TEXT);
        int requiredCharLength = getArgValue(CHAR_LENGTH, false, false);
        String input = getUserInput(getArgText(USER_MSG) + ":", defaultValue);
        if (input == null) {
            throw new SequenceException("User input string is null", true);
        }
        if (removeText != null && !removeText.isEmpty() && !removeText.equals(DONT_REMOVE_TEXT)) {
            // replaceAll treats removeText as a regular expression. With removeText "-", the
            // answer "12-34" becomes "1234", while "." would remove every character.
            input = input.replaceAll(removeText, "");
        }
        // A charLength of zero or below, including the default -1, turns this check off. With
        // charLength 4, "1234" passes and "123" throws.
        if (requiredCharLength > 0 && input.length() != requiredCharLength) {
            throw new SequenceException("Input should be " + requiredCharLength
                    + " characters", false);
        }
        setSubstitute(inputArgsMap.get(SUBSTITUTION_ID), input);
    }

    @Override
    public RunCondition getRunCondition() {
        return RunCondition.AfterInit;
    }

}
