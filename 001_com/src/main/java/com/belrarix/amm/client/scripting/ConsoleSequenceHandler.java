package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.logging.ProductionLogger;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import java.io.Console;
import java.io.IOException;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class handling a sequence with the console user interface
 */
public class ConsoleSequenceHandler implements ISequenceStepUserInterface, ISequenceStep.StepStatusChangeListener, ISequenceRunner.SequenceRunEventListener {

    /** The logger. */
    private static Logger log = LoggerFactory.getLogger(ConsoleSequenceHandler.class);

    /** The Constant SEQUENCE_PRELIMITER. */
    private static final String SEQUENCE_PRELIMITER = ">";

    /** The Constant STEP_PRELIMITER. */
    private static final String STEP_PRELIMITER = ">>";

    /** The Constant USER_MSG_PRELIMITER. */
    private static final String USER_MSG_PRELIMITER = ">>> MESSAGE TO USER: ";

    /** The Constant USER_INPUT_PRELIMITER. */
    private static final String USER_INPUT_PRELIMITER = ">>> USER INPUT REQUEST: ";

    /** My console for user interaction */
    private Console myConsole;

    /**
     * The sequence runner. This handler hears each run event after the runner itself, which saves
     * the logs of a final event, so the rerun is offered (and on "no" the tool ends) once they are
     * saved.
     */
    private ExtendedSequenceRunner sequenceRunner = new ExtendedSequenceRunner() {
        @Override
        public void notifySequenceRunEvent(ISequenceRunner.SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
            super.notifySequenceRunEvent(event, step, ex);
            ConsoleSequenceHandler.this.notifySequenceRunEvent(event, step, ex);
        }
    };

    /** The production logger. */
    private ProductionLogger prodLogger = null;

    /** The gw id. */
    private String gwId = "-";

    /** The my listener. */
    private IConsoleSequenceHandlerListener myListener;

    /**
     * Instantiates a new console sequence handler.
     *
     * @throws SequenceException if no console is available
     */
    public ConsoleSequenceHandler() throws SequenceException {
        log.debug("Instantiated ConsoleSequenceHandler");

        // Get the console
        myConsole = System.console();

        // Check if the console has been set, otherwise throw exception
        if (myConsole == null) {
            // System.console() is null when the JVM has no interactive terminal, for example when
            // input or output is redirected. The handler cannot prompt at all then, so
            // construction fails instead of leaving an object that cannot ask the user anything.
            log.error("Cannot set console. No user interface for steps");
            throw new SequenceException("No console can be set");
        }

        // This handler is the step UI and listens to step status changes; the runner hands on its
        // run events.
        sequenceRunner.setStepUserInterface(this);
        sequenceRunner.addStepStatusChangeListener(this);

        // Sequence run loop is never active
        sequenceRunner.setDoLoop(false);
    }

    /**
     * Sets the console sequence handler listener. NB. Only one listener supported
     *
     * @param myListener the new console sequence handler listener
     */
    public synchronized void setConsoleSequenceHandlerListener(IConsoleSequenceHandlerListener myListener) {
        // Replaces any earlier listener, and null clears it; start() and stop() skip notification
        // when it is null.
        this.myListener = myListener;
    }

    /**
     * Sets the telegram repos.
     *
     * @param telegramRepos the new telegram repos
     */
    public void setTelegramRepos(ITelegramRepository telegramRepos) {
        sequenceRunner.setTelegramRepos(telegramRepos);
    }

    /**
     * Sets the transmitter.
     *
     * @param transmitter the new transmitter
     */
    public void setTransmitter(IProtocolPartTransmitter transmitter) {
        sequenceRunner.setTransmitter(transmitter);
        // The gateway id labels the production log; without a transmitter it falls back to "-".
        if (transmitter != null) {
            gwId = transmitter.getTransmitterId();
        } else {
            gwId = "-";
        }
        // An existing production logger is updated here. One created later in setSequence takes
        // gwId at construction, so the two setters may be called in either order.
        if (prodLogger != null) {
            prodLogger.setGatewayAddress(gwId);
        }
    }

    /**
     * Sets the sequence.
     *
     * @param sequenceOfSteps the sequence of steps
     * @return true, if successful
     */
    public boolean setSequence(SequenceOfSteps sequenceOfSteps) {
        // While running, the current sequence and its production logger are left untouched.
        if (sequenceRunner.isRunning()) {
            log.warn("Canot ser sequence while another sequence is running");
            return false;
        }

        boolean res = true;
        if (sequenceOfSteps == null) {
            log.warn("Cannot set null sequence");
            res = false;
        }

        if (res) {
            // A fresh production logger is made per sequence, named from the current gateway id
            // and the sequence's extended name.
            prodLogger = new ProductionLogger(gwId, sequenceOfSteps.getNameExt());
            prodLogger.setSubstituteTextRepos(sequenceOfSteps.getSubstituteTextRepos());
            sequenceRunner.setExecutionLogger(prodLogger);
        }

        if (res) {
            // The runner may still reject the sequence; on success it also adopts the sequence's
            // log settings and substitute texts.
            res = sequenceRunner.setSequence(sequenceOfSteps);
        }

        if (!res) {
            log.warn("Failed setting sequence");
        }
        return res;
    }

