package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.TelegramReceiver;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartFilter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extended step base is the base class for steps that need to match several
 * filters or protocol parts. The implementation is non-blocking: every match
 * of a registered filter is handed to doProcessFilterFeedback and the job it
 * returns is scheduled for execution. This makes the extended step base 
 * suitable for more complicated sequences requiring several matches to be 
 * made at the same time.
 * 
 */
public abstract class ExtendedSequenceStepBase extends SequenceStepCommon {   
    
    private static Logger log = LoggerFactory.getLogger(ExtendedSequenceStepBase.class);  
    
    /**
     * Not serialized by XStream. Holds only the filters this step registered with the shared
     * TelegramReceiver, so stopStep can remove exactly those at the end of a run.
     */
    @XStreamOmitField
    private List<ProtocolPartFilter> filtersInUse = new ArrayList<>();
    
    public ExtendedSequenceStepBase() {
        this(null, null);
    }    
    
    public ExtendedSequenceStepBase(final String name, final String description) {
        super(name, description);      
    }
    
    @Override
    protected void doInit() throws SequenceException {
    }
    
    /**
     * Registers with the shared receiver first, then records the filter locally. Uses the same
     * step lock as unregistering and handleMatchingFilter, so the list is not changed while
     * feedback is being handled.
     */
    protected synchronized void registerReceiveFilter(final ProtocolPartFilter filter) {
        TelegramReceiver.getInstance().addFilter(filter, this);
        filtersInUse.add(filter);
    }
    
    /**
     * An unknown filter is tolerated. The receiver is asked to remove it only if it still holds
     * it, and the local entry is dropped either way.
     */
    protected synchronized void unregisterReceiveFilter(final ProtocolPartFilter filter) {
        if (TelegramReceiver.getInstance().hasFilter(filter)) {
            TelegramReceiver.getInstance().removeFilter(filter);
        }
        filtersInUse.remove(filter);
    }
    
    private synchronized void unregisterAllReceiveFilters() {
        if (filtersInUse.isEmpty()) return; // nothing to do
        for (ProtocolPartFilter filter : filtersInUse) {
            if (TelegramReceiver.getInstance().hasFilter(filter)) {
                TelegramReceiver.getInstance().removeFilter(filter);
            }
        }
        filtersInUse.clear();
    } 
    
    /**
     * Final, so subclasses customise only through startStep and doProcessFilterFeedback. A second
     * call while the step is in progress returns at once instead of starting a parallel run.
     */
    @Override
    public final void run() {
        if (isInProgress()) {
            log.warn("Cannot run step [{}] as it is currently running", getStepName());
            return;
        }
        
        log.debug("Running Extended Sequence Step [{}]", getStepName()); 
        // If initStep fails, run returns without calling startStep or stopStep.
        if (!initStep()) return; // done if failed  
        startStep(); // do step specific start
        // Polls every 50 ms. The loop ends once jobs or timers on other threads move the status
        // out of WaitingForTelegram, Paused and Running, e.g. to Done, Failed or TimedOut.
        while ((getStepStatus() == StepStatus.WaitingForTelegram) || 
               (getStepStatus() == StepStatus.Paused) || 
               (getStepStatus() == StepStatus.Running)) {
            
            checkForStepResume(StepStatus.WaitingForTelegram);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                log.debug("Sleep interrupted in  Sequence Step [{}]", getStepName());
            }
        }
        
        stopStep();
        log.debug("Done runnning Extended Sequence Step [{}]. End status is [{}]", 
                  getStepName(), 
                  getStepStatus());
    }
    
    protected abstract void startStep();
    /**
     * Implement step specific filter feedback processing
     * 
     * @param filterFeedback containing incoming telegram data
     * @return A runnable job to run after this method has exited. If step is 
     * going to send a telegram, change its status, etc then this should be done
     * in a TransmitJob, MultipleJobsHandler, ChangeStepStatusJob or some other 
     * runnable implemenetation. Return null if nothing should be done. After the
     * job is completed, the step will continue waiting for incoming telegrams.
     * This method will be invoked again if a new telegram matches one of the 
     * registered filters. By using a multiple job handler, the step can run more
     * than one job.
     * 
     * @throws SequenceException 
     */
    protected abstract Runnable doProcessFilterFeedback(MatchingFilterFeedback filterFeedback) throws SequenceException;    
    
    /**
     * Called for each telegram matching a registered filter. The subclass builds its job under the
     * step lock, but the job runs on the executor 10 ms later, outside this call.
     */
    @Override
    public final synchronized void handleMatchingFilter(ProtocolPartFilter filter, 
                                                        long timestamp, 
                                                        int telegramRowNo) {
                
        MatchingFilterFeedback filterFeedback;
        Runnable newJob;
        log.trace("Received a match for filter [{}] in step [{}]", 
                    new Object[]{filter.getFilterName(), getStepName()});
        
        filterFeedback = new MatchingFilterFeedback(filter, timestamp, telegramRowNo);
        // A match arriving when the step is not in progress is still processed; it is only logged.
        if (!isInProgress()) {
            log.warn("Received incomming telegram even though status is not in progress in Sequence Step [{}]", 
                     getStepName());
        }
        
        try {
            newJob = doProcessFilterFeedback(filterFeedback);
            if (newJob != null) {
                executor.schedule(newJob, 10, TimeUnit.MILLISECONDS);
            }
        } catch (SequenceException ex) {
            log.info("Failure in step [" + getStepName() + "]", ex);
            changeStepStatus(StepStatus.Failed, ex);
        }
    }

    @Override
    protected void stopStep() {
        cancelTimeoutTimer();
        unregisterAllReceiveFilters();
    }
    
    /**
     * Checks isInProgress again when it runs, because the step may have stopped between scheduling
     * and execution. A null telegram is skipped.
     */
    protected class TransmitJob implements Runnable {
        private IProtocolPart telegram;

        public TransmitJob(final IProtocolPart telegram) {
            this.telegram = telegram;
        }
        @Override
        public void run() {
            log.trace("Running transmit job in step [{}]", getStepName());
            if (isInProgress() && telegram != null) {
                transmit(telegram);
            }
        }
    }
    
    /**
     * With no status set, as after the default constructor, the job does nothing when run.
     */
    protected class ChangeStepStatusJob implements Runnable {
        private StepStatus status;
        private SequenceException ex;
        
        public ChangeStepStatusJob() {
            this(null, null);
        }

        public ChangeStepStatusJob(StepStatus status, SequenceException ex) {
            setStatus(status);
            setSequenceException(ex);
        }

        public final void setStatus(StepStatus status) {
            this.status = status;
        }

        public final void setSequenceException(SequenceException ex) {
            this.ex = ex;
        }
        
        public final boolean hasStatus() {
            return status != null;
        }
        
        @Override
        public void run() {
            log.trace("Running change step status job in step [{}]", getStepName());
            if (isInProgress() && hasStatus()) {
                changeStepStatus(status, ex);
            }
        }
    }
    
    /**
     * Runs the added jobs one after another, in insertion order, on a single executor thread.
     */
    protected class MultipleJobsHandler extends ArrayList<Runnable> implements Runnable {
        
        public MultipleJobsHandler() {            
        }        

        @Override
        public void run() {
            log.trace("Running multiple jobs handler in step [{}]", getStepName());
            for (Runnable job : this) {
                job.run();
            }
        }        
    }
}
