package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.UserHomeFolderHandler;
import com.belrarix.amm.client.logging.IExecutionLogger;
import com.belrarix.amm.client.settings.SequenceSettings;
import com.belrarix.amm.client.settings.UserSettings;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ExtendedSequenceRunner.
 */
public class ExtendedSequenceRunner extends BasicSequenceRunner implements ISequenceLogger, ISequenceRunner.SequenceRunEventListener {

    /** The logger. */
    private static Logger log = LoggerFactory.getLogger(ExtendedSequenceRunner.class);
    /** The time format used in log file names. */
    private static SimpleDateFormat timeFormat = null;

    /** Creates the shared time format if not already created. */
    private static synchronized void setDataFormatter() {
        // Created once and shared by every runner instance.
        if (timeFormat == null) {
            // Yields a file name suffix of the form -yyMMdd-HH_mm_ss_UTC. Underscores replace
            // colons, which Windows file names do not allow.
            timeFormat = new SimpleDateFormat("-yyMMdd-HH_mm_ss_z", Locale.ENGLISH);
            // UTC keeps names independent of the host time zone; the z field then prints "UTC".
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    /** The log event listeners. */
    private final List<ISequenceLogger.SequenceLoggerEventListener> logEventListeners = new ArrayList<>(1);
    /* The settings signaling if logging shall be done on a given failure */
    /** The log settings. */
    private SequenceLogSettings logSettings = null;
    /** The execution logger. */
    private IExecutionLogger executionLogger = null;
    /** The substitute text repository */
    private ISubstituteTextRepos substituteTextRepos = null;
    /* The flag signaling if sequence shall continiously repeat at completion */

    /** The do loop. */
    private boolean doLoop = false;

    /** The run scheduled. */
    private boolean runScheduled = false;

    /**
     * Instantiates a new extended sequence runner.
     */
    public ExtendedSequenceRunner() {
        this(null);
    }

    /**
     * Instantiates a new extended sequence runner.
     *
     * @param logSettings the log settings
     */
    public ExtendedSequenceRunner(SequenceLogSettings logSettings) {
        setDataFormatter();
        // With a default here, and setLogSettings rejecting null, logSettings is never null. The
        // handle methods dereference it without checks.
        if (logSettings == null) {
            logSettings = new SequenceLogSettings();
        }
        setLogSettings(logSettings);

        // The runner listens to its own events to save logs and to restart after reset or loop.
        addSequenceRunEventListener(this);
    }

    /**
     * Adds a sequence run event listener and re-registers this runner after it.
     * Not overridable.
     *
     * @param eventListener the event listener
     */
    @Override
    public final void addSequenceRunEventListener(ISequenceRunner.SequenceRunEventListener eventListener) {
        // Removing and re-adding keeps exactly one entry for this runner and puts it after every
        // listener added so far. final stops subclasses from breaking that.
        super.addSequenceRunEventListener(eventListener);
        removeSequenceRunEventListener(this);
        super.addSequenceRunEventListener(this);
    }

    /**
     * Run.
     *
     * @return true, if successful
     */
    @Override
    public boolean run() {
        // Checked before clearing, so a running sequence never loses its telegrams.
        if (isRunning()) {
            log.debug("Sequence is already running - cannot call run()");
            return false;
        }

        //Always clear the telegrams on start up if policy defines it
        if (logSettings.isClearTelegramsOnStartup()) {
            clearTelegramLog();
        }

        return super.run();
    }

    // ****************************** SEQUENCE RUNNING CONFIG ************************

    /**
     * Sets the do loop.
     *
     * @param doLoop the new do loop
     */
    public final void setDoLoop(boolean doLoop) {
        log.debug("Sequence loop upon completion {}", (doLoop ? "activated" : "deactivated"));
        this.doLoop = doLoop;
    }

    /**
     * Checks if is do loop.
     *
     * @return true, if is do loop
     */
    public final boolean isDoLoop() {
        return doLoop;
    }

    /**
     * Sets the sequence.
     *
     * @param sequenceOfSteps the sequence of steps
     * @return true, if successful
     */
    @Override
    public boolean setSequence(SequenceOfSteps sequenceOfSteps) {
        // The base runner may reject the sequence. Log settings are replaced only when the
        // sequence carries some; substitute texts are replaced even by null.
        boolean res = super.setSequence(sequenceOfSteps);
        if (res && sequenceOfSteps != null) {
            if (sequenceOfSteps.getLogSettings() != null) {
                setLogSettings(sequenceOfSteps.getLogSettings());
            }
            setSubstituteTextRepos(sequenceOfSteps.getSubstituteTextRepos());
        }
        return res;
    }

    /**
     * Gets the sequence.
     *
     * @return the sequence
     */
    @Override
    public SequenceOfSteps getSequence() {
        // Writes the settings in effect back into the sequence, so a caller saving it stores what
        // the runner actually uses.
        SequenceOfSteps steps = super.getSequence();
        if (steps != null) {
            steps.setLogSettings(logSettings);
            steps.setSubstituteTextRepos(substituteTextRepos);
        }
        return steps;
    }

    /**
     * Sets the substitute text repos.
     *
     * @param substituteTextRepos the new substitute text repos
     */
    private void setSubstituteTextRepos(ISubstituteTextRepos substituteTextRepos) {
        this.substituteTextRepos = substituteTextRepos;
    }

    /**
     * Restart sequence.
     *
     * @return true, if successful
     */
    public boolean restartSequence() {
        // Set before reset() so handleSequenceReset sees it when the Reset event arrives. It is
        // cleared on failure so a later unrelated Reset does not start a run.
        runScheduled = true;
        if (!reset()) {
            runScheduled = false;
            return false;
        }
        return true;
    }

    /*****************************************************************************************
     * ISequenceLogger methods
     *****************************************************************************************/
    /**
     * Adds a new log event listener.
     *
     * @param eventListener the new sequence logger event listener
     * @return true, if successful
     */
    @Override
    public final synchronized boolean addSequenceLoggerEventListener(ISequenceLogger.SequenceLoggerEventListener eventListener) {
        if (eventListener == null) {
            log.warn("Cannot add null SequenceLoggerEventListener");
            return false;
        }
        // Duplicates are not filtered; a listener added twice is notified twice.
        return logEventListeners.add(eventListener);
    }

    /**
     * Sets the policy for when to save log files.
     *
     * @param logSettings the new log settings
     * @return true, if successful
     */
    @Override
    public final boolean setLogSettings(SequenceLogSettings logSettings) {
        if (logSettings == null) {
            log.warn("Cannot add null SequenceLogSettings");
            return false;
        }
        log.debug("Updated {}", logSettings);
        this.logSettings = logSettings;
        return true;
    }

    /**
     * Gets the settings for when to save log files
     * NB Not to be made overridable.
     *
     * @return the log settings
     */
    @Override
    public final SequenceLogSettings getLogSettings() {
        return logSettings;
    }

    /**
     * Sets the execution logger to be used for logging the execution of a sequence.
     *
     * Setting it to null will not log anything in any case
     *
     * @param executionLogger the new execution logger
     * @return true, if successful
     */
    @Override
    public final boolean setExecutionLogger(IExecutionLogger executionLogger) {
        // Null is accepted; saveExecutionLog then reports ExecutionLogSaveFailed.
        this.executionLogger = executionLogger;
        if (executionLogger != null) {
            log.debug("Execution logger of class [{}] set", executionLogger.getClass());
        } else {
            log.debug("Execution logger cleared");
        }
        return true;
    }

    /**
     * Gets the current execution logger.
     *
     * @return the execution logger
     */
    @Override
    public final IExecutionLogger getExecutionLogger() {
        return executionLogger;
    }

    /**
     * ****************************************************************************************
     * Log methods.
     *
     * @param event the event
     */
    private synchronized void sendSequenceLoggerEvent(ISequenceLogger.SequenceLoggerEvent event) {
        log.trace("Notifying all SequenceLoggerEvent listener of event [{}]", event);
        // Synchronized like the add method, so the list is not added to while this loop runs.
        for (ISequenceLogger.SequenceLoggerEventListener listener : logEventListeners) {
            listener.notifySequenceLoggerEvent(event);
        }
    }

    /*****************************************************************************************
     * STEPRUNNER EVENT NOTIFICATION
     *****************************************************************************************/
    /**
     * A sequence runner event has been raised
     *
     * @param event the event
     * @param step the step
     * @param ex the exception
     */
    @Override
    public void notifySequenceRunEvent(SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
        switch (event) {
            case Completed:
                handleSequenceCompleted(event, step, ex);
                break;
            case Failed:
            case TimedOut:
            case Aborted:
                handleSequenceFailed(event, step, ex);
                break;
            case Reset:
                handleSequenceReset();
                break;
            default:
                //Nothing of interest
                break;
        }
    }

    /*****************************************************************************************
     * HANDLE SEQUENCE EVENT
     *****************************************************************************************/
    /**
     * Handles sequence has been reset. Runs the sequence if a run is scheduled
     */
    private void handleSequenceReset() {
        if (runScheduled) {
            log.debug("Sequence has been reset. Continue with restarting");
            // run() refuses when already running; the flag is cleared either way.
            run();
            runScheduled = false;
        }
    }

    /**
     * Handle When the sequence has failed
     *
     * @param event the event
     * @param step the step
     * @param ex the exception
     */
    private void handleSequenceFailed(SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
        // On failure, timeout or abort, both SequenceCompleted and SequenceFailed policies save.
        // SequenceCompleted therefore means "save on every end", and SequenceFailed means "save
        // only when it went wrong".
        if (logSettings.getTelegramLogPolicy() == SequenceLogSettings.LogPolicy.SequenceCompleted
                || logSettings.getTelegramLogPolicy() == SequenceLogSettings.LogPolicy.SequenceFailed) {
            saveTelegramLog();
        }

        if (logSettings.getExecutionLogPolicy() == SequenceLogSettings.LogPolicy.SequenceCompleted
                || logSettings.getExecutionLogPolicy() == SequenceLogSettings.LogPolicy.SequenceFailed) {
            saveExecutionLog(event, step, ex);
        }
    }

    /**
     * Handle When the sequence has been completed
     *
     * @param event the event
     * @param step the step
     * @param ex the exception
     */
    private void handleSequenceCompleted(SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
        // A completed run saves only under the SequenceCompleted policy.
        if (logSettings.getTelegramLogPolicy() == SequenceLogSettings.LogPolicy.SequenceCompleted) {
            saveTelegramLog();
        }

        if (logSettings.getExecutionLogPolicy() == SequenceLogSettings.LogPolicy.SequenceCompleted) {
            saveExecutionLog(event, step, ex);
        }

        // The loop restarts after logs are saved, so each pass gets its own timestamped files.
        if (doLoop) {
            log.debug("Sequence has completed and loop is enabled. Initiate sequence restart.");
            restartSequence();
        }
    }

    /**
     * Clear telegram log.
     */
    private void clearTelegramLog() {
        if (getTelegramRepos() == null) {
            log.warn("Telegram repos is null. Cannot clear telegrams on sequence start-up");
            // Listeners learn of the failed clear; the run still goes ahead.
            sendSequenceLoggerEvent(SequenceLoggerEvent.TelegramLogClearFailed);
        } else {
            log.trace("Clearing telegram repository based on sequence log setting");
            getTelegramRepos().emptyRepository();
            sendSequenceLoggerEvent(SequenceLoggerEvent.TelegramLogCleared);
        }
    }

    /**
     * Export the telegram repository to a log file
     */
    private void saveTelegramLog() {
        SequenceLoggerEvent event = SequenceLoggerEvent.TelegramLogSaveFailed;

        if (getTelegramRepos() == null) {
            log.warn("Telegram repos is null. Cannot save telegrams on sequence completed/failed");
        } else {
            String logFile = logSettings.getTelegramLogFile();
            if (substituteTextRepos != null) {
                logFile = SubstituteText.substituteIdsWithTexts(logFile, substituteTextRepos.getSubstituteTexts());
            }
            // An empty repository returns early without sending any logger event.
            if (getTelegramRepos().isRepositoryEmpty()) {
                log.trace("Telegram repository is empty. No data to save in log file: {}", logFile);
                return;
            }

            // For example, log file "logs/run" becomes "logs/run-yyMMdd-HH_mm_ss_UTC.csv". The
            // resolution is one second, so two saves in the same second share a name.
            String stamp;
            synchronized (ExtendedSequenceRunner.class) {
                stamp = timeFormat.format(new Date());
            }
            String filename = logFile + stamp + ".csv";

            File file = new File(filename);
            // Relative names are placed under the configured or default telegram log base path.
            if (!file.isAbsolute()) {
                log.trace("Log file [{}] is not absolute. Using telegram log base path", filename);
                file = new File(getTelegramLogBasePath(), filename);
            }
            log.trace("Logging all telegrams in repository in file [{}] based on sequence log setting", file.getPath());
            File folder = file.getParentFile();
            // The mkdirs result is not checked; a missing folder surfaces as a failed export.
            if (folder != null && !folder.exists()) {
                log.debug("Creating parent folders for log file [{}]", file.getPath());
                folder.mkdirs();
            }
            if (getTelegramRepos().exportRepository(file)) {
                event = SequenceLoggerEvent.TelegramLogSaved;
            } else {
                log.warn("Failed to save log to file [{}]", file.getPath());
            }
        }
        sendSequenceLoggerEvent(event);
    }

    /**
     * Gets the telegram log base path.
     *
     * @return the telegram log base path
     */
    private File getTelegramLogBasePath() {
        File basePath = null;
        SequenceSettings settings = UserSettings.get(SequenceSettings.class);
        if (settings != null) {
            basePath = settings.getTelegramLogBasePath();
            if (basePath != null) {
                log.trace("Using pre-defined telegram log base path: {}", basePath.getPath());
                return basePath;
            }
        } else {
            // With no stored settings, fresh ones are made so the default path can be stored.
            settings = new SequenceSettings();
        }

        // The default is a "telegramLogs" folder under the user home folder, stored so later saves
        // reuse it.
        basePath = new File(UserHomeFolderHandler.getDefaultUserHomeFolder(), "telegramLogs");
        settings.setTelegramLogBasePath(basePath);
        log.debug("No telegram log base path previously set. Setting to default: {}", basePath.getAbsolutePath());

        UserSettings.set(settings);

        return basePath;
    }

    /**
     * Export the execution log
     *
     * @param seqEvent the seq event
     * @param step the step
     * @param ex the ex
     */
    private void saveExecutionLog(SequenceRunEvent seqEvent, ISequenceStep step, SequenceException ex) {
        SequenceLoggerEvent event = SequenceLoggerEvent.ExecutionLogSaveFailed;

        if (executionLogger == null) {
            log.warn("Execution Logger is null. Cannot save execution log on sequence completed/failed");
        } else {
            try {
                //Set log file name if not already set...
                if (!executionLogger.isLogFilePathSet()) {
                    // The path is set only once per execution logger; later saves go to the same
                    // file.
                    String logFile = logSettings.getExecutionLogFile();
                    if (substituteTextRepos != null) {
                        logFile = SubstituteText.substituteIdsWithTexts(logFile, substituteTextRepos.getSubstituteTexts());
                    }
                    executionLogger.setLogFilePath(logFile);
                }

                if (executionLogger.writeExecutionLog(seqEvent, step, ex)) {
                    event = SequenceLoggerEvent.ExecutionLogSaved;
                }
            } catch (IOException ex1) {
                // An IOException from setting the path or from writing is reported the same way.
                log.warn("Failed setting up or writing to execution logger: ", ex1);
                event = SequenceLoggerEvent.ExecutionLogSaveFailed;
            }
        }
        // One logger event is sent for every save attempt, whatever the outcome.
        sendSequenceLoggerEvent(event);
    }

}
