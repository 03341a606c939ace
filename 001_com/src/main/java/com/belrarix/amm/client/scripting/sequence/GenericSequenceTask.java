/*
 * Task that holds a single sequence of steps and hands it to the executer when the inherited run
 * starts. The sequence is either built empty from a name and description and then filled through
 * the add methods, or wrapped as given.
 */
package com.belrarix.amm.client.scripting.sequence;

import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.XMLSequenceStep;
import com.belrarix.protocol.IProtocolPart;

import java.util.List;

public class GenericSequenceTask extends AbstractSequenceTask {

    private SequenceOfSteps sequence;

    public GenericSequenceTask(String name, String description) {
        sequence = new SequenceOfSteps();
        sequence.setName(name);
        sequence.setDescription(description);
    }

    public GenericSequenceTask(SequenceOfSteps sequence) {
        // The given sequence is used as is, not copied, so steps added here also appear in the
        // caller's instance.
        this.sequence = sequence;
    }

    public void add(ISequenceStep step) {
        sequence.add(step);
    }

    public void addAll(List<ISequenceStep> steps) {
        sequence.addAll(steps);
    }

    public void add(String stepName, IProtocolPart txTelegram, String rxFilter, int timeout, int delayMs)
            throws SequenceException {
        // Builds an XML step whose second text argument is empty. A SequenceException from its
        // constructor propagates, and then no step is added.
        XMLSequenceStep step = new XMLSequenceStep(stepName, "", txTelegram, rxFilter, timeout, delayMs);
        this.add(step);
    }

    @Override
    protected SequenceOfSteps getSequence() {
        return sequence;
    }
}
