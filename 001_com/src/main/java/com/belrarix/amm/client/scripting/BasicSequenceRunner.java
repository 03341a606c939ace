package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a basic sequence runner. It will execute a sequence of steps (run steps one by one);
 * 
 * In order to use the runner and execute steps, a telegram repos, a transmitter and a user interface for the steps should
 * be injected.
 * 
 */
public class BasicSequenceRunner implements ISequenceRunner, ISequenceStep.StepStatusChangeListener {
    private static Logger log = LoggerFactory.getLogger(BasicSequenceRunner.class);

    /**
     * This counter is only used to give each event thread a distinct name.
     */
    private static int statusEventThreadNo = 0;

    // List of steps to be executed in the specified order by this Sequence Runner
    private List<ISequenceStep> steps = null;

    // List of Steps which has been added in runtime.
    // If the steps list is based on a sequence loaded from a file, the runtime added
    // steps will be added to the dynamicSteps list, while the loaded steps remain
    // in the original list. This can then help us to remove the entire list of dynamic
    // steps if a new sequence is loaded.
    private List<ISequenceStep> dynamicSteps = new ArrayList<ISequenceStep>(1);

    // This step is executed in case of failure. Failure is used to indicate any step which has not been
    // able to complete in an expected manner; an abort or a timeout will also result in this step being executed.
    private ISequenceStep doOnFailureStep = null;

    // Mechanism to temporary shut down the sequence runner without killing it.
    private boolean allowRunning = true;

    // Indicates that the sequence is running, meaning that a step is running.
    // This flag do not indicate if the runner is paused. Use the isPaused flag for that.
    private volatile boolean isRunningFlag = false;

    // Indicates that a running sequence is paused, meaning that a step is paused/ the stepProcessor.pause() is called
    private boolean isPausedFlag = false;

    private boolean allowRunWithoutTransmitter;

    private final List<ISequenceRunner.SequenceRunEventListener> sequenceListeners =
        new ArrayList<ISequenceRunner.SequenceRunEventListener>(1);
    private final List<ISequenceStep.StepStatusChangeListener> stepListeners =
        new ArrayList<ISequenceStep.StepStatusChangeListener>(1);

    private ITelegramRepository telegramRepos = null;
    private IProtocolPartTransmitter transmitter = null;
    private ISequenceStepUserInterface uiHandler = null;

    private StepProcessor stepProcessor = null;
    private StatusEventProcessor myStatusEventProcessor = new StatusEventProcessor();

    /*
     * ---------------------------------------------------------------- Public CONFIG functions
     * ----------------------------------------------------------------
     */

    /**
     * By default, this SequenceRunner is passive, meaning it will not run until run() is called.<br>
     * Registering listeners will not start this runner, but the registered listeners will be informed about
     * the status changes of the steps in this runner's sequence.
     * 
     * @param stepStatusChangeListener
     */
    public synchronized final void addStepStatusChangeListener(ISequenceStep.StepStatusChangeListener stepStatusChangeListener) {
        if (stepStatusChangeListener == null) {
            log.error("Cannot add null StepStatusChangeListener");
            return;
        }
        stepListeners.add(stepStatusChangeListener);
        // The event thread is started as soon as there is a listener, so events queued before the
        // first run are delivered.
        myStatusEventProcessor.start();
    }

    /**
     * @param telegramRepos
     */
    public final void setTelegramRepos(ITelegramRepository telegramRepos) {
        this.telegramRepos = telegramRepos;
    }

    /**
     * @return the telegramRepos
     */
    protected final ITelegramRepository getTelegramRepos() {
        return telegramRepos;
    }

    /**
     * @param transmitter
     */
    public final void setTransmitter(IProtocolPartTransmitter transmitter) {
        this.transmitter = transmitter;
    }

    /**
     * @return the transmitter
     */
    protected final IProtocolPartTransmitter getTransmitter() {
        return transmitter;
    }

    /**
     * @param stepProcessor
     *            the stepProcessor to set
     */
    public final void setStepProcessor(StepProcessor stepProcessor) {
        this.stepProcessor = stepProcessor;
    }

