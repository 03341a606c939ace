package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.ISequenceStep.StepStatus;
import com.belrarix.amm.client.scripting.ISequenceStep.StepStatusChangeListener;
import com.belrarix.amm.client.scripting.ISequenceStepUserInterface;
import com.belrarix.amm.client.scripting.IStepsEditor;
import com.belrarix.amm.client.scripting.IStepsEditor.StepEditorEvent;
import com.belrarix.amm.client.scripting.IStepsEditor.StepsEditorEventListener;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.StepProcessor;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel editing and running a sequence of steps, plus an optional single "do on failure" step
 * shown in a second list below it. Model changes are posted to the Swing event thread with
 * invokeLater, so a getter called right after a setter on another thread may not yet see the
 * change.
 */
public final class StepsListPanel extends JPanel implements IStepsEditor, StepStatusChangeListener {

   private static Logger log = LoggerFactory.getLogger(StepsListPanel.class);
   private static int stepsListPanelNo = 0;
   
   private SequenceStepPanelModel panelModel = new SequenceStepPanelModel();
   private SequenceStepPanelModel doOnFailurePanelModel = new SequenceStepPanelModel();
   private StepListSelectionListener seletionListener = new StepListSelectionListener();
   private SingleStepListener singleStepListener = new SingleStepListener();
   private final List<StepsEditorEventListener> editorEventListeners = new ArrayList<StepsEditorEventListener>(1);
   
   private ITelegramRepository telegramRepos = null;
   private IProtocolPartTransmitter transmitter = null;
   private ISequenceStepUserInterface uiHandler = null;
   private StepProcessor stepProcessor = null;
   private boolean allowSingleStepping = true;
   private boolean allowUserSkip = true;
   private boolean allowEditing = false;
   private boolean allowGUIInteraction = true;
   
   private javax.swing.JList doOnFailureList;
   private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemUserSkip;
   private javax.swing.JScrollPane jScrollDoOnFailure;
   private javax.swing.JScrollPane jScrollSequence;
   private javax.swing.JPopupMenu jStepPopupMenu;
   private javax.swing.JMenuItem menuClearSequence;
   private javax.swing.JMenuItem menuDeleteStep;
   private javax.swing.JList sequenceList;


   /** Creates new form StepsListPanel */
   public StepsListPanel() {
      initComponents();
      sequenceList.setCellRenderer(new SequencePanelCellRenderer());
      panelModel.setMyList(sequenceList);
      doOnFailureList.setCellRenderer(new SequencePanelCellRenderer());
      doOnFailurePanelModel.setMyList(doOnFailureList);
      setDoOnFailureStep(null);
      // This panel registers itself so that steps run by singleStep update their own panel and
      // become the selected row.
      addSingleStepStatusChangeListener(this);
      updateGUIEnabling();
   }//constructor


   public final void setTelegramRepos(ITelegramRepository telegramRepos) {
      this.telegramRepos = telegramRepos;
   }//setTelegramRepos


   public final void setTransmitter(IProtocolPartTransmitter transmitter) {
      this.transmitter = transmitter;
   }//setTransmitter


   public final void setStepUserInterface(ISequenceStepUserInterface uiHandler) {
      this.uiHandler = uiHandler;
   }//setStepUserInterface


   public final void setStepProcessor(StepProcessor stepProcessor) {
      this.stepProcessor = stepProcessor;
   }//setStepProcessor


   /**
    * Creates the processor lazily on the first single step. Until then kill has nothing to stop.
    */
   private void checkForStepProcessor() {
      if (stepProcessor == null) {
         //important for this to be set in cases where step processor is not explicitly set
         setStepProcessor(new StepProcessor("StepsListPanel StepProcessor " + (stepsListPanelNo)));
     }
   }//checkForStepProcessor


   /**
    * The list of steps is used as is.
    *
    * @param listOfSteps the steps for this list of steps
    * @return true if the list of steps was set, false if an error occurred
    */
   public boolean setListOfSteps(List<ISequenceStep> listOfSteps) {
      // StepSelected with null tells listeners that nothing is selected any more, but like every
      // editor event it is only sent while editing is allowed.
      log.debug("Clearing list panel and adding a new listOfSteps");
      sendStepEditorEvent(StepEditorEvent.StepSelected, null);
      
      // An empty or null list is cleared from the model, and a non-empty list is loaded, later on
      // the event thread in call order.
      if (listOfSteps == null || listOfSteps.isEmpty()) {
         panelModel.scheduleClear();
         return true;
      } else {
         return panelModel.setSequence(listOfSteps);
      }
   }//setListOfSteps


