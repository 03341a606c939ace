package com.belrarix.amm.client.scripting;

import com.belrarix.amm.client.IFilteredTelegramHandler;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import javax.swing.ImageIcon;

/**
 * Common interface for sequence step where execution mechanisms such as pausing,
 * aborting, etc are specified. A sequence step also has a name, description and
 * instruction, and handles telegrams matching its filters as a filtered telegram
 * handler.
 * 
 */
public interface ISequenceStep extends Runnable, IFilteredTelegramHandler {
    
    interface StepStatusChangeListener {
       void notifyStepStatusChange(ISequenceStep step, 
                                   StepStatus status, 
                                   SequenceException ex);       
    }
    
    /**
     * ExtendedSequenceStepBase keeps polling while the status is Running, WaitingForTelegram or
     * Paused. Any other value ends its run.
     */
    enum StepStatus {
        None, DoUserSkip, Initializing, Running, WaitingForTelegram, Paused, Done, 
        TimedOut, Failed, Aborted, Skipped, UserSkipped
    }
    
    void setStepStatusChangeListener(StepStatusChangeListener listener);
    StepStatus getStepStatus();
    int getEstimatedTimeAgain();
    String getEstimatedTimeAgainDescription();
    
    /**
     * Sequence steps trasmit and receive telegrams. Hence, they need instances
     * to telegram transmitters and repositories. 
     * 
     */
    void setTransmitter(IProtocolPartTransmitter transmitter);  
    void setTelegramRepos(ITelegramRepository telegramRepos);
    void setSubstituteTextRepos(ISubstituteTextRepos substituteTextRepos);
    void setStepUserInterface(ISequenceStepUserInterface stepUserInterface);
    
    String getStepName();
    String getStepDescription();
    String getStepInstruction();
    ImageIcon getStepInstructionImage();
    boolean isInProgress();    
    /**
     * Redeclared so run appears beside the control methods. In ExtendedSequenceStepBase it returns
     * only after the step has finished.
     */
    @Override
    void run();
    
    boolean abort();    
  
    boolean pause();
    boolean resume();  
    
    void reset();
    
    boolean setUserSkip(boolean userSkip);
    boolean getUserSkip();
}
