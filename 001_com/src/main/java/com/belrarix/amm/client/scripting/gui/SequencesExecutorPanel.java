/*
 * Queues sequences of steps and runs them one at a time on an embedded sequence handler, showing
 * each queued sequence as a small panel in a scrolling list. Sequences arrive on the Swing event
 * thread with a post-delay in seconds. A background thread wakes about once a second, counts every
 * waiting delay down by one, and, when nothing is current, picks the first entry whose delay is
 * zero. The chosen entry becomes current and is started on the event thread. A terminal run event
 * from the handler removes it from the list, marks its panel completed and notifies its listener
 * once. The list and the current entry are shared between the polling thread, the event thread and
 * the run-event callback, guarded by one read-write lock.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.IGatewayFrame;
import com.belrarix.amm.client.ISmartAMMTelegramTransmitter;
import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.ISequencesExecuter;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.GroupLayout;

import org.slf4j.LoggerFactory;

public class SequencesExecutorPanel extends javax.swing.JPanel implements
        ISequencesExecuter,
        ISequenceRunner.SequenceRunEventListener,
        IGatewayFrame {

    /**
     * Ties a queued sequence to its panel in the queue list. It must be built on the event thread,
     * because its constructor adds the panel to the Swing container.
     */
    private class SequenceOfStepsWrapper {

        static final int sequenceQueueMax = 100;
        public SequenceOfSteps steps;
        public SequenceOfStepsPanel panel;
        /**
         * Decremented once per poll by the executor thread and never below zero; the entry may
         * start only when it reaches zero.
         */
        public int postDelaySec;
        /**
         * Set to null after the completion callback, so the listener is called at most once.
         */
        public SequencesExecuterEventListener listener;

        public SequenceOfStepsWrapper(SequenceOfSteps sequenceOfSteps, int postDelaySec, SequencesExecuterEventListener listener) {
            steps = sequenceOfSteps;
            this.postDelaySec = postDelaySec;
            this.listener = listener;
            panel = new SequenceOfStepsPanel(steps.getName(), steps.getDescription(), postDelaySec);
            pnlSequenceQueue.add(panel);
            // Drop the oldest completed panels once the queue grows beyond its maximum.
            while (pnlSequenceQueue.getComponentCount() > sequenceQueueMax) {
                SequenceOfStepsPanel pnl = (SequenceOfStepsPanel) pnlSequenceQueue.getComponent(0);
                // Trimming stops at the first panel not yet completed. With 101 panels and an
                // incomplete one at the front, none is removed and the list stays above the
                // maximum.
                if (false == pnl.isCompleted()) {
                    break;
                }
                pnlSequenceQueue.remove(pnl);
            }
            pnlSequenceQueue.updateUI();
            pnlSequenceQueue.repaint();
        }
        
    }
    private final int SequenceExecuteCheckIntervalMs = 1000; //1 seconds to check if there's a sequence that is expected to run now.
    private static org.slf4j.Logger log = LoggerFactory.getLogger(SequencesExecutorPanel.class);
    /**
     * Volatile so that stop(), called from another thread, ends the polling loop.
     */
    private volatile boolean doRun;
    /**
     * Holds waiting entries and the running one; the running entry stays here until
     * removeSequenceOfSteps takes it out.
     */
    private ArrayList<SequenceOfStepsWrapper> sequenceList = new ArrayList<SequenceOfStepsWrapper>();
    private final ReentrantReadWriteLock.ReadLock sequenceListReadLock;
    private final ReentrantReadWriteLock.WriteLock sequenceListWriteLock;
    /**
     * Non-null while an entry is loaded into the handler; null lets the poller choose the next
     * one.
     */
    private SequenceOfStepsWrapper currentSequence;
    private boolean silentMode;

    public SequencesExecutorPanel() {
        this(false);
    }
    
    public SequencesExecutorPanel(boolean silentMode) {
        // Must be assigned before initComponents, which passes it to the SequenceHandler it
        // creates.
        this.silentMode = silentMode;
        initComponents();

        ReentrantReadWriteLock sequenceListRwLock = new ReentrantReadWriteLock();
        sequenceListReadLock = sequenceListRwLock.readLock();
        sequenceListWriteLock = sequenceListRwLock.writeLock();

        sequenceHandler.useSimpleSequenceEventHandler();
        sequenceHandler.addSequenceRunEventListener(this); //Ensure this method after any change to the Sequence Event Handler
        sequenceHandler.setAllowEditMode(false);
        sequenceHandler.setAllowEditingLogSettings(false);
        sequenceHandler.setAllowSingleStepping(false);

        sequenceHandler.setAllowUserSkip(false);
        
        sequenceHandler.setAllowLooping(false);

        sequenceHandler.setAllowPausing(true);
        sequenceHandler.setShowProgressBar(true);

        // The polling thread starts here and runs until stop() clears doRun.
        startExecuting();
    }
    
    /**
     * Polling loop: one pass per interval decrements delays under the read lock, then hands at
     * most one ready entry to the event thread.
     */
    private void startExecuting() {
        doRun = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //perform initialisation.
                while(doRun) {
                    try {
                        sequenceListReadLock.lock();
                        SequenceOfStepsWrapper nextSequence = null;
                        try {
                            // Example: no current entry and delays 0, 2, 1. The first entry is
                            // picked, and the delays become 0, 1, 0. The third entry is now zero
                            // as well but waits, since only the first ready entry is taken.
                            for(SequenceOfStepsWrapper sequence : sequenceList) {
                                if (sequence.postDelaySec > 0) {
                                    sequence.postDelaySec--;
                                    sequence.panel.updateRemainingDelay(sequence.postDelaySec);
                                }
                                // Delays keep counting down while another sequence runs. An entry
                                // queued with 5 seconds behind a longer run becomes eligible as
                                // soon as that run ends.
                                if (null == currentSequence) {
                                    if ((null == nextSequence) && (0 == sequence.postDelaySec)) {
                                        nextSequence = sequence;
                                    }
                                }
                            }
                        } finally {
                            sequenceListReadLock.unlock();
                        }
                        
                        // Started after the lock is released; the actual start happens later on
                        // the event thread.
                        if (null != nextSequence) {
                            setupSequenceStepHandler(nextSequence);
                        }
                        
                        // A delay of n needs n polls, so it maps to roughly n seconds, plus up to
                        // one more interval before the start.
                        Thread.sleep(SequenceExecuteCheckIntervalMs);
                    } catch (Exception e) {
                        log.debug("Something happened:", e);
                    }
                }
            }

        }, "SequencesExecuterPanel Thread");

        thread.start();
    }

    
    
    /**
     * The wrapper is created on the event thread because it touches Swing. The list add is
     * write-locked because the poller iterates the list. A delay of 0 makes the entry eligible on
     * the next poll.
     */
    @Override
    public void addSequenceOfSteps(final SequenceOfSteps sequenceOfSteps, final int minPostDelaySec, final SequencesExecuterEventListener listener) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                SequenceOfStepsWrapper sequence = new SequenceOfStepsWrapper(sequenceOfSteps, minPostDelaySec, listener);
                log.trace("Adding sequence to executer list: {}", sequence.steps.getName());
                sequenceListWriteLock.lock();
                try {
                    sequenceList.add(sequence);
                } finally {
                    sequenceListWriteLock.unlock();
                }
            }
        });
    }

    /**
     * Under the write lock, it detaches the current entry from the handler, drops it from the list
     * and clears currentSequence so the poller can choose again. Panel updates and the listener
     * call run later on the event thread, outside the lock. With no current entry it does nothing,
     * so a repeated terminal event has no effect.
     */
    private void removeSequenceOfSteps(final ISequenceRunner.SequenceRunEvent event) {
        final SequenceOfStepsWrapper sequence;
        
        sequenceListWriteLock.lock();
        try {
            sequence = currentSequence;
            if (null != sequence) {
                sequenceHandler.setSequence(null);
                sequenceList.remove(sequence);
                currentSequence = null;
            }
        } finally {
            sequenceListWriteLock.unlock();
        }

        if (null != sequence) {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    log.trace("Clearing sequence: {}", sequence.steps.getName());
                    sequence.panel.updateGUI(event);
                    sequence.panel.setSelected(false);
                    sequence.panel.setCompleted();
                    if (null != sequence.listener) {
                        sequence.listener.sequencesExecuterCompletionEvent(sequence.steps, event);
                        sequence.listener = null;
                    }
                }
            });
        }
    }

    /**
     * The gateway is handed on as the handler's protocol transmitter.
     */
    @Override
    public void setGateway(ISmartAMMTelegramTransmitter gw) {
        setTransmitter(gw);
    }

    public void setTransmitter(IProtocolPartTransmitter transmitter) {
        sequenceHandler.setTransmitter(transmitter);
    }

    public void setTelegramRepos(ITelegramRepository telegramRepos) {
        sequenceHandler.setTelegramRepos(telegramRepos);
    }

    /**
     * The polling thread exits after its current sleep, up to about one second. Queued entries
     * stay in the list but are no longer started, and a running sequence is aborted.
     */
    public void stop() {
        doRun = false;
        if (sequenceHandler.isRunning()) {
            sequenceHandler.abort();
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jSplitPane1 = new javax.swing.JSplitPane();
        sequenceHandler = new com.belrarix.amm.client.scripting.gui.SequenceHandler(silentMode);
        scrollSequenceQueue = new javax.swing.JScrollPane();
        // Container that receives each wrapper's panel and is trimmed in the wrapper constructor.
        pnlSequenceQueue = new com.belrarix.amm.client.scripting.gui.ScrollablePanel();

        jSplitPane1.setDividerLocation(600);
        jSplitPane1.setDividerSize(10);
        jSplitPane1.setName("jSplitPane1"); // NOI18N

        sequenceHandler.setName("sequenceHandler"); // NOI18N

        jSplitPane1.setLeftComponent(sequenceHandler);

        scrollSequenceQueue.setBorder(javax.swing.BorderFactory.createTitledBorder("Sequence List"));
        scrollSequenceQueue.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollSequenceQueue.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollSequenceQueue.setName("scrollSequenceQueue"); // NOI18N

        pnlSequenceQueue.setFocusable(false);
        pnlSequenceQueue.setName("pnlSequenceQueue"); // NOI18N
        pnlSequenceQueue.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        scrollSequenceQueue.setViewportView(pnlSequenceQueue);

        jSplitPane1.setRightComponent(scrollSequenceQueue);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 910, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 479, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs on the event thread: it marks the entry current under the write lock, then loads it
     * into the handler and starts it under the read lock.
     */
    private void setupSequenceStepHandler(final SequenceOfStepsWrapper sequence) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                sequenceListWriteLock.lock();
                try {
                    currentSequence = sequence;
                } finally {
                    sequenceListWriteLock.unlock();
                }
                sequenceListReadLock.lock();
                try {
                    // Checked again because the write lock is released before the read lock is
                    // taken, so a completion could clear currentSequence in between.
                    if (null != currentSequence) {
                        sequenceHandler.setSequence(currentSequence.steps);
                        currentSequence.panel.setSelected(true);
                        currentSequence.panel.updateGUI(ISequenceRunner.SequenceRunEvent.Running);

                        log.trace("Starting new sequence: {}", currentSequence.steps.getName());
                        sequenceHandler.run();
                    }
                } finally {
                    sequenceListReadLock.unlock();
                }
            }
        });
    }

    /**
     * Only the six terminal events end the current entry; every other event falls through the
     * switch unhandled. The read lock here only guards reading the name for the log.
     */
    @Override
    public void notifySequenceRunEvent(ISequenceRunner.SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
        switch (event) {
            case Completed:
            case CompletedDoOnFailure:
            case Aborted:
            case Failed:
            case FailedDoOnFailure:
            case TimedOut:
                sequenceListReadLock.lock();
                try {
                    if ((null != currentSequence) && (null != currentSequence.steps)) {
                        log.trace("Stopping sequence {} after step event [{}]", currentSequence.steps.getName(), event);
                    } else {
                        log.debug("Stopping sequenceafter step event [{}]", event);
                    }
                } finally {
                    sequenceListReadLock.unlock();
                }
                removeSequenceOfSteps(event);
                break;
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JPanel pnlSequenceQueue;
    private javax.swing.JScrollPane scrollSequenceQueue;
    private com.belrarix.amm.client.scripting.gui.SequenceHandler sequenceHandler;
    // End of variables declaration//GEN-END:variables

}
