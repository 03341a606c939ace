/*
 * Displays a list of runnable step sequences, each drawn as its own SequenceOfStepsPanel, and lets
 * the user run, abort, loop, rename, remove and edit them with mouse clicks and a pop-up menu. The
 * inner SequencesPanelModel is both the JList model and the registry: two HashMaps link each
 * sequence to its panel and back, and a third holds a runner per panel, created on the first run
 * or loop change. Public add, update and remove calls check the panel's flags and delegate to the
 * model, which validates on the caller's thread and then queues the list change with
 * SwingUtilities.invokeLater. The repository, transmitter, UI handler and decoder setters should
 * come before any run or edit, because setRunner and the edit actions read those fields at the
 * moment they are used. Editing a single-step XML sequence goes either through the telegram
 * decoder, which reports back through telegramChanged, or through the XML editor frame, whose
 * result is applied by updateStep.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.gui.telegram.ITelegramDecoder;
import com.belrarix.amm.client.scripting.ExtendedSequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.ISequenceStepUserInterface;
import com.belrarix.amm.client.scripting.IStepsEditor;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.XMLSequenceStep;
import com.belrarix.amm.client.telegram.ITelegramFieldsProvider;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.amm.client.telegram.ITreeViewChangeListener;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartException;

import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SequencesListPanel extends javax.swing.JPanel 
        implements ITreeViewChangeListener, IStepsEditor {

    private static Logger log = LoggerFactory.getLogger(SequencesListPanel.class);

    /**
     * Built as a field initializer so it already exists when the constructor's initComponents
     * installs it as the list model.
     */
    private SequencesPanelModel panelModel = new SequencesPanelModel();

    /**
     * Copied into each runner when it is created and forwarded to the XML editor; null until
     * setTelegramRepos is called.
     */
    private ITelegramRepository telegramRepos = null;

    /**
     * Handed to runners only when setRunner creates them, so a runner made before this is set
     * keeps the earlier value.
     */
    private IProtocolPartTransmitter transmitter = null;

    /**
     * Used by runners and by editSequenceName, which refuses to run while this is null.
     */
    private ISequenceStepUserInterface uiHandler = null;

    /**
     * Edit actions for the transmit telegram and the step both refuse to run while this is null;
     * mouse clicks hide it while editing is allowed.
     */
    private ITelegramDecoder myDecoder = null;

    /**
     * XML step editor shown inside xmlEditFrame; it is given this panel as its IStepsEditor, so an
     * edited step comes back through updateStep.
     */
    private XMLEditStepPanel editorPanel = new XMLEditStepPanel();

    /**
     * Window that holds editorPanel; editStep shows it, and updateStep or any list click while
     * editing is allowed hides it again.
     */
    private JFrame xmlEditFrame = new JFrame();

    /**
     * False by default, so the list stays disabled and the pop-up menu never appears until
     * setAllowEditing(true) is called.
     */
    private boolean allowEditing = false;

    /**
     * Gates mouse handling, menu actions and edits; changing it alone does not refresh the list's
     * enabled state.
     */
    private boolean allowGUIInteraction = true;


    /** Creates new form SequencesListPanel */
    public SequencesListPanel() {
        // Must run first because it creates sequencesList and the menu items that the following
        // lines configure.
        initComponents();
        // The renderer hands back the stored panels themselves, so each row is a live
        // SequenceOfStepsPanel.
        sequencesList.setCellRenderer(new SequencePanelCellRenderer());

        // The model needs the list so its deferred updates can clear or set the selection.
        panelModel.setMyList(sequencesList);

        // Edits finished in the XML editor are applied to the selected sequence through
        // updateStep.
        editorPanel.setStepsEditor(this);
        editorPanel.setAllowClear(false);
        xmlEditFrame.add(editorPanel);
        xmlEditFrame.setTitle("Edit Step");
        xmlEditFrame.pack();

        // With allowEditing still false this leaves the list disabled.
        updateGUIEnabling();
    }

    public void stop() {
        // Only queues a delete per sequence; each delete then also aborts and kills that panel's
        // runner on the event thread.
        panelModel.clear();
    }

    public final void setTelegramRepos(ITelegramRepository telegramRepos) {
        this.telegramRepos = telegramRepos;
        // Also forwarded to the editor so it can resolve telegrams while a step is edited.
        editorPanel.setTelegramRepos(telegramRepos);
    }

    public final void setTransmitter(IProtocolPartTransmitter transmitter) {
        this.transmitter = transmitter;
    }

    public final void setStepUserInterface(ISequenceStepUserInterface uiHandler) {
        this.uiHandler = uiHandler;
    }

    public final void setTelegramDecoder(ITelegramDecoder myDecoder) {
        this.myDecoder = myDecoder;
        // The same decoder is shared with the XML editor panel.
        editorPanel.setTelegramDecoder(myDecoder);
    }

    public void setTelegramFieldsProvider(ITelegramFieldsProvider telegramFieldsProvider) {
        editorPanel.setTelegramFieldsProvider(telegramFieldsProvider);
    }

    public final void setAllowEditing(boolean allowEditing) {
        this.allowEditing = allowEditing;
        // Refreshes the list's enabled state, which needs both flags true; for example editing
        // true with interaction false leaves it disabled.
        updateGUIEnabling();
    }

    public final void setGUIInteraction(boolean allowGUIInteraction) {
        // Does not call updateGUIEnabling, so the list's enabled state only catches up at the next
        // setAllowEditing call.
        this.allowGUIInteraction = allowGUIInteraction;
    }

    private void updateGUIEnabling() {
        sequencesList.setEnabled(allowGUIInteraction && allowEditing);
    }


    /** If and only if a single sequence is selected, return its Runnable
     * panel through GUI.
     *
     * @return The selected panel, otherwise null.
     */
    private SequenceOfStepsPanel getSelectedPanel() {
        // The cast holds because the model only ever holds SequenceOfStepsPanel elements; with
        // nothing selected this is null.
        return (SequenceOfStepsPanel) sequencesList.getSelectedValue();
    }

    /** If and only if a single sequence is selected, return its Runnable
     * sequence through GUI.
     *
     * @return The selected sequence, otherwise null.
     */
    public SequenceOfSteps getSelectedSequence() {
        SequenceOfStepsPanel panel = getSelectedPanel();
        // A null panel finds no entry in the map, so no selection gives null here.
        return panelModel.getSequence(panel);
    }

    /**
     * Add a new sequence panel for a Runnable sequence.
     *
     * @param sequence
     * @return
     */
    public boolean addSequence(SequenceOfSteps sequence) {
        // Passes -1 as postDelay, the same value editSequenceName passes when it refreshes a row.
        return addSequence(sequence, -1);
    }

    /**
     * Add a new sequence panel for a Runnable sequence.
     *
     * @param sequence
     * @param postDelay
     *
     * @return
     */
    public boolean addSequence(SequenceOfSteps sequence, int postDelay) {
        // Unlike removal and update this is not gated by allowEditing; true means the add was
        // queued, and a duplicate found later on the event thread is only logged.
        if (panelModel.addSequence(sequence, postDelay, false)) {
            return true;
        } else {
            return false;
        }
    }

    /** Remove a panel for an existing Runnable sequence.
     *
     * @param sequence
     * @return
     */
    public boolean removeSequence(SequenceOfSteps sequence) {
        // Removal needs editing rights first, then a non-null sequence; true only means the
        // removal was queued.
        if (!allowEditing) {
            log.warn("Editing not allowed. Cannot delete sequence.");
            return false;
        }
        if (sequence == null) {
            log.error("Remove sequence action performed, but no sequence has been selected");
            return false;
        }
        return panelModel.deleteSequence(sequence);
    }

    /** Update a panel for an existing Runnable sequence.
     *
     * @param sequence
     * @param event
     * @return
     */
    public boolean updateSequence(SequenceOfSteps sequence,
            ISequenceRunner.SequenceRunEvent event, int postDelay) {

        if (!allowEditing) {
            log.warn("Editing not allowed. Cannot update sequence.");
            return false;
        }
        // Passes false for setAsSelected, so the list selection is cleared once the deferred
        // update runs.
        if (panelModel.updateSequence(sequence, event, postDelay, false)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean runAll() {
        // Starts every sequence not already running, stopping at the first one that fails to
        // start.
        return panelModel.runAll();
    }

    public boolean loopAll() {
        // Turns looping on for every sequence without starting any of them.
        return panelModel.loopAll();
    }

    public boolean abortAll() {
        // Aborts every running sequence, stopping at the first abort that fails.
        return panelModel.abortAll();
    }

    public boolean clear() {
        // Always reports success because the deletions themselves happen later on the event
        // thread.
        panelModel.clear();
        return true;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The pop-up menu is not attached to the list; sequencesListMouseClicked shows it by hand
        // on a right click.
        jSequencePopupMenu = new javax.swing.JPopupMenu();
        menuDoLoop = new javax.swing.JCheckBoxMenuItem();
        menuRemoveSequence = new javax.swing.JMenuItem();
        menuEditName = new javax.swing.JMenuItem();
        menuEditTransmitTelegram = new javax.swing.JMenuItem();
        menuEditStep = new javax.swing.JMenuItem();
        jScrollSequences = new javax.swing.JScrollPane();
        sequencesList = new javax.swing.JList<>();

        jSequencePopupMenu.setToolTipText("");
        jSequencePopupMenu.setName("jSequencePopupMenu"); // NOI18N

        // Its check state is refreshed from the panel's loop flag each time the pop-up opens.
        menuDoLoop.setText("Loop Sequence");
        menuDoLoop.setName("menuDoLoop"); // NOI18N
        menuDoLoop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuDoLoopActionPerformed(evt);
            }
        });
        jSequencePopupMenu.add(menuDoLoop);

        menuRemoveSequence.setText("Remove");
        menuRemoveSequence.setName("menuRemoveSequence"); // NOI18N
        menuRemoveSequence.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuRemoveSequenceActionPerformed(evt);
            }
        });
        jSequencePopupMenu.add(menuRemoveSequence);

        menuEditName.setText("Edit Name");
        menuEditName.setName("menuEditName"); // NOI18N
        menuEditName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuEditNameActionPerformed(evt);
            }
        });
        jSequencePopupMenu.add(menuEditName);

        menuEditTransmitTelegram.setText("Edit Transmit Telegram");
        menuEditTransmitTelegram.setName("menuEditTransmitTelegram"); // NOI18N
        menuEditTransmitTelegram.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuEditTransmitTelegramActionPerformed(evt);
            }
        });
        jSequencePopupMenu.add(menuEditTransmitTelegram);

        menuEditStep.setText("Edit Step");
        menuEditStep.setName("menuEditStep"); // NOI18N
        menuEditStep.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuEditStepActionPerformed(evt);
            }
        });
        jSequencePopupMenu.add(menuEditStep);

        jScrollSequences.setBorder(null);
        jScrollSequences.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The vertical scroll bar is always shown while horizontal scrolling is turned off, so
        // rows take the viewport width.
        jScrollSequences.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollSequences.setName("jScrollSequences"); // NOI18N

        sequencesList.setBackground(java.awt.SystemColor.control);
        sequencesList.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // Uses the pre-built panelModel, which keeps the list contents and the sequence maps
        // together.
        sequencesList.setModel(panelModel);
        // Single selection lets every action treat the one selected panel as its target.
        sequencesList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        sequencesList.setToolTipText("");
        sequencesList.setDropMode(javax.swing.DropMode.INSERT);
        sequencesList.setName("sequencesList"); // NOI18N
        // One handler covers both the double-click run or abort and the right-click pop-up.
        sequencesList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                sequencesListMouseClicked(evt);
            }
        });
        jScrollSequences.setViewportView(sequencesList);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollSequences, javax.swing.GroupLayout.DEFAULT_SIZE, 629, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollSequences, javax.swing.GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    private void menuRemoveSequenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuRemoveSequenceActionPerformed
        // A false result from removeSequence covers both editing being off and no sequence being
        // selected; either way the user sees the dialog.
        if (!allowGUIInteraction) {
            log.warn("Deleting step is not allowed");
            return;
        }
        if (!removeSequence(getSelectedSequence())) {
            JOptionPane.showMessageDialog(this, "Failed removing sequence", "Sequence Edit", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_menuRemoveSequenceActionPerformed

    private void sequencesListMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_sequencesListMouseClicked

        // When interaction is off, clicks neither change the selection nor open menus.
        if (!allowGUIInteraction) {
            log.trace("GUI interaction is not currently allowed");
            return;
        }

        // Hides any open editors before the selection changes, since their results are applied to
        // whatever sequence is selected when they report back.
        if (allowEditing) {
            if (myDecoder != null) myDecoder.setVisible(false);
            xmlEditFrame.setVisible(false);
        }
        // JList returns the closest cell for the point and -1 only when the list is empty, so a
        // click below the last row selects the last row.
        int index = sequencesList.locationToIndex(evt.getPoint());

        if (index >= 0) {
            // Selecting the clicked row first makes a right click target that row for the pop-up
            // actions.
            sequencesList.setSelectedIndex(index);
        }

        SequenceOfSteps sequence = getSelectedSequence();
        SequenceOfStepsPanel panel = getSelectedPanel();

        // Only the left and right buttons do anything; other buttons only change the selection.
        switch (evt.getButton()) {

            case java.awt.event.MouseEvent.BUTTON1:

                if (sequence != null) {
                    // A single left click only selects; a double click toggles the sequence,
                    // aborting it if its runner is running and starting it otherwise.
                    if (evt.getClickCount() == 2) {
                        // A panel without a runner counts as not running, so its first double
                        // click creates a runner inside run.
                        if (panelModel.isRunning(panel)) {
                            log.debug("Aborting sequence [{}] activated by mouse double-click", sequence.getName());
                            if (!panelModel.abort(panel)) {
                                JOptionPane.showMessageDialog(this, "Cannot abort sequence [" + sequence.getName() + "] at the moment");
                            }
                        } else {
                            log.debug("Running sequence [{}] activated by mouse double-click", sequence.getName());
                            if (!panelModel.run(panel)) {
                                JOptionPane.showMessageDialog(this, "Cannot run sequence [" + sequence.getName() + "] at the moment");
                            }
                        }
                    }
                }
                break;

            case java.awt.event.MouseEvent.BUTTON3:

                // The pop-up is offered only while editing is allowed and the sequence is idle, so
                // a running sequence cannot be renamed, removed or edited from it.
                if (sequence != null && allowEditing && !panelModel.isRunning(panel)) {
                    log.trace("Showing pop-up for sequence [{}]", sequence.getName());
                    menuDoLoop.setEnabled(allowEditing);
                    menuDoLoop.setVisible(true);
                    // Shows the panel's current loop flag, so a click on the item toggles from the
                    // state the user sees.
                    menuDoLoop.setState(panel.isLooping());
                    menuRemoveSequence.setEnabled(allowEditing);
                    menuRemoveSequence.setVisible(true);
                    menuEditName.setEnabled(allowEditing);
                    menuEditName.setVisible(true);
                    // The two edit items appear only for exactly one step; a null step list or,
                    // for example, three steps hides both.
                    boolean singleStep = false;
                    if (sequence.getListOfSteps() != null) {
                        singleStep = sequence.getListOfSteps().size() == 1;
                    }
                    menuEditTransmitTelegram.setEnabled(singleStep);
                    menuEditTransmitTelegram.setVisible(singleStep);
                    menuEditStep.setEnabled(singleStep);
                    menuEditStep.setVisible(singleStep);

                    // Opens at the click point in the list's coordinates.
                    jSequencePopupMenu.show(sequencesList, evt.getX(), evt.getY());
                }
                break;
        }

    }//GEN-LAST:event_sequencesListMouseClicked

    private void menuEditNameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuEditNameActionPerformed
        // Any failure in editSequenceName, including disallowed editing or a missing UI handler,
        // shows this one generic dialog.
        if (!editSequenceName(getSelectedSequence())) {
            JOptionPane.showMessageDialog(this, "Failed editing name", "Sequence Edit", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_menuEditNameActionPerformed

    private void menuDoLoopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuDoLoopActionPerformed
        // No editing check is needed here because the pop-up holding this item only opens while
        // editing is allowed.
        if (!allowGUIInteraction) {
            log.warn("Setting loop is not allowed");
            return;
        }
        SequenceOfStepsPanel panel = getSelectedPanel();
        // By the time the action fires the check box has already toggled, so getState is the state
        // just chosen.
        panelModel.loopSequence(panel, menuDoLoop.getState());
    }//GEN-LAST:event_menuDoLoopActionPerformed

    private void menuEditTransmitTelegramActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuEditTransmitTelegramActionPerformed
        // Success means the decoder now shows the telegram; the change is applied later through
        // telegramChanged.
        if (!editTransmitTelegram(getSelectedSequence())) {
            JOptionPane.showMessageDialog(this, "Failed editing transmit telegram", "Sequence Edit", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_menuEditTransmitTelegramActionPerformed

    private void menuEditStepActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuEditStepActionPerformed
        // Success means the editor frame is showing; the edited step is applied later through
        // updateStep.
        if (!editStep(getSelectedSequence())) {
            JOptionPane.showMessageDialog(this, "Failed editing step", "Sequence Edit", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_menuEditStepActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollSequences;
    private javax.swing.JPopupMenu jSequencePopupMenu;
    private javax.swing.JCheckBoxMenuItem menuDoLoop;
    private javax.swing.JMenuItem menuEditName;
    private javax.swing.JMenuItem menuEditStep;
    private javax.swing.JMenuItem menuEditTransmitTelegram;
    private javax.swing.JMenuItem menuRemoveSequence;
    /**
     * Raw JList whose elements are the panelModel's SequenceOfStepsPanel objects.
     */
    private javax.swing.JList sequencesList;
    // End of variables declaration//GEN-END:variables

    
    private class SequencePanelCellRenderer implements ListCellRenderer {

        public SequencePanelCellRenderer() {
            setOpaque(true);
        }

        /**
         * Returns the stored panel itself as the row component, so selection is passed to it
         * through setSelected instead of a shared renderer component.
         */
        @Override
        public java.awt.Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {

            // Anything that is not a sequence panel, such as the null that getElementAt returns
            // for an out-of-range index, is drawn as a placeholder StepPanel.
            if (value != null && value instanceof SequenceOfStepsPanel) {
                SequenceOfStepsPanel panel = (SequenceOfStepsPanel) value;
                panel.setSelected(isSelected);
                return panel;
            } else {
                return new StepPanel("<NULL>", "<NULL>");
            }
        }
    }


    /**
     * List model plus registry: the DefaultListModel keeps the panels in display order, and the
     * maps give lookup from sequence to panel, from panel to sequence, and from panel to runner.
     * Changes to the list and maps are queued with invokeLater so they run on the event thread,
     * while the null and existence checks run on the caller's thread and are repeated inside each
     * queued task. Panels report state changes through panelUpdated so their row is repainted.
     */
    private class SequencesPanelModel extends DefaultListModel implements SequenceOfStepsPanel.IPanelChangeListener {

        /**
         * Set in the constructor before any sequence is added; the deferred tasks use it to set or
         * clear the selection.
         */
        private JList myList;

        /**
         * Kept in step with panelsMap: both are filled in _addSequence and emptied in
         * deleteSequence on the event thread.
         */
        private HashMap<SequenceOfSteps, SequenceOfStepsPanel> sequencesMap = new HashMap<>();

        private HashMap<SequenceOfStepsPanel, SequenceOfSteps> panelsMap = new HashMap<>();

        /**
         * Filled lazily by setRunner on the first run or loop change and emptied last in
         * deleteSequence.
         */
        private HashMap<SequenceOfStepsPanel, ExtendedSequenceRunner> runnerMap = new HashMap<>();

        private synchronized void setMyList(JList myList) {
            this.myList = myList;
        }

        private SequenceOfStepsPanel getPanel(SequenceOfSteps sequence) {
            return sequencesMap.get(sequence);
        }

        private SequenceOfSteps getSequence(SequenceOfStepsPanel panel) {
            return panelsMap.get(panel);
        }

        @Override
        public Object getElementAt(int index) {
            // The bound comes from the map size rather than the list size, and out-of-range
            // indices give null instead of an exception; for example with two sequences index 2
            // yields null, which the renderer draws as a placeholder.
            if (index < 0 || index >= sequencesMap.size()) {
                // Indices outside the mapped sequences yield no element
                return null;
            } else {
                return super.getElementAt(index);
            }
        }

        /**
         * Must run on the event thread because it changes the list model; the new panel gets this
         * model as its change listener so its updates repaint its row.
         */
        private void _addSequence(SequenceOfSteps sequence, int postDelay) {
            SequenceOfStepsPanel panel = new SequenceOfStepsPanel(sequence.getName(), sequence.getDescription(), postDelay);
            panel.setPanelChangeListener(this);
            addElement(panel);
            sequencesMap.put(sequence, panel);
            panelsMap.put(panel, sequence);
            log.debug("Added sequence panel [{}]", sequence.getName());
        }

        /**
         * Both checks run twice because two calls can pass the first one before either queued task
         * runs; for example adding sequence S twice in a row returns true both times, but the
         * second task finds S's panel and only logs.
         */
        private boolean addSequence(final SequenceOfSteps sequence, final int postDelay, final boolean clearFirst) {
            if (sequence == null) {
                log.error("Cannot create a panel for a null sequence");
                return false;
            } else if (!clearFirst && getPanel(sequence) != null) {
                log.warn("Panel already exists for sequence [{}]. Cannot create new", sequence.getName());
                return false;
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (clearFirst) {
                            clear();
                        } else if (getPanel(sequence) != null) {
                            log.warn("Panel already exists for sequence [{}]. Cannot create new", sequence.getName());
                            return;
                        }
                        _addSequence(sequence, postDelay);
                        // A newly added row is never left selected.
                        myList.clearSelection();
                    }
                });

                return true;
            }
        }


        /**
         * The panel is looked up again inside the task because a queued delete may have removed it
         * in between; in that case the task only logs.
         */
        private boolean updateSequence(final SequenceOfSteps sequence, final ISequenceRunner.SequenceRunEvent event,
                                       final int postDelay, final boolean setAsSelected) {
            if (sequence == null) {
                log.error("Cannot update a panel for a null sequence");
                return false;
            } else if (getPanel(sequence) != null) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        SequenceOfStepsPanel panel = getPanel(sequence);
                        if (panel != null) {
                            panel.setContent(sequence.getName(), sequence.getDescription(), postDelay);
                            panel.updateGUI(event);
                            // The renderer reuses the same panel object, so the list needs this
                            // contents-changed event to repaint and re-measure the row.
                            panelUpdated(panel);
                            if (setAsSelected) {
                                // Only editSequenceName passes true, keeping a renamed row
                                // selected; every other update clears the selection.
                                myList.setSelectedValue(panel, true);
                            } else {
                                myList.clearSelection();
                            }
                            log.trace("Updated sequence panel [{}]", sequence.getName());
                        } else {
                            log.debug("No panel to update for sequence [{}]", sequence.getName());
                        }
                    }
                });

                return true;
            } else {
                log.warn("Could not find a panel for sequence [{}]", sequence.getName());
                return false;
            }
        }

        /**
         * The task removes the panel from the list and both maps, then aborts and kills its
         * runner, and drops the runner entry last because abort and kill both look the runner up
         * in runnerMap.
         */
        private boolean deleteSequence(final SequenceOfSteps sequence) {
            if (sequence == null) {
                log.error("Cannot remove a panel for a null sequence");
                return false;
            } else if (getPanel(sequence) != null) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        SequenceOfStepsPanel panel = getPanel(sequence);
                        removeElement(panel);
                        sequencesMap.remove(sequence);
                        panelsMap.remove(panel);
                        abort(panel);
                        ISequenceRunner runner = runnerMap.get(panel);
                        if (runner != null) {
                            runner.kill();
                        }
                        runnerMap.remove(panel);
                        log.debug("Removing sequence panel [{}]", sequence.getName());
                    }
                });

                return true;
            } else {
                log.warn("Could not find a panel for sequence [{}]", sequence.getName());
                return false;
            }
        }

        @Override
        public void clear() {
            // Iterating the live key set is possible because deleteSequence only queues its
            // removals, so the map is not changed during the loop.
            for (SequenceOfSteps sequence : sequencesMap.keySet()) {
                deleteSequence(sequence);
            }
        }

        @Override
        public void panelUpdated(final SequenceOfStepsPanel panel) {
            // For a panel no longer in the list indexOf gives -1, so the event carries -1 for both
            // ends.
            int panelIndex = indexOf(panel);
            fireContentsChanged(this, panelIndex, panelIndex);
        }

        /**
         * Builds a fresh runner from the current fields and the panel's loop flag, registers the
         * panel for run events so it can show progress, and replaces any earlier runner for that
         * panel.
         */
        private ISequenceRunner setRunner(SequenceOfStepsPanel panel) {
            ExtendedSequenceRunner runner = new ExtendedSequenceRunner();
            runner.setSequence(getSequence(panel));
            runner.setAllowRunning(true);
            runner.setStepUserInterface(uiHandler);
            runner.addSequenceRunEventListener(panel);
            runner.setTelegramRepos(telegramRepos);
            runner.setTransmitter(transmitter);
            runner.setDoLoop(panel.isLooping());
            runnerMap.put(panel, runner);
            return runner;
        }

        /**
         * Reuses the panel's existing runner when there is one; returns whatever the runner's run
         * reports, or false for a null panel.
         */
        public boolean run(SequenceOfStepsPanel panel) {
            if (panel == null) {
                log.error("Cannot run sequence for a null panel");
            } else {
                ISequenceRunner runner = runnerMap.get(panel);
                if (runner == null) {
                    runner = setRunner(panel);
                }
                return runner.run();
            }
            return false;
        }

        /**
         * Looping is turned off before the abort so the runner does not start the sequence again;
         * a panel that never got a runner gives false.
         */
        public boolean abort(SequenceOfStepsPanel panel) {
            if (panel == null) {
                log.error("Cannot abort sequence for a null panel");
            } else {
                ISequenceRunner runner = runnerMap.get(panel);
                if (runner == null) {
                    log.debug("Cannot abort panel without runner");
                } else {
                    loopSequence(panel, false);
                    return runner.abort();
                }
            }
            return false;
        }

        /**
         * A panel without a runner counts as not running.
         */
        public boolean isRunning(SequenceOfStepsPanel panel) {
            if (panel == null) {
                log.error("Cannot check running for null panel");
            } else {
                ISequenceRunner runner = runnerMap.get(panel);
                if (runner != null) {
                    return runner.isRunning();
                }
            }
            return false;
        }

        /**
         * Sets the panel flag first, so a runner created here reads that same flag through
         * panel.isLooping; for example toggling loop on an idle new panel creates a runner with
         * looping already enabled.
         */
        public void loopSequence(SequenceOfStepsPanel panel, boolean doLoop) {
            if (panel == null) {
                log.error("Cannot set looping a null panel");
            } else {
                panel.setLooping(doLoop);
                ExtendedSequenceRunner runner = runnerMap.get(panel);
                if (runner == null) {
                    setRunner(panel);
                } else {
                    runner.setDoLoop(doLoop);
                }
                panelUpdated(panel);
            }
        }

        /**
         * Stops at the first failed start and returns false; HashMap order decides which sequences
         * were started before that. An empty model returns true.
         */
        public boolean runAll() {
            for (SequenceOfStepsPanel panel : panelsMap.keySet()) {
                if (!isRunning(panel)) {
                    if (!run(panel)) return false;
                }
            }
            return true;
        }

        /**
         * Only running panels are aborted; the first failed abort ends the loop with false.
         */
        public boolean abortAll() {
            for (SequenceOfStepsPanel panel : panelsMap.keySet()) {
                if (isRunning(panel)) {
                    if (!abort(panel)) return false;
                }
            }
            return true;
        }

        /**
         * Creates runners where needed but starts none; the result is always true.
         */
        public boolean loopAll() {
            for (SequenceOfStepsPanel panel : panelsMap.keySet()) {
                loopSequence(panel, true);
            }
            return true;
        }

    }

    /*****************
     * IStepsEditor
     *****************/

    @Override
    public void addStepsEditorEventListener(StepsEditorEventListener eventListener) {
        // updateStep is the only IStepsEditor operation this panel implements; this and the others
        // below throw.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<ISequenceStep> getListOfSteps() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ISequenceStep getSelectedStep() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean addStep(ISequenceStep sequenceStep) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean removeStep(ISequenceStep sequenceStep) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean updateStep(ISequenceStep sequenceStep) {
        // The edited step is applied to whichever sequence is selected now, which is why list
        // clicks hide the editor frame first.
        if (allowEditing && allowGUIInteraction) {
            xmlEditFrame.setVisible(false);
            SequenceOfSteps sequence = getSelectedSequence();
            if (sequence != null) {
                // Clearing the list and then adding the one step replaces all of the sequence's
                // steps with the edited step.
                sequence.setListOfSteps(null);
                sequence.add(sequenceStep);
                return true;
            } else {
                log.warn("No sequence selected - cannot update step");
                return false;
            }
        } else {
            log.warn("Editing step not allowed");
            return false;
        }
    }

    @Override
    public boolean clearList() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**********************
     * Edit actions
     **********************/

    private boolean editSequenceName(SequenceOfSteps sequence) {
        // Needs editing rights, interaction and a UI handler; a cancelled prompt that returns null
        // changes nothing but still counts as success, while any non-null answer becomes the new
        // name.
        if (allowEditing && allowGUIInteraction && uiHandler != null) {
            if (sequence == null) {
                log.error("Edit sequence name action performed, but no sequence has been selected");
                return false;
            } else {
                try {
                    String newName = uiHandler.getUserInput("Set sequence name:", "", sequence.getName());
                    if (newName != null) {
                        sequence.setName(newName);
                        // Passes the Reset event with -1 as postDelay and keeps the renamed row
                        // selected after the refresh.
                        panelModel.updateSequence(sequence, ISequenceRunner.SequenceRunEvent.Reset, -1, true);
                    }
                    return true;

                } catch (SequenceException ex) {
                    log.error("Failed editing sequence name:", ex);
                    return false;
                }
            }
        } else {
            log.warn("Editing step name is not allowed");
            return false;
        }
    }

    private boolean editTransmitTelegram(SequenceOfSteps sequence) {
        // Success means the decoder shows the step's telegram and is editable, with this panel
        // registered to receive its changes in telegramChanged.
        if (allowEditing && allowGUIInteraction && myDecoder != null) {
            XMLSequenceStep xmlStep = getSingleXmlStep(sequence);
            if (xmlStep == null) {
                return false;
            } else {
                try {
                    IProtocolPart tg = xmlStep.telegramToTransmit();
                    myDecoder.setChangeListener(this);
                    myDecoder.displayProtocolPart(tg);
                    myDecoder.setEditable(true);
                    return true;
                } catch (SequenceException | ProtocolPartException ex) {
                    log.warn("Cannot edit telegram to transmit: ", ex);
                    return false;
                }
            }
        } else {
            log.warn("Editing transmit telegram not allowed");
            return false;
        }
    }

    /**
     * Accepts only a sequence with exactly one step that is an XMLSequenceStep; for example a
     * two-step sequence or a single step of another type gives null.
     */
    private XMLSequenceStep getSingleXmlStep(SequenceOfSteps sequence) {
        if (sequence == null || sequence.getListOfSteps() == null || sequence.getListOfSteps().size() != 1) {
            log.error("Edit transmit telegram name action performed, but no sequence has been selected or sequence is not single step");
            return null;
        } else {
            ISequenceStep step = sequence.getListOfSteps().get(0);
            if (step == null || !(step instanceof XMLSequenceStep)) {
                log.error("Cannot edit transmit telegram, since step is not XMLSequenceStep");
                return null;
            } else {
                return (XMLSequenceStep)step;
            }
        }
    }

    @Override
    public void telegramChanged(IProtocolPart newTelegram, Object[] constructorParams, String changeText) {
        // Changes are written to the single XML step of the sequence that is selected when the
        // change arrives, not when editing started; a null telegram is ignored.
        if (newTelegram == null) {
            log.trace("Ignore telegram change since newTelegram is null");
            return;
        }
        if (allowEditing && allowGUIInteraction) {
            XMLSequenceStep xmlStep = getSingleXmlStep(getSelectedSequence());
            if (xmlStep == null) return;
            log.debug("Applying transmit telegram changes to selected sequence with changeText: {}", changeText);
            try {
                // A failure to set the telegram is only logged, and the sequence keeps its
                // previous telegram.
                xmlStep.setTelegramToTransmit(newTelegram);
            } catch (SequenceException ex) {
                log.warn("Failed setting transmit telegram: ", ex);
            }
        } else {
            log.warn("Editing transmit telegram not allowed");
        }
    }

    private boolean editStep(SequenceOfSteps sequence) {
        // Loads the single XML step into the editor and shows the frame; the edited step is then
        // applied by updateStep.
        if (allowEditing && allowGUIInteraction && myDecoder != null) {
            XMLSequenceStep xmlStep = getSingleXmlStep(sequence);
            if (xmlStep == null) return false;
            editorPanel.updateCurrentStep(xmlStep);
            xmlEditFrame.setVisible(true);
            return true;
        } else {
            log.warn("Editing step not allowed");
            return false;
        }


    }
}
