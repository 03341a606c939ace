package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.logging.IExecutionLogger;

/**
 * Common interface for sequence logging. Sequence log settings can be set that
 * determine whether the telegram log is cleared on startup and when the
 * telegram log and execution log will be saved to file.
 * 
 */
public interface ISequenceLogger {

    interface SequenceLoggerEventListener {
       void notifySequenceLoggerEvent(final SequenceLoggerEvent event);
    }
    
    /**
     * Each clear or save action has a success event and a failure event. Listeners receive one of
     * the pair.
     */
    enum SequenceLoggerEvent {
        TelegramLogCleared, 
        TelegramLogClearFailed,
        TelegramLogSaved, 
        TelegramLogSaveFailed,
        ExecutionLogSaved,
        ExecutionLogSaveFailed
    }
    
    boolean addSequenceLoggerEventListener(final SequenceLoggerEventListener listener);
    boolean setLogSettings(final SequenceLogSettings logSettings);
    SequenceLogSettings getLogSettings();
    boolean setExecutionLogger(final IExecutionLogger executionLogger);
    IExecutionLogger getExecutionLogger();
}
