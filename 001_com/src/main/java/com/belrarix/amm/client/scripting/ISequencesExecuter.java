package com.belrarix.amm.client.scripting;

/**
 * Interface for classes that intend to execute sequences of steps. A class may 
 * for example implement a certain prioritizing method for incoming sequences and 
 * run them in sequence. The interface specifies that an implementing class must
 * accept requests for running sequences of steps and have a priority. A notification
 * back for when the sequence has finished executing must be sent.
 * 
 */
public interface ISequencesExecuter {
    
    interface SequencesExecuterEventListener {
       void sequencesExecuterCompletionEvent(SequenceOfSteps sequence,
                                             ISequenceRunner.SequenceRunEvent event);
    }

    /**
     * Queues a sequence with a priority. The listener later receives the sequence and the run
     * event it ended with, e.g. Completed or Failed.
     */
    void addSequenceOfSteps(final SequenceOfSteps sequence, 
                            final int priority, 
                            final SequencesExecuterEventListener listener);

    
}