    /**
     * 
     * @param uiHandler
     */
    public final void setStepUserInterface(ISequenceStepUserInterface uiHandler) {
        this.uiHandler = uiHandler;
    }

    /**
     * The default step processor is created lazily, on the first run or abort, when none has been
     * injected.
     */
    private void checkForStepProcessor() {
        if (stepProcessor == null) {
            setStepProcessor(new StepProcessor("BasicSequenceRunner StepProcessor"));
        }
    }

    /*
     * ---------------------------------------------------------------- Public SEQUENCE MANAGER functions
     * ----------------------------------------------------------------
     */

    public boolean setSequence(SequenceOfSteps sequenceOfSteps) {
        // A sequence cannot be replaced mid-run, because getNextStep walks the current list.
        if (isRunning()) {
            log.warn("Sequence is already running - cannot set steps");
            return false;
        } else if (sequenceOfSteps == null) {
            // allowRunWithoutTransmitter keeps its previous value when the sequence is cleared. It
            // is only updated from a non-null sequence.
            steps = null;
            doOnFailureStep = null;
        } else {
            steps = sequenceOfSteps.getListOfSteps();
            doOnFailureStep = sequenceOfSteps.getDoOnFailureStep();
            allowRunWithoutTransmitter = sequenceOfSteps.allowRunWithoutTransmitter();
            // Let the sequence know which SequenceRunner runs it
            sequenceOfSteps.setSequenceRunner(this);
        }

        log.debug("Sequence of Steps set");

        // Resets the steps and clears the step processor queue
        reset();

        return true;
    }

    public SequenceOfSteps getSequence() {
        if (steps == null || steps.isEmpty()) {
            log.info("No sequence to return");
            return null;
        } else {
            // The returned sequence carries the static steps and the failure step only. Dynamic
            // steps and allowRunWithoutTransmitter are not included.
            SequenceOfSteps sequenceOfSteps = new SequenceOfSteps();
            sequenceOfSteps.setListOfSteps(steps);
            sequenceOfSteps.setDoOnFailureStep(doOnFailureStep);
            return sequenceOfSteps;
        }
    }

    public boolean isEmpty() {
        if (steps == null || dynamicSteps == null) {
            return true;
        }
        return (steps.isEmpty() && dynamicSteps.isEmpty());
    }

    /**
     * Both enabling and disabling are refused while running. The flag only affects the next call
     * to run().
     */
    public boolean setAllowRunning(boolean allowRunning) {
        if (isRunning()) {
            log.warn("Cannot disallow running, when sequence is currently running");
            return false;
        } else {
            log.trace("Allow sequence running set to [{}]", allowRunning);
            this.allowRunning = allowRunning;
            return true;
        }
    }

    public boolean isStartAllowed() {
        // Starting needs at least one static step. A transmitter is also needed unless the loaded
        // sequence allows running without one.
        return (steps != null && !steps.isEmpty() && allowRunning && (transmitter != null || allowRunWithoutTransmitter));
    }

    @Override
    public synchronized void addSequenceRunEventListener(ISequenceRunner.SequenceRunEventListener eventListener) {
        if (eventListener == null) {
            log.error("Cannot add null SequenceRunEventListener");
            return;
        }
        sequenceListeners.add(eventListener);
        myStatusEventProcessor.start();
    }

    @Override
    public synchronized boolean removeSequenceRunEventListener(ISequenceRunner.SequenceRunEventListener eventListener) {
        if (eventListener == null) {
            log.error("Cannot remove null SequenceRunEventListener");
            return false;
        }
        return sequenceListeners.remove(eventListener);
    }

    /*
     * ---------------------------------------------------------------- Public ACTION functions
     * ----------------------------------------------------------------
     */

    @Override
    public final int getEstimatedTimeAgain() {
        if (steps == null) {
            log.debug("Cannot getEstimatedTimeAgain when no sequence of steps set");
            return 0;
        } else {
            int timeAgain = 0;
            // We always need to go trough both lists!
            for (ISequenceStep step : steps) {
                timeAgain += step.getEstimatedTimeAgain();
            }
            for (ISequenceStep step : dynamicSteps) {
                timeAgain += step.getEstimatedTimeAgain();
            }
            return timeAgain;
        }
    }

