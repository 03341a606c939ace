/*
 * Copies one field of a received telegram into substitute texts before that telegram is processed.
 * runComponent first passes the fieldFilter argument to limitExistingFilter. It then reads the
 * field name and checks five substitution ids in a fixed order: hex, unsigned integer, signed
 * integer, text and interpreted text. Each id that is neither empty nor "NoSub" sends the field
 * through one private helper, which reads it from getFilter() in its own rendering and stores it
 * with setSubstitute. A failing helper ends the run, so substitutes already stored by earlier
 * renderings stay set.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreReceivedDataComponent extends SequenceStepComponent {

    private static Logger log = LoggerFactory.getLogger(StoreReceivedDataComponent.class);
    /**
     * FIELD names the telegram field to read, and FIELD_FILTER's value is handed to
     * limitExistingFilter before any field is read.
     */
    private final static String FIELD = "field";
    private final static String FIELD_FILTER = "fieldFilter";
    private final static String SUBSTITUTION_ID_HEX = "subIdHex";
    private final static String SUBSTITUTION_ID_INT = "subIdInt";
    private final static String SUBSTITUTION_ID_INT_SIGNED = "subIdIntSigned";
    private final static String SUBSTITUTION_ID_TEXT = "subIdText";
    private final static String SUBSTITUTION_ID_INTERPRETED = "subIdInterpreted";
    /**
     * Marker meaning "do not store this rendering". It is the default of all five substitution-id
     * arguments, so a step stores only the renderings it names.
     */
    private final static String NO_SUBSTITUTION_ID = "NoSub";
    protected static final String COMPONENT_NAME = "Store Received Data in Substitute Text";

    public StoreReceivedDataComponent(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        inputArgsMap.put(FIELD, "FieldName");
        inputArgsMap.put(FIELD_FILTER, "n/a");
        inputArgsMap.put(SUBSTITUTION_ID_HEX, NO_SUBSTITUTION_ID);
        inputArgsMap.put(SUBSTITUTION_ID_INT, NO_SUBSTITUTION_ID);
        inputArgsMap.put(SUBSTITUTION_ID_INT_SIGNED, NO_SUBSTITUTION_ID);
        inputArgsMap.put(SUBSTITUTION_ID_TEXT, NO_SUBSTITUTION_ID);
        inputArgsMap.put(SUBSTITUTION_ID_INTERPRETED, NO_SUBSTITUTION_ID);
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
        // Runs before the helpers, which all read through getFilter(), so every rendering sees the
        // filter after this limit.
        limitExistingFilter(getArgText(FIELD_FILTER));
        // The field name goes through getArgText, while the five substitution ids below are taken
        // from inputArgsMap as written.
        String fieldName = getArgText(FIELD);
        String subIdHex = inputArgsMap.get(SUBSTITUTION_ID_HEX);
        // Example: with subIdHex left at "NoSub" and subIdInt set to "Len", only setIntFieldValue
        // runs, and the field's decimal value is stored under "Len".
        if (!subIdHex.isEmpty() && !subIdHex.equals(NO_SUBSTITUTION_ID)) {
            setHexFieldValue(fieldName, subIdHex);
        }
        String subIdInt = inputArgsMap.get(SUBSTITUTION_ID_INT);
        if (!subIdInt.isEmpty() && !subIdInt.equals(NO_SUBSTITUTION_ID)) {
            setIntFieldValue(fieldName, subIdInt, false);
        }
        String subIdIntSigned = inputArgsMap.get(SUBSTITUTION_ID_INT_SIGNED);
        if (!subIdIntSigned.isEmpty() && !subIdIntSigned.equals(NO_SUBSTITUTION_ID)) {
            setIntFieldValue(fieldName, subIdIntSigned, true);
        }
        String subIdText = inputArgsMap.get(SUBSTITUTION_ID_TEXT);
        if (!subIdText.isEmpty() && !subIdText.equals(NO_SUBSTITUTION_ID)) {
            setTextFieldValue(fieldName, subIdText);
        }
        String subIdInterpreted = inputArgsMap.get(SUBSTITUTION_ID_INTERPRETED);
        if (!subIdInterpreted.isEmpty() && !subIdInterpreted.equals(NO_SUBSTITUTION_ID)) {
            setInterpretedFieldValue(fieldName, subIdInterpreted);
        }

    }

    /**
     * Reads the field as a hex string with ValueType.MSB and stores it unchanged. A failure in
     * reading or storing is logged at debug level with its cause and replaced by a
     * SequenceException that carries only the field and component names. The other three helpers
     * handle failure the same way.
     */
    private void setHexFieldValue(String fieldName, String substitutionId) throws
            SequenceException {
        try {
            String hexValue = getFilter().getHexField(fieldName, ProtocolPartTools.ValueType.MSB);
            setSubstitute(substitutionId, hexValue);
        } catch (ProtocolPartException | SequenceException ex) {
            log.debug("Could not retrieve hexValue from field [" + fieldName + "] in component ["
                    + getComponentName() + "]", ex);
            throw new SequenceException("Could not retrieve data from field ["
                    + fieldName + "] in component [" + getComponentName() + "]");
        }
    }

    /**
     * Stores the field as a decimal string. The signed flag selects the getLongField reading: true
     * for subIdIntSigned, false for subIdInt.
     */
    private void setIntFieldValue(String fieldName, String substitutionId, boolean signed) throws SequenceException {
        try {
            long value = getFilter().getLongField(fieldName, signed);
            setSubstitute(substitutionId, Long.toString(value));
        } catch (ProtocolPartException | SequenceException ex) {
            log.debug("Could not retrieve int value from field [" + fieldName + "] in component ["
                    + getComponentName() + "]", ex);
            throw new SequenceException("Could not retrieve data from field ["
                    + fieldName + "] in component [" + getComponentName() + "]");
        }
    }

    private void setTextFieldValue(String fieldName, String substitutionId) throws SequenceException {
        try {
            String textValue = getFilter().getTextField(fieldName);
            setSubstitute(substitutionId, textValue);
        } catch (ProtocolPartException | SequenceException ex) {
            log.debug("Could not retrieve text value from field [" + fieldName + "] in component ["
                    + getComponentName() + "]", ex);
            throw new SequenceException("Could not retrieve data from field ["
                    + fieldName + "] in component [" + getComponentName() + "]");
        }
    }

    /**
     * Passes a two-space string as the second argument of getInterpretedField and stores the
     * returned text as it is.
     */
    private void setInterpretedFieldValue(String fieldName, String substitutionId) throws
            SequenceException {
        try {
            String interpretedValue = getFilter().getInterpretedField(fieldName, "  ");
            setSubstitute(substitutionId, interpretedValue);
        } catch (ProtocolPartException | SequenceException ex) {
            log.debug("Could not retrieve interpreted text from field [" + fieldName + "] in component ["
                    + getComponentName() + "]", ex);
            throw new SequenceException("Could not retrieve data from field ["
                    + fieldName + "] in component [" + getComponentName() + "]");
        }
    }

    /**
     * Tied to BeforeReceivedTelegramProcessing, unlike the system and user data components, which
     * run AfterInit.
     */
    @Override
    public RunCondition getRunCondition() {
        return RunCondition.BeforeReceivedTelegramProcessing;
    }

}
