/*
 * Declares an editor over a list of sequence steps, where callers add, remove, update or clear
 * steps and read the list or the selected step, and registered listeners are told of changes
 * through an event and the step involved.
 */
package com.belrarix.amm.client.scripting;

import java.util.List;

/**
 * Interface for a sequence of steps editor. 
 * 
 */
public interface IStepsEditor {
    
    interface StepsEditorEventListener {
       void notifyStepEditorEvent(StepEditorEvent event, ISequenceStep step);
    }
    
    enum StepEditorEvent {
        EditModeEnabled, 
        EditModeDisabled,
        StepSelected,
        StepAdded,
        StepRemoved, 
        StepUpdated,
        ListCleared
    }
    
    void addStepsEditorEventListener(StepsEditorEventListener listener);
    List<ISequenceStep> getListOfSteps(); 
    ISequenceStep getSelectedStep();    
    boolean addStep(ISequenceStep step);   
    boolean removeStep(ISequenceStep step);
    boolean updateStep(ISequenceStep step);
    boolean clearList();    
}
