/*
 * Answers sequence-step prompts without a user. Messages and instructions go to the log,
 * confirmations are answered no, input prompts return their initial value, and every display call
 * reports success.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.scripting.ISequenceStepUserInterface;
import com.belrarix.amm.client.scripting.SequenceException;

import javax.swing.ImageIcon;

import org.slf4j.LoggerFactory;

public class SilentStepUserInterface implements ISequenceStepUserInterface  {
    private static org.slf4j.Logger log = LoggerFactory.getLogger(SilentStepUserInterface.class);
    
    @Override
    public boolean showUserMessage(String title, String msg, boolean isError) {
        if (isError) {
            log.error("Title [{}] Message [{}]", title, msg);
        } else {
            log.info("Title [{}] Message [{}]", title, msg);
        }
        return true;
    }

    @Override
    public boolean showUserMessage(String title, String msg, ImageIcon imgIcon, int continueTimeout) {
        showUserMessage(title, msg, false);
        return true;
    }

    @Override
    public boolean showInstruction(String title, String msg, ImageIcon imgIcon) {
        showUserMessage(title, msg, false);
        return true;
    }

    @Override
    public boolean hideInstruction() {
        return true;
    }

    @Override
    public boolean getUserConfirmation(String msg, String title) throws SequenceException {
        
        // Always answering false sends the step down its "no" path; each refusal is logged at
        // error level.
        log.error("Automatically answering no to user confirmation, Title [{}], Message [{}]", title, msg);
        return false;
    }

    @Override
    public String getUserInput(String msg, String title, String initialSelectionValue) throws SequenceException {
        // Returns the caller's default unchanged, including null if that is what was passed.
        return initialSelectionValue;
    }

    @Override
    public void interrupt() {
        // Nothing in this class blocks, so there is nothing to interrupt.
        log.trace("Interrupting the Silent Step User Interface is not supported");
    }
    
}