    @Override
    public final boolean isRunning() {
        return isRunningFlag;
    }

    @Override
    public final boolean isPaused() {
        return isPausedFlag;
    }

    @Override
    public boolean run() {
        if (isRunning()) {
            log.debug("Sequence is already running - cannot call run()");
            return false;
        } else if (!isStartAllowed()) {
            // state set to not running!
            log.warn("Cannot run sequence - no steps are set or running is disallowed");
            return false;
        } else {
        	log.trace("Attempting to run sequence");
            // The flag must be set before runStep, because runStep refuses to queue anything while
            // the sequence is not running.
            setRunning(true);
            checkForStepProcessor();
            // This clears any pause left in the step processor from an earlier run, so the first
            // step is not held back.
            stepProcessor.resume();
            setPaused(false);
            ISequenceStep step = steps.get(0);

            if (runStep(step)) {
                log.debug("Running sequence");
                sendSequenceRunEvent(ISequenceRunner.SequenceRunEvent.Running, step, null);
                return true;
            } else {
                log.debug("Could not start running sequence");
                // The flag is rolled back so that a failed start leaves the runner able to be run
                // again.
                setRunning(false);
                return false;
            }
        }
    }

    /**
     * Allow to abort a running (or a paused) sequence
     * 
     * @return
     */
    @Override
    public final boolean abort() {
        if (!isRunning()) {
            log.debug("Sequence is not running - cannot call abort()");
            return false;
        } else {
            log.debug("Aborting sequence");
            // Ensuring that the stepprocessor will run (while avoiding running
            // while not paused).
            // Do this before aborting the current step
            // ... and the StepProcessor should resume in order to mark the abort step status
            setPaused(false);

            // Trying to abort the current step - if aborting fails, we try to run the failure step, informing that
            // the
            // step in question requires attention
            checkForStepProcessor();
            // If the current step can be aborted, its Aborted status comes back through
            // notifyStepStatusChange, and the failure step is started there. Only when aborting
            // fails are the failure step and the Aborted event handled directly here.
            if (!stepProcessor.abortCurrentStep()) {
                // Cannot allow new steps once sequence is aborted - only failure step should be run from now on!
                setRunning(runDoOnFailureStep());
                sendSequenceRunEvent(ISequenceRunner.SequenceRunEvent.Aborted, null, null);
            }
            return true;
        }
    }

    @Override
    public final boolean pause() {
        if (!isRunning() || isPaused()) {
            log.debug("Sequence is not running or already paused - cannot call pause()");
            return false;
        } else {
        	log.debug("Pausing sequence");
            // The step processor is used without checkForStepProcessor here. The running flag is
            // only set by run(), which has already created a processor.
            stepProcessor.pause();
            setPaused(true);
            sendSequenceRunEvent(ISequenceRunner.SequenceRunEvent.Paused, null, null);
            return true;
        }
    }

    @Override
    public final boolean resume() {
        if (!isRunning() || !isPaused()) {
            log.debug("Sequence is not running or not paused - cannot call resume()");
            return false;
        } else {
        	log.debug("Resuming sequence");
            stepProcessor.resume();
            setPaused(false);
            sendSequenceRunEvent(ISequenceRunner.SequenceRunEvent.Running, null, null);
            return true;
        }
    }

    /**
     * Can only be called when not running (has been paused / completed / aborted) <br>
     * Calling reset() will remove any dynamic steps which has been added after (re)setting the steps!
     * 
     * @return
     */
    @Override
    public final synchronized boolean reset() {
        if (isRunning()) {
            log.debug("Sequence is already running - cannot call reset()");
            return false;
        } else {
        	log.debug("Resetting sequence");
            // Dynamic steps are dropped on every reset. They belong to one run of the loaded
            // sequence only.
            dynamicSteps.clear();
            if (steps != null) {
                for (ISequenceStep step : steps) {
                    step.reset();
                }
            }
            if (stepProcessor != null) {
                stepProcessor.clearQueue();
            }
            // A Reset event is also sent when setSequence calls this, including when the sequence
            // is cleared with null.
            sendSequenceRunEvent(ISequenceRunner.SequenceRunEvent.Reset, null, null);
            return true;
        }
    }

