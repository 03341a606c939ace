/*
 * Draws how far a sequence run has progressed as a bar whose maximum is an estimated total time in
 * milliseconds. While a run is active, one scheduler thread shared by every instance asks the
 * runner for its remaining-time estimate each second. Run events start and stop that polling, and
 * step status changes record the current step for the bar text and force an immediate refresh. The
 * numbers are computed while holding the panel's lock, and each bar update is queued to the event
 * dispatch thread. A runner must be set before events have any effect.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceRunner.SequenceRunEvent;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.ISequenceStep.StepStatus;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.common.DaemonThreadFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to show progress in processing a sequence of steps as a
 * progress bar, based on the estimated time remaining reported by the sequence
 * runner.
 * 
 * It also shows the estimated time remaining as text and tool tip.
 * 
 */
public class SequenceProgressBar extends javax.swing.JPanel implements ISequenceStep.StepStatusChangeListener,
        ISequenceRunner.SequenceRunEventListener {
    private static Logger log = LoggerFactory.getLogger(SequenceProgressBar.class);
    /**
     * Static and single-threaded, so every progress bar in the process shares one polling thread.
     */
    private static ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1,
            new DaemonThreadFactory("sequenceprocessbar-updater"));

    private ISequenceRunner mySequenceRunner;
    private boolean doShowText = true;
    private ScheduledFuture<?> timeoutTimer = null;
    private ISequenceStep currentStep = null;
    /**
     * Bar maximum in milliseconds; it starts at the first estimate and grows when a later estimate
     * would push progress backwards.
     */
    private int maximumValue = 0;
    /**
     * Progress value from the previous update, in milliseconds of the current maximum.
     */
    private int lastValue = 0;

    private javax.swing.JProgressBar myProgressBar;

    /** Creates new form SequenceProgressBar */
    public SequenceProgressBar() {
        initComponents();
    }

    /**
     * Switching to another runner detaches from the old one and stops polling. Passing null
     * detaches and stops. Listening starts with the next Running event.
     */
    public void setSequenceRunner(ISequenceRunner mySequenceRunner) {
        // If module is to be set
        if (mySequenceRunner != null) {
            log.debug("Setting Sequence Runner");
            if (this.mySequenceRunner != null && this.mySequenceRunner != mySequenceRunner) {
                this.mySequenceRunner.removeSequenceRunEventListener(this);
                stop();
            }
            mySequenceRunner.addSequenceRunEventListener(this);
        } else {
            // Otherwise we should remove this from old module
            log.debug("Removing Sequence Runner");
            if (this.mySequenceRunner != null) {
                this.mySequenceRunner.removeSequenceRunEventListener(this);
            }

            stop();
        }
        this.mySequenceRunner = mySequenceRunner;

    }

    public void setShowText(boolean doShowText) {
        this.doShowText = doShowText;
    }

    private void initComponents() {

        myProgressBar = new javax.swing.JProgressBar();
        setLayout(new java.awt.BorderLayout());

        myProgressBar.setName("myProgressBar");
        add(myProgressBar, java.awt.BorderLayout.CENTER);
    }

    private synchronized void updateProgressBar() {
        updateProgressBar(mySequenceRunner.getEstimatedTimeAgain());
    }

    private synchronized void updateProgressBar(int estimatedTimeAgain) {

        // The maximum is raised so that the bar never moves backwards. For example, with max
        // 60000, last 20000 and estimate 50000, the check 40000 < 50000 raises max to 70000, and
        // progress stays at 20000.
        if (maximumValue - lastValue < estimatedTimeAgain) {
            maximumValue = lastValue + estimatedTimeAgain;
        }

        // Continuing the example, a later estimate of 30000 gives 70000 - 30000 = 40000.
        final int currentValue = (maximumValue - estimatedTimeAgain);

        // Only the value is passed; the maximum is read again when the task runs on the event
        // dispatch thread.
        SwingUtilities.invokeLater(new UpdateProgressBar(currentValue));

        // Save in instance for next run
        lastValue = currentValue;
    }

    private synchronized boolean start() {
        // Starts only when no polling task is active and the panel is enabled, so a repeated
        // Running event does not start a second schedule.
        if ((timeoutTimer == null || timeoutTimer.isDone()) && isEnabled()) {
            if (mySequenceRunner == null) {
                log.warn("Cannot run when sequence runner is not set");
                return false;
            }

            // Each run starts from zero, with the current estimate as the full bar.
            lastValue = 0;
            maximumValue = mySequenceRunner.getEstimatedTimeAgain();

            log.debug("Running Sequence Progess Bar Updater with maximum time {} msec", maximumValue);

            // First update runs at once, then one runs every second at a fixed rate until stop
            // cancels the task.
            timeoutTimer = executor.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    updateProgressBar();
                }
            }, 0, 1, TimeUnit.SECONDS);

            return true;
        }
        // Did not run
        return false;
    }

    private synchronized boolean stop() {
        if (timeoutTimer != null) {
            // Cancelling with true also interrupts an update that is in progress.
            timeoutTimer.cancel(true);
            timeoutTimer = null;
            log.debug("SequenceProgressBar stopped");
            return true;
        }
        // Not running return false
        return false;
    }

    /**
     * Refreshes at once instead of waiting for the next tick, but only while polling is active.
     */
    private synchronized void interrupt() {
        if (timeoutTimer != null && !timeoutTimer.isDone()) {
            // Refresh with the estimate for the next step
            updateProgressBar();
        }
    }

    // Tracks the current step and refreshes the progress when a step starts
    @Override
    public synchronized void notifyStepStatusChange(final ISequenceStep updatedStep, final StepStatus newStatus,
            final SequenceException eventException) {
        // Stored for the bar text, which getTextFromStep reads under the same lock from the event
        // dispatch thread.
        currentStep = updatedStep;

        // A step entering Initializing or WaitingForTelegram has a new estimate, so the bar is
        // refreshed.
        if (newStatus == StepStatus.Initializing || newStatus == StepStatus.WaitingForTelegram) {
            interrupt();
        }
    }

    @Override
    public void notifySequenceRunEvent(final SequenceRunEvent event, final ISequenceStep currentStep,
            final SequenceException exception) {

        if (mySequenceRunner == null) {
            log.warn("Cannot parse SequenceRunEvent {} when sequence runner is not set", event);
            return;
        }

        switch (event) {

            // Does nothing if polling is already active or the panel is disabled.
            case Running:
                start();
                break;

            case Completed:
                // We're done, set time to 0
                updateProgressBar(0);
                stop();
                break;

            // Stops without a final update, so the bar stays at its last value.
            case CompletedDoOnFailure:
            case Aborted:
            case Failed:
            case FailedDoOnFailure:
                stop();
                break;

            case TimedOut:
                // Show the remaining estimate before stopping
                updateProgressBar(mySequenceRunner.getEstimatedTimeAgain());
                stop();
                break;

            default:
                // Do nothing
                break;

        }
    }

    /**
     * Holds one progress value for the event dispatch thread; the maximum and the text flag are
     * read live when it runs.
     */
    private class UpdateProgressBar implements Runnable {
        int currentValue;

        UpdateProgressBar(final int currentValue) {
            this.currentValue = currentValue;
        }

        @Override
        public void run() {

            // The maximum is only set when it changed.
            if (myProgressBar.getMaximum() != maximumValue) {
                myProgressBar.setMaximum(maximumValue);
            }

            myProgressBar.setValue(currentValue);
            String text = "";
            myProgressBar.setStringPainted(doShowText);

            // Show the current step's remaining time description
            if (doShowText) {
                text = getTextFromStep();
                myProgressBar.setString(text);
            }

            // Integer division gives whole seconds: max 70000 and value 40000 give 30.
            final String toolTip = "Maximum total time again: " + ((maximumValue - currentValue) / 1000) + " seconds";
            myProgressBar.setToolTipText(toolTip);

            log.trace("Updated progress bar with {} and string [{}]", toolTip, text);

        }
    };

    /**
     * Synchronized because currentStep is written by step status callbacks on other threads.
     */
    private synchronized String getTextFromStep() {
        if (currentStep != null) {
            return currentStep.getEstimatedTimeAgainDescription();
        } else {
            return "";
        }
    }

}