   /**
    * The field is set before the event is sent, so EditModeEnabled passes the allowEditing check
    * in sendStepEditorEvent. EditModeDisabled is let through by its explicit exception.
    */
   public final void setAllowEditing(boolean allowEditing) {
      this.allowEditing = allowEditing;
      updateGUIEnabling();

      if (allowEditing) {
         sendStepEditorEvent(StepEditorEvent.EditModeEnabled, null);
      } else {
         sendStepEditorEvent(StepEditorEvent.EditModeDisabled, null);
      }
   }//setAllowEditing


   public final void setAllowSingleStepping(boolean allowSingleStepping) {
      this.allowSingleStepping = allowSingleStepping;
      if (allowSingleStepping) {
         sequenceList.setToolTipText("Double click to single step");
      } else {
         sequenceList.setToolTipText("");
      }
      updateGUIEnabling();
   }//setAllowSingleStepping


   public final void setAllowUserSkip(boolean allowUserSkip) {
      this.allowUserSkip = allowUserSkip;
      updateGUIEnabling();
   }//setAllowUserSkip


   /**
    * The mouse handlers and menu actions read this flag on every event. List enabling only picks
    * it up at the next updateGUIEnabling call.
    */
   public final void setGUIInteraction(boolean allowGUIInteraction) {
      this.allowGUIInteraction = allowGUIInteraction;
   }//setGUIInteraction


   private void updateGUIEnabling() {
      sequenceList.setEnabled(allowGUIInteraction && (allowSingleStepping || allowEditing || allowUserSkip));
      doOnFailureList.setEnabled(allowGUIInteraction && (allowSingleStepping || allowEditing || allowUserSkip));

      // Removing first keeps seletionListener from being registered twice, which JList would
      // otherwise allow. Both lists get the listener only while they are enabled.
      sequenceList.removeListSelectionListener(seletionListener);
      doOnFailureList.removeListSelectionListener(seletionListener);
      if (sequenceList.isEnabled()) {
         sequenceList.addListSelectionListener(seletionListener);
         doOnFailureList.addListSelectionListener(seletionListener);
      }
   }//updateGUIEnabling


   /**
    * Add a single step status change listener.
    *
    * @param stepStatusChangeListener the step status change listener
    * @see ISequenceStep.StepStatus
    */
   public final void addSingleStepStatusChangeListener(StepStatusChangeListener stepStatusChangeListener) {
      singleStepListener.addStepStatusChangeListener(stepStatusChangeListener);
   }//addSingleStepStatusChangeListener


   /**
    * Stops the processor if one exists. Panels that never single-stepped have none.
    */
   public synchronized void kill() {
      if (stepProcessor != null) {
         stepProcessor.stop();
      }
   }//kill


   public synchronized void addStepsEditorEventListener(StepsEditorEventListener eventListener) {
      if (eventListener == null) {
         log.error("Cannot add null StepsEditorEventListener");
      } else {
         editorEventListeners.add(eventListener);
      }
   }//addStepsEditorEventListener


   public List<ISequenceStep> getListOfSteps() {
      log.debug("Retrieving list of sequence steps from panel");
      return panelModel.getListOfSteps();
   }//getListOfSteps


   /**
    * With nothing selected the cast yields null, and the map lookup then returns null, because no
    * null panel is ever stored.
    */
   public ISequenceStep getSelectedStep() {
      StepPanel panel = (StepPanel) sequenceList.getSelectedValue();
      return panelModel.getStep(panel);
   }//getSelectedStep


   public boolean addStep(ISequenceStep step) {
      if (panelModel.addSequenceStep(step, false)) {
         sendStepEditorEvent(StepEditorEvent.StepAdded, step);
         return true;
      }
      return false;
   }//addStep


   /**
    * Returns true once the removal is queued; the panel leaves the list later on the event thread.
    */
   public boolean removeStep(ISequenceStep step) {
      if (!allowEditing) {
         log.warn("Editing not allowed. Cannot delete step.");
         return false;
      }

      if (panelModel.deleteSequenceStep(step)) {
         sendStepEditorEvent(StepEditorEvent.StepRemoved, step);
         return true;
      }
      return false;
   }//removeStep