    /**
     * 
     * @param sequenceStep
     * @return
     */
    @Override
    public final synchronized boolean appendDynamicStep(ISequenceStep sequenceStep) {
        // Dynamic steps are only accepted once a static sequence is set, since getNextStep reaches
        // them through the end of the steps list.
        if (steps == null) {
            log.warn("Cannot append dynamic step when steps is not set");
            return false;
        }
        log.debug("Appending dynamic step [{}]", sequenceStep.getStepName());
        dynamicSteps.add(sequenceStep);
        sendSequenceRunEvent(ISequenceRunner.SequenceRunEvent.DynamicStepAdded, sequenceStep, null);
        return true;
    }

    /**
     * This is to be called when the program shuts down! This will delete the steps and stop the step processor and
     * the status event processor.
     */
    @Override
    public synchronized void kill() {
        // Abort will run the doOnFailureStep if stepProcessor is currently running. Set doOnFailureStep to null if you
        // do not want it to run.
        if (isRunning()) {
            // The abort has to happen before the step processor is stopped, so that the failure
            // step can still be queued and run.
            abort();
        }
        if (stepProcessor != null) {
            stepProcessor.stop();
        }
        if (myStatusEventProcessor != null) {
            myStatusEventProcessor.stop();
        }
        // With no steps left, isStartAllowed is false, so the runner cannot be run again until a
        // new sequence is set.
        steps = null;

        log.debug("Sequence Runner killed");
    }

    /*
     * ---------------------------------------------------------------- Internal CONFIG functions
     * ----------------------------------------------------------------
     */

    private synchronized void setRunning(boolean isRunning) {
        isRunningFlag = isRunning;

        log.debug("Is running flag changed. Sequence is now {}", isRunning ? "running" : "not running");
    }

    private synchronized void setPaused(boolean isPaused) {
        // A pause is only kept while running. A request to pause while not running forces the flag
        // to false.
        if (!isRunning() && isPaused) {
            // We do not allow to set the paused flag while not running
            log.warn("Cannot set paused flag when sequence is not running");
            isPausedFlag = false;
        } else {
            isPausedFlag = isPaused;

            log.debug("Is paused flag changed. Sequence is now {}", isPaused ? "paused" : "not paused");
        }
    }

    /*
     * ---------------------------------------------------------------- Internal Step handling functions
     * ----------------------------------------------------------------
     */

