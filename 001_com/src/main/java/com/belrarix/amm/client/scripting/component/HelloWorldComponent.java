/*
 * Writes a greeting built from the "world" argument to the debug log and shows the same greeting
 * to the user, with a second message when the "easterEgg" argument reads as true.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outputs a 'Hello' message to the log and to the user.
 *
 */
public class HelloWorldComponent extends SequenceStepComponent {

    private static Logger log = LoggerFactory.getLogger(HelloWorldComponent.class);

    protected static final String COMPONENT_NAME = "Hello World";

    public HelloWorldComponent(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        // These defaults give the argument map its keys; with the default left in place the user
        // sees "Hello world".
        inputArgsMap.put("world", "world"); //Default input arg. Setup the input args map with the default values.
        inputArgsMap.put("easterEgg", "very false");
    }
    
    @Override
    public String getHelpText() {
        return "";
    }

    @Override
    protected boolean dependsOnUserInput() {
        return true;
    }
    
    @Override
    public void runComponent() throws SequenceException {
        log.debug("Writing Hello " + getArgText("world"));
        showUserMessage("Hello " + getArgText("world") );
        // The extra message comes only after the greeting, in the same run, and is the only part
        // that depends on the "easterEgg" argument.
        if(getArgBoolean("easterEgg")) {
            showUserMessage("Easter Egg");
        }
    }

    @Override
    public RunCondition getRunCondition() {
        return RunCondition.EndOfStep;
    }
}