   public boolean updateStep(ISequenceStep step) {
      if (!allowEditing) {
         log.warn("Editing not allowed. Cannot update step.");
         return false;
      }

      if (_updateStep(step, false)) {
         sendStepEditorEvent(StepEditorEvent.StepUpdated, step);
         return true;
      }
      return false;
   }//updateStep


   /**
    * Updates the GUI representation of the step to match the current persistent state of the step.
    * This method contains no-listener event generation.
    *
    * @param step the step
    * @param setAsSelected whether the step's panel should be set as selected
    * @return whether the update was carried out
    */
   private boolean _updateStep(ISequenceStep step, boolean setAsSelected) {
      // The main list is searched before the failure list, so a step present in both only has its
      // main-list panel updated.
      boolean res = false;

      if (panelModel.getPanel(step) != null) {
         res = panelModel.updateSequenceStep(step, setAsSelected);
      } else if (doOnFailurePanelModel.getPanel(step) != null) {
         res = doOnFailurePanelModel.updateSequenceStep(step, setAsSelected);
      } else {
         log.warn("Received status for step [{}] which is neither in sequenceList or doOnFailure step", step.getStepName());
      }
      return res;
   }//_updateStep


   public boolean clearList() {
      if (!allowEditing) {
         log.warn("Editing not allowed. Cannot clear list of steps.");
         return false;
      }

      // The clear is queued, so both events reach listeners before the list is actually empty.
      panelModel.scheduleClear();
      sendStepEditorEvent(StepEditorEvent.ListCleared, null);
      sendStepEditorEvent(StepEditorEvent.StepSelected, null);
      return true;
   }//clearList


   public boolean singleStep(ISequenceStep step) {
      if (!allowSingleStepping) {
         log.warn("Single stepping not allowed");
         return false;
      }
      if (step == null) {
         log.warn("Cannot single step a null step");
         return false;
      }

      checkForStepProcessor();
      // Only one single-stepped step may run at a time. A second request is refused rather than
      // queued behind it.
      if (stepProcessor.isCurrentlyRunningStep()) {
         log.debug("Cannot single step [{}] as a step is currently running", step.getStepName());
         return false;
      }

      //pass along the objects the step may need when run
      step.setTransmitter(transmitter);
      step.setTelegramRepos(telegramRepos);
      step.setStepUserInterface(uiHandler);

      // Status changes from this run go to singleStepListener, which replays them on the event
      // thread to every listener added with addSingleStepStatusChangeListener, including this
      // panel.
      step.setStepStatusChangeListener(singleStepListener);
      
      log.debug("Queuing step [{}] for single-step", step.getStepName());
      stepProcessor.queueStep(step);
      return true;
   }//singleStep


   /**
    * Passing a step replaces any earlier one, because addSequenceStep is called with clearFirst
    * set. The pane is shown or hidden at once, while the list change itself is queued. Always
    * returns true.
    */
   public final synchronized boolean setDoOnFailureStep(ISequenceStep doOnFailureStep) {
      if (doOnFailureStep == null) {
         log.debug("Do On Failure step cleared");
         doOnFailurePanelModel.scheduleClear();
         jScrollDoOnFailure.setVisible(false);
      } else {
         log.debug("Do On Failure step set to [{}]", doOnFailureStep.getStepName());
         doOnFailurePanelModel.addSequenceStep(doOnFailureStep, true);
         jScrollDoOnFailure.setVisible(true);
      }
      revalidate();
      return true;      //the result of addSequenceStep is not reported
   }//setDoOnFailureStep


   /**
    * No failure step, or more than one, gives null. Exactly one gives that step.
    */
   public ISequenceStep getDoOnFailureStep() {
      List<ISequenceStep> steps = doOnFailurePanelModel.getListOfSteps();
      if (steps.isEmpty()) {
         log.debug("No Do On Failure step to retrieve");
         return null;
      } else if (steps.size() == 1) {
         log.debug("Retrieving the Do On Failure step");
         return steps.get(0);
      } else {
         log.warn("More than one Do On Failure step has been set. This is currently not supported");
         return null;
      }
   }//getDoOnFailureStep


   private ISequenceStep getSelectedDoOnFailureStep() {
      StepPanel panel = (StepPanel) doOnFailureList.getSelectedValue();
      return doOnFailurePanelModel.getStep(panel);
   }//getSelectedDoOnFailureStep