    /**
     * Handles a status change of a step and works out which sequence run event, if any, is to be reported.
     * 
     * @param step
     */
    protected final ISequenceRunner.SequenceRunEvent handleStepStatusChange(ISequenceStep step, ISequenceStep.StepStatus status) {
        // We can get any status in all conditions, so we only warn when not running
        ISequenceRunner.SequenceRunEvent runEvent = null;
        // Aborted, None and DoUserSkip are expected after the run flag has been cleared, for
        // example after abort() or reset(), so only other statuses are warned about.
        if (!isRunning() && (status != ISequenceStep.StepStatus.Aborted) && (status != ISequenceStep.StepStatus.None)
                && (status != ISequenceStep.StepStatus.DoUserSkip)) {
            log.warn("Got step status [{}] from step [{}] when sequence was not running!", status, step.getStepName());
        }

        switch (status) {
            // In case of an error:
            // Only Failure step shall be processed
            case Aborted:
                // The cases below fall through on purpose: Aborted, Failed and TimedOut share the
                // failure handling, and each null check keeps the event set by the case above it.
                // An Aborted status therefore stays reported as Aborted, not Failed or TimedOut.
                runEvent = ISequenceRunner.SequenceRunEvent.Aborted;
            case Failed:
                if (runEvent == null) {
                    runEvent = ISequenceRunner.SequenceRunEvent.Failed;
                }
            case TimedOut:
                if (runEvent == null) {
                    runEvent = ISequenceRunner.SequenceRunEvent.TimedOut;
                }
                // If the failing step is the failure step itself, it is not run again. The
                // sequence stops and FailedDoOnFailure is reported, so there is no loop of failure
                // steps.
                if (step.equals(doOnFailureStep)) {
                	log.trace("Do on Failure step [{}] has failed with status [{}]", step.getStepName(), status);
                    // The failure step has not been able to complete successfully - aborting
                    runEvent = ISequenceRunner.SequenceRunEvent.FailedDoOnFailure;
                    setRunning(false);
                } else {
                    // The step has failed, running the failure step (abort() may already have run this step, but
                    // other status changes might happen right after abort is issued)
                    setRunning(runDoOnFailureStep());
                }
            break;
            // In case of a valid step
            // Continue the process
            // If last step, notify that process is done
            case Done:
            case Skipped:
            case UserSkipped:
                // The failure step is matched by equals before getNextStep is asked, so a
                // completed failure step always ends the run and is never treated as a normal step
                // with a successor.
                if (step.equals(doOnFailureStep)) {
                	log.trace("Do on Failure step [{}] has completed with status [{}]", step.getStepName(), status);
                    // The failure step has been able to complete successfully
                    runEvent = ISequenceRunner.SequenceRunEvent.CompletedDoOnFailure;
                    setRunning(false);
                } else {
                    ISequenceStep nextStep = getNextStep(step);
                    if (nextStep == null) {
                    	log.trace("Sequence has completed. Step [{}] was last step", step.getStepName());
                        setRunning(false);
                        runEvent = ISequenceRunner.SequenceRunEvent.Completed;
                    } else {
                    	log.trace("Step [{}] processed. Moving on to [{}]", step.getStepName(), nextStep.getStepName());
                        // The result of handleNextStep is not checked. If the next step cannot be
                        // queued, no run event is reported from here.
                        handleNextStep(nextStep);
                    }
                }
            break;
            // Other statuses, such as None or DoUserSkip, change no state and produce no sequence
            // run event.
            default:
                // Nothing - we should not notify any listeners at this point.
            break;
        }

        // Errors and such will be reported to listeners
        return runEvent;
    }

    /**
     * This is the one place a subclass can change how a successor step is run. The failure step
     * always goes directly to runStep.
     */
    protected boolean handleNextStep(ISequenceStep nextStep) {
        // Hook for subclasses to change how the next step is run
        return runStep(nextStep);
    }

    /**
     * Run the Do On Failure Step if set. If no such step is set, a log message is issued and the method returns false.
     * 
     * @return
     */
    protected final boolean runDoOnFailureStep() {
        if (doOnFailureStep == null) {
        	log.trace("No do on failure step set");
            return false;
        } else {
        	log.debug("Failure has occurred. Running doOnFailureStep [{}]", doOnFailureStep.getStepName());
            return runStep(doOnFailureStep);
        }
    }

    /**
     * This method ensures that we move on to the next step. The next step will either be a static step (from a loaded
     * list) or a dynamic step.
     * 
     * NOTE: Dynamic steps are performed after the last step in the steps list, in the order they were added.
     * 
     * @return the next step. If no step is available, null is returned
     */
    protected final synchronized ISequenceStep getNextStep(ISequenceStep step) {
        ISequenceStep res = null;

        if (steps == null) {
            log.error("Cannot getNextStep - steps is not set!");
            return null;
        }

        // NOTE: The step status might come from an ISequenceStep in the dynamicSteps list!
        int stepIndex = steps.indexOf(step);
        if (stepIndex < 0) {
            // Checking for the step in the dynamicSteps list
            stepIndex = dynamicSteps.indexOf(step);
            if (stepIndex < 0) {
                // Step was not in either steps or dynamicSteps list
                log.error("Step [{}] could not be found in either steps or dynamicSteps list", step.getStepName());
            } else if (stepIndex + 1 < dynamicSteps.size()) {
                // Step was found in dynamicSteps list and the next step is also in this list
                res = dynamicSteps.get(stepIndex + 1);
                log.trace("Found next step [{}] in dynamicSteps list. Previous step [{}] was in dynamicSteps list", res.getStepName(), step.getStepName());
            } else {
                // Step was last step in dynamicSteps list (all dynamic steps have already been processed)
                log.trace("Previous step [{}] was last in dynamicSteps list. No next step.", step.getStepName());
            }
        } else {
            // After the last static step, the first dynamic step follows. The list is read at this
            // moment, so a dynamic step appended while the last static step runs is still picked
            // up.
            if ((stepIndex + 1) >= steps.size()) {
                if (!dynamicSteps.isEmpty()) {
                    res = dynamicSteps.get(0);
                    log.trace("Found next step [{}] in dynamicSteps list. Previous step [{}] was last in steps list", res.getStepName(), step.getStepName());
                } else {
                    // Step was last step in steps list and dynamicSteps is empty
                    log.trace("Previous step [{}] was last in steps list. No next step since dynamicSteps list is empty", step.getStepName());
                }
            } else {
                res = steps.get(stepIndex + 1);
                log.trace("Found next step [{}] in steps list. Previous step [{}] was in steps list", res.getStepName(), step.getStepName());
            }
        }
        return res;
    }

