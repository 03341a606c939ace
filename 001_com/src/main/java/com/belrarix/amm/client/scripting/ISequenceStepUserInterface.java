package com.belrarix.amm.client.scripting;

import javax.swing.ImageIcon;

/**
 * User Interface for sequence steps. A step can communicate with a user interface
 * in order to give instructions to a user or to receive input. This interface 
 * should be kept simple and should only be possible to use blocking techniques.
 * 
 */
public interface ISequenceStepUserInterface { 
    boolean showUserMessage(String title, String message, boolean autoClose);
    boolean showUserMessage(String title, String message, ImageIcon image, int messageType);
    boolean showInstruction(String title, String instruction, ImageIcon image);
    boolean hideInstruction();
    /**
     * Both input methods may throw SequenceException instead of returning, so a step can fail
     * while waiting on the user.
     */
    boolean getUserConfirmation(String title, String message) throws SequenceException;
    String getUserInput(String title, String message, String defaultValue) throws SequenceException;
    void interrupt();
}
