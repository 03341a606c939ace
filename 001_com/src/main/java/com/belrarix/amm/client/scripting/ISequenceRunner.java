package com.belrarix.amm.client.scripting;

/**
 * Common interface for sequence runners. An implementation of the sequence runner
 * should be possible to run, abort, pause, resume and check how much estimated
 * time for running it again. There should also be a possibility to register
 * a listener for notification backs when the run is aborted, failed or 
 * completed. There must also be a possibility to reset and start over. 
 * Notifications are also sent when the steps run on failure have completed 
 * or failed. A dynamic step may also be appended to the end of the step list.
 * 
 */
public interface ISequenceRunner {
    
    /**
     * Called with the event, together with the step and exception that triggered it.
     */
    interface SequenceRunEventListener {
       void notifySequenceRunEvent(final SequenceRunEvent event,
                                   final ISequenceStep triggeringStep,
                                   final SequenceException ex);
    }
    
    enum SequenceRunEvent {
        Running, Paused, Completed, Reset, Aborted, Failed, TimedOut, 
        /**
         * The DoOnFailure events report the steps run after a failure, separate from the main
         * run's Completed and Failed. DynamicStepAdded follows appendDynamicStep.
         */
        CompletedDoOnFailure, FailedDoOnFailure, DynamicStepAdded
    }
    
    void addSequenceRunEventListener(SequenceRunEventListener listener);
    boolean removeSequenceRunEventListener(SequenceRunEventListener listener);  
    int getEstimatedTimeAgain();
    
    boolean isRunning();    
    boolean isPaused();    
    boolean run();
    boolean abort();    
    boolean pause();
    boolean resume();    
    boolean reset();    
    boolean appendDynamicStep(ISequenceStep step);
    void kill();
}