    /**
     * Configures the step and hands it to the step processor, if the sequence is running.
     * 
     * @param step
     * @return
     */
    protected final boolean runStep(ISequenceStep step) {
        if (step == null) {
            log.error("Trying to run step, but it is null!");
            return false;
        } else if (!isRunning()) {
            log.warn("Running step [{}] is not allowed when sequence is set as not running", step.getStepName());
            return false;
        } else {
            // Every step is given the current transmitter, repository, user interface and this
            // runner as listener on each run. A step reused across runs or sequences therefore
            // always reports back here.
            checkForStepProcessor();
            // Create the info package for the step and run it (normally adding to the queue - BUT - this may depend on
            // the responsible stepProcessor)
            step.setTransmitter(transmitter);
            step.setTelegramRepos(telegramRepos);
            step.setStepUserInterface(uiHandler);
            step.setStepStatusChangeListener(this);
            return stepProcessor.queueStep(step);
        }
    }

    @Override
    public final void notifyStepStatusChange(ISequenceStep step, ISequenceStep.StepStatus status, SequenceException ex) {
        // The state change, which may queue the next step or the failure step, happens before any
        // listener is informed. Listener callbacks run later on the event thread.
        ISequenceRunner.SequenceRunEvent event = handleStepStatusChange(step, status);

        // Send the step status to the StatusEventProcessor before the resulting sequence run event
        myStatusEventProcessor.notifyStepStatusChange(step, status, ex);

        if (event != null) {
            sendSequenceRunEvent(event, step, ex);
        }
    }

    /**
     * This method will just forward the event to any configured listeners via the StatusEventProcessor.
     * 
     * @param event
     */
    protected final void sendSequenceRunEvent(ISequenceRunner.SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
        myStatusEventProcessor.notifySequenceRunEvent(event, step, ex);
    }

    /*
     * ==================================================== INNER CLASSES / HELPERS
     * ====================================================
     */
    private void informRunEventListeners(StatusEventInfo info) {
        List<ISequenceRunner.SequenceRunEventListener> listenersCopy;
        synchronized (BasicSequenceRunner.this) {
            listenersCopy = new ArrayList<ISequenceRunner.SequenceRunEventListener>(sequenceListeners);
        }
        if (!listenersCopy.isEmpty()) {
        	// Copy list to avoid concurrency issues on notifying listeners
            for (ISequenceRunner.SequenceRunEventListener listener : listenersCopy) {
                listener.notifySequenceRunEvent(info.sequenceRunEvent, info.step, info.exception);
            }
        }
    }

    private void informStepStatusListeners(StatusEventInfo info) {
        if (!stepListeners.isEmpty()) {
        	// Copy list to avoid concurrency issues on notifying listeners
            for (ISequenceStep.StepStatusChangeListener listener : new ArrayList<ISequenceStep.StepStatusChangeListener>(stepListeners)) {
                listener.notifyStepStatusChange(info.step, info.stepStatus, info.exception);
            }
        }
    }