    /**
     * ***************************************************************************************
     * ISequenceStep.StepStatusChangeListener
     * ***************************************************************************************.
     *
     * @param step the step
     * @param status the status
     * @param exception the exception
     */
    @Override
    public void notifyStepStatusChange(ISequenceStep step, ISequenceStep.StepStatus status, SequenceException exception) {
        String step_intro = " Step [" + step.getStepName() + "] ";
        // Only start, done and skip are printed; every other step status is silent.
        switch (status) {
            case Initializing:
                printToUserStep(step_intro + "started");
                break;
            case Done:
                printToUserStep(step_intro + "done");
                break;
            case Skipped:
            // Both kinds of skip print the same line.
            case UserSkipped:
                printToUserStep(step_intro + "skipped");
                break;
            default:
        }
    }

    /**
     * ***************************************************************************************
     * ISequenceRunner.SequenceRunEventListener
     * ***************************************************************************************.
     */
    public String status = "null";
    @Override
    public void notifySequenceRunEvent(ISequenceRunner.SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
        // Exceptions caused by the user add no error text to the message.
        String errorMsg = (ex != null && !ex.isCausedByUser()) ? ". Error Message: " + ex.getMessage() : "";
        String steptext = "";
        if (step != null) {
            steptext = " when processing step [" + step.getStepName() + "]";
        }

        switch (event) {
            case Running:
                printToUserSequence(" Sequence started");
                break;
            case Completed:
                printToUserSequence(" Sequence completed");
                // Every final event offers a rerun; checkForRerun prompts only once the runner has
                // stopped.
                checkForRerun();
                break;
            case Aborted:
                printToUserSequence(" Sequence aborted" + steptext);
                checkForRerun();
                status = "Aborted";
                break;
            case Failed:
                printToUserSequence(" Sequence failed" + steptext + errorMsg);
                checkForRerun();
                status = "Failed";
                break;
            case TimedOut:
                printToUserSequence(" Sequence timed out" + steptext);
                checkForRerun();
                status = "TimedOut";
                break;
            case CompletedDoOnFailure:
            // These events print nothing but still offer a rerun.
            case FailedDoOnFailure:
                checkForRerun();
                break;
            case Reset:
                /* Not used actually */
                break;
            default:
                break;

        }
    }

    /**
     * Check for rerun
     */
    private void checkForRerun() {
        // While the runner is still running, the event is not final for the console, so no prompt
        // is shown.
        if (!sequenceRunner.isRunning()) {
            boolean runAgain;
            try {
                log.debug("Promping user whether to re-run sequence.");
                runAgain = getUserConfirmation("Run Sequence Again?", "");
            } catch (SequenceException ex) {
                log.warn("Failed getting user confirmation whether to run sequence again");
                // A failed prompt counts as "no", which stops the handler.
                runAgain = false;
            }
            if (runAgain) {
                if (!start()) {
                    log.warn("Failed re-running sequence. Showing error message to user");
                    showUserMessage("Failed running sequence again!");
                    // After a failed restart, stop() still kills the production logger and tells
                    // the listener.
                    stop();
                }
            } else {
                stop();
            }
        }
    }

    /**
     * ***************************************************************************************
     * ISequenceStepUserInterface
     * ***************************************************************************************.
     *
     * @param msg the msg
     * @param title the title
     * @param isError the is error
     * @return true, if successful
     */
    @Override
    public boolean showUserMessage(String title, String msg, boolean isError) {
        // Title and error flag are dropped; every message becomes one console line.
        return showUserMessage(msg);
    }

    /**
     * Shows user message.
     *
     * @param title the title
     * @param msg the msg
     * @param imgIcon the img icon
     * @param continueTimeout the continue timeout
     * @return true, if successful
     */
    @Override
    public boolean showUserMessage(String title, String msg, ImageIcon imgIcon, int continueTimeout) {
        // Icon and timeout cannot be shown on a console and are ignored.
        return showUserMessage(msg);
    }

    /**
     * Shows a user message.
     *
     * @param msg the msg
     * @return true, if successful
     */
    private boolean showUserMessage(String msg) {
        log.debug("showUserMessage: " + USER_MSG_PRELIMITER + msg);
        System.out.println(USER_MSG_PRELIMITER + msg);
        return true;
    }

    /**
     * Show instruction.
     *
     * @param title the title
     * @param msg the msg
     * @param imgIcon the img icon
     * @return true, if successful
     */
    @Override
    public boolean showInstruction(String title, String msg, ImageIcon imgIcon) {
        // Instructions print like messages with no timeout; nothing stays on screen, so
        // hideInstruction has nothing to remove.
        return showUserMessage(title, msg, imgIcon, 0);
    }

    /**
     * Hide instruction.
     *
     * @return true, if successful
     */
    @Override
    public boolean hideInstruction() {
        //not shown... nothing to hide
        interrupt();
        return true;
    }

