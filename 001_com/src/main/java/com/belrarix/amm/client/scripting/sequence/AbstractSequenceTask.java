/*
 * Runs one sequence of steps through a shared sequence executer and blocks the calling thread
 * until the executer reports a completion event through the listener method. Subclasses supply the
 * sequence. run can be called directly, or deferred with schedule onto a small static thread pool.
 * The executer is static and must be set before run, otherwise run returns at once and the status
 * stays null.
 */
package com.belrarix.amm.client.scripting.sequence;

import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequencesExecuter;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.common.DaemonThreadFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractSequenceTask implements ISequencesExecuter.SequencesExecuterEventListener, Runnable {

    /**
     * Shared by every task, so at most two scheduled tasks run at the same time and the rest wait
     * in the queue.
     */
    private static ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(2,
            new DaemonThreadFactory("sequence-task-thread"));
    private static ISequencesExecuter sequenceExecuter = null;

    /**
     * Null means no result yet. It is volatile so that the polling loop in run sees the value the
     * listener callback writes from another thread.
     */
    private volatile ISequenceRunner.SequenceRunEvent completionStatus = null;

    /**
     * Call this before running the same task again, otherwise the old status ends the wait loop in
     * run immediately.
     */
    public void reset() {
        completionStatus = null;
    }

    public static void setSequenceExecuter(ISequencesExecuter executer) {
        AbstractSequenceTask.sequenceExecuter = executer;
    }

    protected abstract SequenceOfSteps getSequence();

    @Override
    public void run() {
        if (sequenceExecuter == null) {
            return;
        }
        SequenceOfSteps sequence = getSequence();
        sequenceExecuter.addSequenceOfSteps(sequence, 0, this);
        // block the thread until we have a result
        while (completionStatus == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller, and the status stays null.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void schedule(int delayMs) {
        executor.schedule(this, delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void sequencesExecuterCompletionEvent(SequenceOfSteps sequenceofSteps,
                                                 ISequenceRunner.SequenceRunEvent event) {
        completionStatus = event;
    }

    public ISequenceRunner.SequenceRunEvent getCompletionStatus() {
        return completionStatus;
    }
}