    /**
     * Exactly one of stepStatus and sequenceRunEvent is set, depending on the constructor used.
     * The event thread dispatches on which one is non-null.
     */
    private final class StatusEventInfo {
        final ISequenceStep step;
        final SequenceException exception;
        final ISequenceStep.StepStatus stepStatus;
        final ISequenceRunner.SequenceRunEvent sequenceRunEvent;

        StatusEventInfo(ISequenceStep step, ISequenceStep.StepStatus stepStatus, SequenceException exception) {
            this.step = step;
            this.stepStatus = stepStatus;
            this.exception = exception;
            this.sequenceRunEvent = null;
        }

        StatusEventInfo(ISequenceStep step, ISequenceRunner.SequenceRunEvent sequenceRunEvent, SequenceException exception) {
            this.step = step;
            this.sequenceRunEvent = sequenceRunEvent;
            this.exception = exception;
            this.stepStatus = null;
        }

        @Override
        public String toString() {
            return "StatusEventInfo [StepStatus = " + stepStatus + " ; SequenceRunEvent = "
                   + sequenceRunEvent + (step != null ? "; ISequenceStep = " + step.getStepName() : "") + "]";
        }
    }

    /**
     * This StatusEventProcessor will ensure that new events can be added to the queue while another event is currently
     * being dealt with. The queued events are passed on to the listeners one at a time, in the order they were added.
     * 
     * 
     */
    private class StatusEventProcessor implements Runnable, ISequenceStep.StepStatusChangeListener, ISequenceRunner.SequenceRunEventListener {
        /**
         * The queue is unbounded, so offer always succeeds and callers never block. Events are
         * delivered in the order they were queued.
         */
        private LinkedBlockingQueue<StatusEventInfo> statusEventQueue = new LinkedBlockingQueue<StatusEventInfo>();
        private Thread myThread = null;
        private boolean doRun = false;
        
        @Override
        public void run() {
            log.debug("SequenceRunner StatusEventProcessor started");
            StatusEventInfo info;
            // doRun is checked again after an interrupt. stop() clears it before interrupting, so
            // the blocking take ends and the loop exits.
            while (isCurrentThread()) {
                try {
                    log.trace("Getting next status event info from statusEventQueue using a blocking take");
                    info = statusEventQueue.take();
                    log.trace("Processing {}", info);
                    // Run events are checked first. An entry with neither field set is only logged
                    // and skipped.
                    if (info.sequenceRunEvent != null) {
                        informRunEventListeners(info);
                    } else if (info.stepStatus != null) {
                        informStepStatusListeners(info);
                    } else {
                        log.error("Found invalid StatusEventInfo in statusEventQueue");
                    }
                } catch (InterruptedException ex) {
                    log.info("Interrupted while trying to retrieve a status event info from the statusEventQueue");
                }
            }
            log.debug("SequenceRunner StatusEventProcessor stopped");
        }

        private synchronized boolean isCurrentThread() {
            return doRun && myThread == Thread.currentThread();
        }
        
        @Override
        public void notifyStepStatusChange(ISequenceStep step, ISequenceStep.StepStatus status, SequenceException exception) {
            statusEventQueue.offer(new StatusEventInfo(step, status, exception));
            // Every queued event starts the thread if needed. After stop(), a new event starts a
            // fresh thread with the next number.
            start();
        }

        @Override
        public void notifySequenceRunEvent(ISequenceRunner.SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
            statusEventQueue.offer(new StatusEventInfo(step, event, ex));
            start();
        }
        
        protected synchronized boolean start() {
            if (myThread == null) {
                doRun = true;
                // The thread number comes from a counter shared by all runners. The first thread
                // is named "BasicSequenceRunner StatusEventProcessor 0".
                myThread = new Thread(this, "BasicSequenceRunner StatusEventProcessor " + statusEventThreadNo++);
                myThread.start();
                return true;
            }
            return false;
        }
        
        protected synchronized boolean stop() {
            if (myThread != null) {
                doRun = false;
                // The interrupt wakes the thread from take(). Events still in the queue stay there
                // and are delivered if the thread is started again.
                myThread.interrupt();
                myThread = null;
                return true;
            }
            return false;
        }
    }
}
