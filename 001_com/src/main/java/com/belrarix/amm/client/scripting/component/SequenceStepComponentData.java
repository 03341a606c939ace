package com.belrarix.amm.client.scripting.component;

/**
 * Data for storing a SequenceStepComponent in a SequenceStep
 *
 */
public class SequenceStepComponentData {

    /**
     * Key looked up in the component registry.
     */
    public String name;
    /**
     * Null or empty keeps every default.
     */
    public String inputArgs;
}
