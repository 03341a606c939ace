package com.belrarix.amm.client.scripting;

/**
 * A class for keeping track of sequence log settings. This class is normally 
 * used by a sequence logger in order to determine how telegram and execution
 * logs will be cleared and written to file automatically. A read resolve method
 * is used in order to define what to do with log files after a sequence settings 
 * object is read from file. The purpose is generally to make sure the log files
 * contain meaningful data (not null objects or strings).
 * 
 */
public class SequenceLogSettings {

    public enum LogPolicy { Never, SequenceCompleted, SequenceFailed }
    
    /**
     * Used whenever a log file name is null or empty.
     */
    private static String defaultTelegramLogFile = "sequenceLog";
    private static String defaultExecutionLogFile = "executionLog";
    
    private boolean clearTelegramsOnStartup;
    private LogPolicy telegramLogPolicy;
    private String telegramLogFile = null;
    private LogPolicy executionLogPolicy;
    private String executionLogFile = null;

    /**
     * Defaults: telegrams are not cleared on startup, neither log is saved automatically, and both
     * files use the default names.
     */
    public SequenceLogSettings() {
        this(false, LogPolicy.Never, LogPolicy.Never);
    }      
    
    public SequenceLogSettings(final boolean clearTelegramsOnStartup,
                               final LogPolicy telegramLogPolicy, 
                               final LogPolicy executionLogPolicy) {
        setClearTelegramsOnStartup(clearTelegramsOnStartup);
        setTelegramLogPolicy(telegramLogPolicy);
        setExecutionLogPolicy(executionLogPolicy);        
        // make sure the log file names get their default values
        readResolve();
    }
    
    /**
     * This method is called after the log settings object has been read
     * from file. This will make sure all log filenames have proper values
     * and are not null or empty.
     * 
     */
    protected final SequenceLogSettings readResolve() {
        // make sure everything is initialized
        if (telegramLogFile == null) setTelegramLogFile(null);
        // XStream calls readResolve after reading, and file names missing from the file stay null.
        // Passing null to the setters stores the default name instead.
        if (executionLogFile == null) setExecutionLogFile(null);
        return this;
    }
    
    public final boolean isClearTelegramsOnStartup() {
        return clearTelegramsOnStartup;
    }

    public final void setClearTelegramsOnStartup(final boolean clearTelegramsOnStartup) {
        this.clearTelegramsOnStartup = clearTelegramsOnStartup;
    }

    public final LogPolicy getExecutionLogPolicy() {
        return executionLogPolicy;
    }

    public final void setExecutionLogPolicy(LogPolicy executionLogPolicy) {
        // A null policy is stored as Never.
        if (executionLogPolicy == null) {
            executionLogPolicy = LogPolicy.Never; // default
        }
        this.executionLogPolicy = executionLogPolicy;
    }

    public final LogPolicy getTelegramLogPolicy() {
        return telegramLogPolicy;
    }

    public final void setTelegramLogPolicy(LogPolicy telegramLogPolicy) {
        if (telegramLogPolicy == null) {
            telegramLogPolicy = LogPolicy.Never; // default
        }        
        this.telegramLogPolicy = telegramLogPolicy;
    }

    public final void setTelegramLogFile(final String telegramLogFile) {
        // An empty name is treated like null, e.g. "" becomes "sequenceLog". A whitespace-only
        // name is kept as given.
        if (telegramLogFile == null || telegramLogFile.isEmpty()) {
            this.telegramLogFile = defaultTelegramLogFile; // default path
        } else {
            this.telegramLogFile = telegramLogFile;
        }
    }

    public final String getTelegramLogFile() {
        return telegramLogFile;
    }

    public final void setExecutionLogFile(final String executionLogFile) {
        if (executionLogFile == null || executionLogFile.isEmpty()) {
            this.executionLogFile = defaultExecutionLogFile; // default path
        } else {        
            this.executionLogFile = executionLogFile;
        }
    }

    public final String getExecutionLogFile() {
        return executionLogFile;
    }
    
    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("Sequence Log Setings: ");
        res.append("Clear telegrams on startup [");
        res.append(clearTelegramsOnStartup);
        res.append("], ");
        res.append("Telegram log policy [");
        res.append(telegramLogPolicy);
        res.append("], ");
        res.append("Telegram log file [");
        res.append(telegramLogFile);
        res.append("], ");
        res.append("Execution log policy [");
        res.append(executionLogPolicy);
        res.append("], ");
        res.append("Execution log file [");
        res.append(executionLogFile);
        res.append("]");
        return res.toString();
    }
}