    /**
     * Gets the user confirmation.
     *
     * @param msg the msg
     * @param title the title
     * @return the user confirmation
     * @throws SequenceException the sequence exception
     */
    @Override
    public boolean getUserConfirmation(String msg, String title) throws SequenceException {

        // Guards direct calls, although the constructor already refuses a null console.
        if (myConsole == null) {
            throw new SequenceException("Cannot get user confirmation in command line mode. No console set");
        }

        resetConsoleInput();
        String output = USER_INPUT_PRELIMITER + msg + " - " + "Yes/No:  ";
        log.debug("getUserConfirmation: " + output);
        String userInput = myConsole.readLine(output);
        userInput = userInput == null ? "" : userInput.toLowerCase();
        log.debug("userInput: " + userInput);
        // Only an answer starting with "y", in any letter case, counts as yes.
        return userInput.startsWith("y");
    }

    /**
     * Gets the user input.
     *
     * @param msg the msg 
     * @param title the title
     * @param initialSelectionValue the initial selection value
     * @return the user input
     * @throws SequenceException the sequence exception
     */
    @Override
    public String getUserInput(String msg, String title, String initialSelectionValue) throws SequenceException {
        if (myConsole == null) {
            throw new SequenceException("Cannot get user input in command line mode. No console set");
        }

        resetConsoleInput();
        // Colons in msg become spaces. For example, msg "Enter id:" with default "7" prompts ">>>
        // USER INPUT REQUEST: Enter id (default: 7):  ".
        String output = USER_INPUT_PRELIMITER + msg.replace(':', ' ') + "(default: " + initialSelectionValue + "):  ";
        log.debug(output);
        String userInput = myConsole.readLine(output);
        // readLine returns null at end of input. Both null and an empty line fall back to the
        // default, which may itself be null.
        if (userInput == null || userInput.isEmpty()) {
            userInput = initialSelectionValue;
        }
        log.debug("userInput: " + userInput);
        return userInput;
    }

    /**
     * Reset console reader used for input.
     */
    private void resetConsoleInput() {
        try {
            // Reader.reset() throws IOException when no mark is set or marking is unsupported;
            // that is logged and the prompt goes ahead.
            myConsole.reader().reset();
        } catch (IOException ex) {
            log.warn("Failed resetting console reader");
        }
    }

    /**
     * Interrupt.
     */
    @Override
    public void interrupt() {
        //Do nothing
        log.trace("Interrupting the Console User Interface is not supported");
    }

    /**
     * Start.
     *
     * @return true, if successful
     */
    public synchronized boolean start() {
        // Returns false when a run is already active.
        if (sequenceRunner.isRunning() || myConsole == null) {
            log.trace("Console sequence handler already started");
            return false;
        }
        // Whether a start is allowed is decided by the base runner.
        if (!sequenceRunner.isStartAllowed()) {
            log.debug("Sequence runner cannot be started yet");
            return false;
        }

        log.trace("Console sequence handler starting - resetting and running sequence");

        // The listener hears of the start before the restart, even if restartSequence then returns
        // false.
        if (myListener != null) {
            myListener.consoleSequenceHandlerStarted();
        }

        // This only resets; the run itself begins when the runner handles its Reset event.
        return sequenceRunner.restartSequence();
    }

    /**
     * Stop.
     *
     * @return true, if successful
     */
    public synchronized boolean stop() {
        boolean res = false;
        log.debug("Stopping console sequence handler");
        // abort happens only for a running sequence, so the result is false otherwise. The logger
        // kill and listener notice still happen on every call.
        if (sequenceRunner.isRunning()) {
            res = sequenceRunner.abort();
        }
        if (prodLogger != null) {
            // Ends this sequence's production log; setSequence creates a new logger for the next
            // one.
            prodLogger.kill();
        }
        if (myListener != null) {
            myListener.consoleSequenceHandlerStopped();
        }
        return res;
    }

    /*******************************************************
     *
     * Methods to print text to console window as stimuli *
     *********************************************************/
    /* ----------------- */
    /* - PRINT TO USER - */
    /* ----------------- */

    /**
     * Prints the to user step.
     *
     * @param text the text
     */
    private void printToUserStep(String text) {
        log.debug("printToUserStep: " + STEP_PRELIMITER + text);
        // The prefixes ">" for sequence, ">>" for step and ">>> " for user lines keep output
        // levels apart.
        System.out.println(STEP_PRELIMITER + text);
    }

    /**
     * Prints the to user sequence.
     *
     * @param text the text
     */
    private void printToUserSequence(String text) {
        log.debug("printToUserSequence: " + SEQUENCE_PRELIMITER + text);
        System.out.println(SEQUENCE_PRELIMITER + text);
    }

    /**
     * The listener interface for receiving consoleSequenceHandler events.
     * The listener is registered with
     * <code>setConsoleSequenceHandlerListener</code>. When the handler is
     * started or stopped, the listener's appropriate method is invoked.
     *
     */
    public interface IConsoleSequenceHandlerListener {

        /**
         * Console sequence handler started.
         */
        void consoleSequenceHandlerStarted();

        /**
         * Console sequence handler stopped.
         */
        void consoleSequenceHandlerStopped();
    }
}
