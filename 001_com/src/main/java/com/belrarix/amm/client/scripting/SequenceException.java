package com.belrarix.amm.client.scripting;

import com.belrarix.protocol.ProtocolPartException;

/**
 * Sequence exception is used to keep track of all errors and warnings in a 
 * sequence. For traceback purposes, each sequence exception is registered
 * with a sequence step name. Since this name has not yet been defined when the
 * exception is thrown, it must be set afterwards by the sequence of steps before
 * returning the step status to the calling class.
 * 
 */
public class SequenceException extends Exception {
    
    private String stepName;
    private boolean causedByUser;    
    
    public SequenceException(final String message) {
        this(message, false);
    }
    
    /**
     * Only the error code goes into the message; the protocol exception is not kept as the cause.
     */
    public SequenceException(final ProtocolPartException ex) {
        this("Failed due to ProtocolPartException. Error: [" + ex.getErrorCode() + "]", false);
    }
    
    public SequenceException(final String message, final boolean causedByUser) {
        super(message);           
        // Stays "-" until the sequence of steps sets the name, so toString does not print null for
        // a new exception.
        this.stepName = "-"; // a hyphen if name not set
        this.causedByUser = causedByUser;
    }   
    
    /**
     * Get name of step where exception occurred
     */
    public String getStepName() {
        return stepName;
    }

    /**
     * Set the name of step where exception occurred
     */
    public void setStepName(final String stepName) {
        this.stepName = stepName;
    }
    
    /**
     * Get information whether exception was caused by user intervention or
     * not.
     */
    public boolean isCausedByUser() {
        return this.causedByUser;
    }     
    
    @Override
    public String toString() {
        // E.g. step "Init", caused by user, gives "SequenceException step [Init](caused by user)
        // message: ...".
        return 
            "SequenceException step [" + getStepName() + 
            "]" + (causedByUser ? "(caused by user)" : "") +
            " message: " + getMessage();
    }
}