   /**
    * Send event to any listeners.
    * NOTE: if any GUI updates are needed, which should be handled in the AWT Thread, then
    * that responsibility must be handled by whatever component listens to this event.
    *
    * @param event the event to send
    * @param step the step the event pertains to, if any
    */
   private synchronized void sendStepEditorEvent(StepEditorEvent event, ISequenceStep step) {
      //events are only sent while editing is allowed, except for leaving edit mode
      if (!editorEventListeners.isEmpty() && (allowEditing || event == StepEditorEvent.EditModeDisabled)) {
         log.debug("Sending StepEditorEvent [{}] for step [{}]", new Object[]{event, (step == null ? null : step.getStepName())});
         for (StepsEditorEventListener eventListener : editorEventListeners) {
            eventListener.notifyStepEditorEvent(event, step);
         }//for eventListeners
      }
   }//sendStepEditorEvent


   /** This method is called from within the constructor to
    * initialize the form.
    * WARNING: Do NOT modify this code. The content of this method is
    * always regenerated by the Form Editor.
    */
   private void initComponents() {//GEN-BEGIN:initComponents
      jStepPopupMenu = new javax.swing.JPopupMenu();
      jCheckBoxMenuItemUserSkip = new javax.swing.JCheckBoxMenuItem();
      menuDeleteStep = new javax.swing.JMenuItem();
      menuClearSequence = new javax.swing.JMenuItem();
      jScrollSequence = new javax.swing.JScrollPane();
      sequenceList = new javax.swing.JList();
      jScrollDoOnFailure = new javax.swing.JScrollPane();
      doOnFailureList = new javax.swing.JList();

      jStepPopupMenu.setToolTipText("Edit the selected step");
      jStepPopupMenu.setName("jStepPopupMenu"); // NOI18N

      jCheckBoxMenuItemUserSkip.setSelected(true);
      jCheckBoxMenuItemUserSkip.setText("Force step to skip");
      jCheckBoxMenuItemUserSkip.setName("jCheckBoxMenuItemUserSkip"); // NOI18N
      jCheckBoxMenuItemUserSkip.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            jCheckBoxMenuItemUserSkipActionPerformed(evt);
         }
      });
      jStepPopupMenu.add(jCheckBoxMenuItemUserSkip);

      menuDeleteStep.setText("Delete step");
      menuDeleteStep.setName("menuDeleteStep"); // NOI18N
      menuDeleteStep.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            menuDeleteStepActionPerformed(evt);
         }
      });
      jStepPopupMenu.add(menuDeleteStep);

      menuClearSequence.setText("Clear entire sequence");
      menuClearSequence.setName("menuClearSequence"); // NOI18N
      menuClearSequence.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            menuClearSequenceActionPerformed(evt);
         }
      });
      jStepPopupMenu.add(menuClearSequence);

      jScrollSequence.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "List of Sequence Steps", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 12)));
      jScrollSequence.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      jScrollSequence.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      jScrollSequence.setName("jScrollSequence"); // NOI18N

      sequenceList.setBackground(java.awt.SystemColor.control);
      sequenceList.setModel(panelModel);
      sequenceList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
      sequenceList.setDropMode(javax.swing.DropMode.INSERT);
      sequenceList.setName("sequenceList"); // NOI18N
      sequenceList.addMouseListener(new java.awt.event.MouseAdapter() {
         public void mouseClicked(java.awt.event.MouseEvent evt) {
            sequenceListMouseClicked(evt);
         }
      });
      jScrollSequence.setViewportView(sequenceList);

      jScrollDoOnFailure.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Do on Failure Step", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 12)));
      jScrollDoOnFailure.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      jScrollDoOnFailure.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
      jScrollDoOnFailure.setName("jScrollDoOnFailure"); // NOI18N

      doOnFailureList.setBackground(java.awt.SystemColor.control);
      doOnFailureList.setModel(doOnFailurePanelModel);
      doOnFailureList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
      doOnFailureList.setAutoscrolls(false);
      doOnFailureList.setEnabled(false);
      doOnFailureList.setMinimumSize(new java.awt.Dimension(150, 64));
      doOnFailureList.setName("doOnFailureList"); // NOI18N
      doOnFailureList.addMouseListener(new java.awt.event.MouseAdapter() {
         public void mouseClicked(java.awt.event.MouseEvent evt) {
            doOnFailureListMouseClicked(evt);
         }
      });
      jScrollDoOnFailure.setViewportView(doOnFailureList);

      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addComponent(jScrollSequence, javax.swing.GroupLayout.DEFAULT_SIZE, 629, Short.MAX_VALUE)
         .addComponent(jScrollDoOnFailure, javax.swing.GroupLayout.DEFAULT_SIZE, 629, Short.MAX_VALUE)
      );
      // The failure pane keeps a fixed preferred height and has no vertical scroll bar, matching a
      // list that shows a single step.
      layout.setVerticalGroup(
         layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addComponent(jScrollSequence, javax.swing.GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jScrollDoOnFailure, javax.swing.GroupLayout.PREFERRED_SIZE, 83, javax.swing.GroupLayout.PREFERRED_SIZE))
      );
   }// </editor-fold>//GEN-END:initComponents


   private void menuDeleteStepActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuDeleteStepActionPerformed
      if (!allowEditing || !allowGUIInteraction) {
         log.warn("Deleting step is not allowed");
         return;
      }

      ISequenceStep step = getSelectedStep();
      if (step == null) {
         log.error("Delete step action performed, but no step has been selected");
         return;
      }

      removeStep(step);
   }//GEN-LAST:event_menuDeleteStepActionPerformed


   private void jCheckBoxMenuItemUserSkipActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxMenuItemUserSkipActionPerformed
      if (!allowUserSkip || !allowGUIInteraction) {
         log.warn("Changing user skip is not allowed");
         return;
      }

      //the skip user option could be set for a step in the sequence list or the doOnFailure list
      ISequenceStep step = getSelectedStep();
      if (step == null) {
         step = getSelectedDoOnFailureStep();
         if (step == null) {
            log.error("User skip action performed, but no step has been selected");
            return;
         }
      }

      boolean doSkip = jCheckBoxMenuItemUserSkip.isSelected();

      // This panel is set as the step's listener first, so the status change caused by the skip
      // shows up on its panel.
      step.setStepStatusChangeListener(this);
      if (!step.setUserSkip(doSkip)) {
         JOptionPane.showMessageDialog(null, "Cannot " + ((doSkip) ? "enable" : "disable") + " skip of step [" + step.getStepName() + "]");
      }
   }//GEN-LAST:event_jCheckBoxMenuItemUserSkipActionPerformed


   private void sequenceListMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_sequenceListMouseClicked
      if (!allowGUIInteraction) {
         log.trace("GUI interaction is not currently allowed");
         return;
      }

      // For a non-empty list JList returns the nearest row even below the last one, and -1 only
      // when the list is empty. The row is selected before it is read, so a right click acts on
      // the row under the pointer.
      int index = sequenceList.locationToIndex(evt.getPoint());
      if (index >= 0) {
         sequenceList.setSelectedIndex(index);
         doOnFailureList.clearSelection();
      }
      ISequenceStep step = getSelectedStep();
      
      switch (evt.getButton()) {
         case MouseEvent.BUTTON1:
            if (allowSingleStepping && step != null && evt.getClickCount() == 2) {
               // A double click on a running step aborts it. On any other step it starts a single
               // step.
               if (step.isInProgress()) {
                  log.debug("Aborting step [{}] in sequence list activated by mouse double-click", step.getStepName());
                  if (!step.abort()) {
                     JOptionPane.showMessageDialog(this, "Cannot abort step [" + step.getStepName() + "] at the moment");
                  }
               } else {
                  log.debug("Single step [{}] in sequence list activated by mouse double-click", step.getStepName());
                  if (!singleStep(step)) {
                     JOptionPane.showMessageDialog(this, "Cannot single step [" + step.getStepName() + "] at the moment");
                  }
               }
            }
            break;

         case MouseEvent.BUTTON3:
            if (step != null && (allowUserSkip  || allowEditing)) {
               log.trace("Showing pop-up for step [{}] in sequence list", step.getStepName());
               jCheckBoxMenuItemUserSkip.setSelected(step.getUserSkip());
               jCheckBoxMenuItemUserSkip.setEnabled(allowUserSkip);
               menuDeleteStep.setEnabled(allowEditing);
               // The popup is shared with the failure list, which hides these items, so they are
               // made visible again here.
               menuDeleteStep.setVisible(true);
               menuClearSequence.setEnabled(allowEditing);
               menuClearSequence.setVisible(true);
               jStepPopupMenu.show(sequenceList, evt.getX(), evt.getY());
            }
            break;
               
         case MouseEvent.BUTTON2:
         default:
            //nothing to do
            break;
      }//switch
   }//GEN-LAST:event_sequenceListMouseClicked


   private void doOnFailureListMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_doOnFailureListMouseClicked
      if (!allowGUIInteraction) {
         log.trace("GUI interaction is not currently allowed");
         return;
      }

      int index = doOnFailureList.locationToIndex(evt.getPoint());
      if (index >= 0) {
         doOnFailureList.setSelectedIndex(index);
         sequenceList.clearSelection();
      }

      ISequenceStep step = getSelectedDoOnFailureStep();

      switch (evt.getButton()) {
         case MouseEvent.BUTTON1:
            if (allowSingleStepping && step != null && evt.getClickCount() == 2) {
               log.debug("Single step [{}] in do on failure list activated by mouse double-click", step.getStepName());
               singleStep(step);
            }
            break;

         case MouseEvent.BUTTON3:
            // Deleting and clearing only apply to the main sequence, so the popup offers just the
            // skip option here.
            if (step != null && allowUserSkip) {
               log.trace("Showing pop-up for step [{}] in do on failure list", step.getStepName());
               jCheckBoxMenuItemUserSkip.setSelected(step.getUserSkip());
               menuDeleteStep.setVisible(false);
               menuClearSequence.setVisible(false);
               jStepPopupMenu.show(doOnFailureList, evt.getX(), evt.getY());
            }
            break;
               
         case MouseEvent.BUTTON2:
         default:
            //nothing to do
            break;
      }//switch
   }//GEN-LAST:event_doOnFailureListMouseClicked


   private void menuClearSequenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuClearSequenceActionPerformed
      if (!allowEditing || !allowGUIInteraction) {
         log.warn("Clearing sequence is not allowed");
         return;
      }

      clearList();
   }//GEN-LAST:event_menuClearSequenceActionPerformed


   /**
    * Related to this class implementing the {@code StepStatusChangeListener} interface. This
    * is also nested in this class as a private class.
    */
   public void notifyStepStatusChange(final ISequenceStep step, final StepStatus status, final SequenceException exception) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            _updateStep(step, true);
         }
      });
   }//notifyStepStatusChange


   /**
    * Basic model of a step and its status.
    */
   private final class StatusInfo {

      final ISequenceStep step;
      final SequenceException exception;
      final ISequenceStep.StepStatus status;

      StatusInfo(ISequenceStep step, StepStatus status, SequenceException exception) {
         this.step = step;
         this.status = status;
         this.exception = exception;
      }//constructor


      @Override
      public String toString() {
         return "StatusEventInfo [StepStatus = " + status + ((step != null) ? ("; ISequenceStep = " + step.getStepName()) : "") + "]";
      }//toString

   }//StatusInfo
   

   /**
    * Nested listener class for single step events, which forwards them on the GUI thread.
    * Note that this inner class is not static.
    */
   private class SingleStepListener implements StepStatusChangeListener {

      private final List<StepStatusChangeListener> stepListeners = new ArrayList<StepStatusChangeListener>(1);

      private synchronized void addStepStatusChangeListener(StepStatusChangeListener stepStatusChangeListener) {
         if (stepStatusChangeListener == null) {
            log.error("Cannot add null StepStatusChangeListener as SingleStepListener");
         } else {
            stepListeners.add(stepStatusChangeListener);
         }
      }//addStepStatusChangeListener


      /**
       * The arguments are captured in a StatusInfo for the queued task. Listeners are then called
       * on the event thread, in the order they were added.
       */
      public void notifyStepStatusChange(ISequenceStep step, ISequenceStep.StepStatus status, SequenceException exception) {
         final StatusInfo info = new StatusInfo(step, status, exception);
         SwingUtilities.invokeLater(new Runnable() {
            public synchronized void run() {
               for (StepStatusChangeListener listener : stepListeners) {
                  listener.notifyStepStatusChange(info.step, info.status, info.exception);
               }
            }
         });
      }//notifyStepStatusChange
      
   }//SingleStepListener


   /**
    * Default listener for handling list selection events.
    */
   private class StepListSelectionListener implements ListSelectionListener {

      /**
       * clearSelection on the other list fires another event, but its selected index is then -1,
       * so the index >= 0 checks stop the two lists from clearing each other in a loop.
       */
      public void valueChanged(ListSelectionEvent e) {
         if (e.getValueIsAdjusting()) {
            return;
         }
         
         if (e.getSource().equals(sequenceList)) {
            if (sequenceList.getSelectedIndex() >= 0) {
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     ISequenceStep step = StepsListPanel.this.getSelectedStep();
                     if (step != null) {
                        log.trace("Step [{}] selected", step.getStepName());
                        sendStepEditorEvent(StepEditorEvent.StepSelected, step);
                        doOnFailureList.clearSelection();
                     }
                  }
               });
            }
         } else if (e.getSource().equals(doOnFailureList)) {
            if (doOnFailureList.getSelectedIndex() >= 0) {
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     ISequenceStep step = StepsListPanel.this.getSelectedDoOnFailureStep();
                     if (step != null) {
                        log.trace("Do On Failure Step [{}] selected", step.getStepName());
                        sendStepEditorEvent(StepEditorEvent.StepSelected, step);
                        sequenceList.clearSelection();
                     }
                  }
               });
            }
         }
      }//valueChanged
      
   }//StepListSelectionListener
   

   /**
    * A list cell renderer to handle custom StepPanel list elements.
    */
   private class SequencePanelCellRenderer implements ListCellRenderer {

      public SequencePanelCellRenderer() {
         setOpaque(true);
      }//SequencePanelCellRenderer


      /**
       * The StepPanel stored in the model is itself the rendered component; only its selected look
       * is updated. Any other value is drawn as a placeholder panel named "<NULL>".
       */
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         Component comp;
         if (value != null && value instanceof StepPanel) {
            StepPanel panel = (StepPanel) value;

            panel.setSelected(isSelected);
            comp = panel;
         } else {
            comp = new StepPanel("<NULL>", "<NULL>");
         }
         return comp;
      }//getListCellRendererComponent

   }//SequencePanelCellRenderer
   

   /**
    * A model for this list content. Recall that the steps map is used
    * to keep track of the sequence step that backs each GUI panel, for example.
    */
   private class SequenceStepPanelModel extends DefaultListModel {
      
      private JList myList;
      private HashMap<ISequenceStep, StepPanel> stepsMap = new HashMap<ISequenceStep, StepPanel>();
      private HashMap<StepPanel, ISequenceStep> panelsMap = new HashMap<StepPanel, ISequenceStep>();

      private final ReadLock stepListReadLock;
      private final WriteLock stepListWriteLock;


      public SequenceStepPanelModel() {
         ReentrantReadWriteLock stepListRwLock = new ReentrantReadWriteLock();
         stepListReadLock = stepListRwLock.readLock();
         stepListWriteLock = stepListRwLock.writeLock();
      }//SequenceStepPanelModel


      private void setMyList(JList myList) {
         stepListWriteLock.lock();
         try {
            this.myList = myList;
         } finally {
            stepListWriteLock.unlock();
         }
      }//setMyList


      private StepPanel getPanel(ISequenceStep step) {
         stepListReadLock.lock();
         try {
            return stepsMap.get(step);
         } finally {
            stepListReadLock.unlock();
         }
      }//getPanel


      private ISequenceStep getStep(StepPanel panel) {
         stepListReadLock.lock();
         try {
            return panelsMap.get(panel);
         } finally {
            stepListReadLock.unlock();
         }
      }//getStep


      /**
       * Builds a new list in display order. Changing it does not change the panel.
       */
      private List<ISequenceStep> getListOfSteps() {
         List<ISequenceStep> steps = new ArrayList<ISequenceStep>(this.getSize());
         for (Object pnl : this.toArray()) {
            if (pnl != null && !(pnl instanceof StepPanel)) {
               log.error("Found element in list which is null or a non-StepPanel");
            } else {
               steps.add(getStep((StepPanel) pnl));
            }
         }

         return steps;
      }//getListOfSteps


      @Override
      public Object getElementAt(int index) {
         stepListReadLock.lock();
         try {
            //bounded by the map size, so a pending scheduled clear is accounted for
            if (index < 0 || index >= stepsMap.size()) {
               return null;
            } else {
               return super.getElementAt(index);
            }
         } finally {
            stepListReadLock.unlock();
         }
      }//getElementAt


      /**
       * The clear and all the adds run in one queued task, so the list never shows a mix of old
       * and new steps. Returns true once the task is queued. Only a null list gives false.
       */
      private boolean setSequence(List<ISequenceStep> steps) {
         if (steps == null) {
            log.error("Cannot set a null sequence");
         } else {
            final List<ISequenceStep> mySteps = steps;
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  SequenceStepPanelModel.this.clear();
                  for (ISequenceStep sequenceStep : mySteps) {
                     _addStep(sequenceStep);
                  }
               }
            });
            return true;
         }
         return false;
      }//setSequence


      /**
       * Each step gets exactly one StepPanel, and both maps are written under the write lock with
       * the list element. This keeps the step-to-panel and panel-to-step lookups consistent with
       * the list contents.
       */
      private void _addStep(ISequenceStep step) {
         StepPanel panel = new StepPanel(step.getStepName(), step.getStepDescription());
         stepListWriteLock.lock();
         try {
            addElement(panel);
            stepsMap.put(step, panel);
            panelsMap.put(panel, step);
         } finally {
            stepListWriteLock.unlock();
         }
         log.debug("Added sequence step panel [{}]", step.getStepName());
      }//_addStep


      /**
       * With clearFirst the list is emptied before the step is added, so it ends up holding only
       * this step and the duplicate check is skipped. Without it, a step that already has a panel
       * is refused. Returns true when the add is queued, not when it is done.
       */
      private boolean addSequenceStep(ISequenceStep step, boolean clearFirst) {
         if (step == null) {
            log.error("Cannot create a panel for a null step");
         } else if (!clearFirst && getPanel(step) != null) {
            log.warn("Panel already exists for step [{}]. Cannot create new", step.getStepName());
         } else {

            final boolean myClearFirst = clearFirst;
            final ISequenceStep myStep = step;
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  if (myClearFirst) {
                     // Clearing and adding happen in the same task, so no other queued change can
                     // run between them.
                     clear();
                  }
                  _addStep(myStep);

                  stepListWriteLock.lock();
                  try {
                     // The new row is left unselected after every add.
                     myList.clearSelection();
                  } finally {
                     stepListWriteLock.unlock();
                  }
               }
            });
            return true;
         }
         return false;
      }//addSequenceStep


      /**
       * The StepPanel is changed in place, so fireContentsChanged must be called for the JList to
       * repaint that row. The panel is looked up again inside the task because a queued delete or
       * clear may have run since the check above.
       */
      private boolean updateSequenceStep(final ISequenceStep step, final boolean setAsSelected) {
         if (step == null) {
            log.error("Cannot update a panel for a null step");
         } else if (getPanel(step) != null) {
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  StepPanel panel = getPanel(step);
                  if (panel != null) {
                     panel.setNameAndDescription(step.getStepName(), step.getStepDescription());
                     panel.updateGUI(step.getStepStatus());
                     int panelIndex = indexOf(panel);
                     fireContentsChanged(this, panelIndex, panelIndex);
                     stepListWriteLock.lock();
                     try {
                        if (setAsSelected) {
                           myList.setSelectedValue(panel, true);
                        } else {
                           myList.clearSelection();
                        }
                     } finally {
                        stepListWriteLock.unlock();
                     }
                     log.trace("Updated sequence step panel [{}]", step.getStepName());
                  } else {
                     log.debug("No panel to update for step [{}]", step.getStepName());
                  }
               }
            });
            return true;
         } else {
            log.warn("Could not find a panel for step [{}]", step.getStepName());
         }

         return false;
      }//updateSequenceStep


      private boolean deleteSequenceStep(ISequenceStep step) {
         if (step == null) {
            log.error("Cannot remove a panel for a null step");
         } else {
            final ISequenceStep myStep = step;
            if (getPanel(step) != null) {
               // The panel is looked up again inside the task, because a queued clear may have
               // emptied the maps by the time it runs.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     StepPanel panel = getPanel(myStep);
                     stepListWriteLock.lock();
                     try {
                        removeElement(panel);
                        stepsMap.remove(myStep);
                        panelsMap.remove(panel);
                     } finally {
                        stepListWriteLock.unlock();
                     }
                     log.debug("Removing sequence step panel [{}]", myStep.getStepName());
                  }
               });
               return true;
            } else {
               log.warn("Could not find a panel for step [{}]", step.getStepName());
            }
         }
         return false;
      }//deleteSequenceStep


      /**
       * The maps are cleared with the list contents under one write lock, so getElementAt's size
       * bound and the lookups agree. This runs on the calling thread; scheduleClear is the
       * deferred form.
       */
      @Override
      public void clear() {
         stepListWriteLock.lock();
         try {
            super.clear();
            stepsMap.clear();
            panelsMap.clear();
         } finally {
            stepListWriteLock.unlock();
         }
         log.debug("Steps list cleared");
      }//clear


      /**
       * Deferred with invokeLater, so it runs after any add, update or delete already queued and
       * not before them.
       */
      private void scheduleClear() {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               clear();
            }
         });
      }//scheduleClear
      
   }//SequenceStepPanelModel

}//StepsListPanel
