package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.logging.IExecutionLogger;
import com.belrarix.amm.client.scripting.ExtendedSequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceLogger;
import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.ISequenceStepUserInterface;
import com.belrarix.amm.client.scripting.IStepsEditor;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceLogSettings;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.SimpleSequenceEventHandler;
import com.belrarix.amm.client.scripting.StepProcessor;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import java.util.List;

import javax.swing.JOptionPane;

/**
 * The SequenceHandler panel contains a SequenceRunner and a GUI for adding,
 * modifying and running steps of a sequence.<br>
 * <br>
 * The class creates its own internal StepProcessor. It is configured to use
 * the PopUpStepUserInterface by default.
 */
public final class SequenceHandler extends javax.swing.JPanel
        implements ISequenceRunner, ISequenceLogger, IStepsEditor, ISequenceRunner.SequenceRunEventListener {

    private static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(
            com.belrarix.amm.client.scripting.gui.SequenceHandler.class);
    /**
     * Counts every handler constructed and is never decremented, so each StepProcessor gets a new
     * number for the life of the class.
     */
    private static int sequenceHandlerNo = 0;

    private ExtendedSequenceRunner sequenceRunner;
    private SimpleSequenceEventHandler simpleEventHandler;
    private ISequenceStepUserInterface uiHandler;
    private boolean allowPausing;

    /**
     * Create a handler with the pop-up step user interface
     */
    public SequenceHandler() {
        this(false);
    }

    /**
     * Create a handler that is either silent (using the SilentStepUserInterface) or
     * using the PopUpStepUserInterface.
     * @param silent set to true to use the silent user interface
     */
    public SequenceHandler(boolean silent) {
        this.sequenceRunner = new ExtendedSequenceRunner();
        this.simpleEventHandler = null;
        this.allowPausing = true;
        // All GUI fields (stepsListPanel, chkLoop, chkEditMode and so on) are null until this
        // runs. Every line below that touches them must stay after it.
        initComponents();
        // The counter is incremented before the processor is named, so the first handler's
        // processor is named "SequenceHandler StepProcessor 1".
        ++sequenceHandlerNo;
        if (silent) {
            this.uiHandler = new SilentStepUserInterface();
        } else {
            PopUpStepUserInterface popUpUI = new PopUpStepUserInterface();
            popUpUI.setParent(this);
            this.uiHandler = popUpUI;
        }
        // The same user interface instance is shared by the list panel and the runner, and later
        // by the simple event handler.
        this.stepsListPanel.setStepUserInterface(uiHandler);
        this.sequenceRunner.setStepUserInterface(uiHandler);
        // The handler listens to its own runner, and notifySequenceRunEvent keeps the buttons and
        // list panel in step with the runner state.
        addSequenceRunEventListener(this);
        this.sequenceRunner.addStepStatusChangeListener(this.stepsListPanel);
        // The runner's loop flag starts out matching the checkbox's initial state.
        this.sequenceRunner.setDoLoop(this.chkLoop.isSelected());

        // Create and bind the step processor to the runner and the list panel
        StepProcessor stepProcessor = new StepProcessor("SequenceHandler StepProcessor " + sequenceHandlerNo);
        // The runner and the list panel use one shared StepProcessor.
        this.sequenceRunner.setStepProcessor(stepProcessor);
        this.stepsListPanel.setStepProcessor(stepProcessor);

        // Set default interaction modes
        setAllowEditMode(false);

        // Update all interactive buttons according to default settings
        updateRunAbortButton();
        // Attaches the progress bar to the runner and registers it for step status changes.
        setShowProgressBar(true);
    }

    /**
     * Set the telegram repository
     * @param telegramRepos to set
     */
    public final void setTelegramRepos(ITelegramRepository telegramRepos) {
        this.sequenceRunner.setTelegramRepos(telegramRepos);
        this.stepsListPanel.setTelegramRepos(telegramRepos);
    }

    /**
     * Set the protocol part transmitter
     * @param transmitter to set
     */
    public final void setTransmitter(IProtocolPartTransmitter transmitter) {
        this.sequenceRunner.setTransmitter(transmitter);
        this.stepsListPanel.setTransmitter(transmitter);
    }

    /**
     * Set the sequence of steps. This method will not work if the runner rejects
     * the sequence or if edit mode is enabled.
     * @param sequenceOfSteps to set
     * @return true if it was successfully set. Otherwise return false
     */
    public final boolean setSequence(SequenceOfSteps sequenceOfSteps) {
        // In edit mode the list panel holds the steps being edited, and the runner only receives
        // them when edit mode is left in updateEditMode(). A sequence set now would be overwritten
        // at that point, so it is refused.
        if (!isEditModeEnabled()) {
            // SequenceOfSteps setting only when not in edit mode
            if (this.sequenceRunner.setSequence(sequenceOfSteps)) {
                setSimpleEventHandlerTitle(sequenceOfSteps);
                return true;
            }
        } else {
            log.debug("SequenceOfSteps cannot be set when in edit mode");
        }
        return false;
    }

    /**
     * Get the current sequence of steps.
     * @return the sequence. When in edit mode return null instead.
     */
    public SequenceOfSteps getSequence() {
        // Callers get null both in edit mode and when the runner has no sequence, so null alone
        // does not tell which case applies.
        if (!isEditModeEnabled()) {
            // SequenceOfSteps getting only allowed when not in edit mode
            return this.sequenceRunner.getSequence();
        } else {
            log.debug("SequenceOfSteps cannot be retrieved when in edit mode");
            return null;
        }
    }

    /**
     * Allow/disallow the single stepping mode.
     * @param allowSingleStepping is the mode to be enabled or disabled
     */
    public final void setAllowSingleStepping(boolean allowSingleStepping) {
        this.stepsListPanel.setAllowSingleStepping(allowSingleStepping);
    }

    /**
     * Allow/disallow users to skip the current step when in run mode.
     * @param allowUserSkip is the mode to be enabled or disabled
     */
    public final void setAllowUserSkip(boolean allowUserSkip) {
        this.stepsListPanel.setAllowUserSkip(allowUserSkip);
    }

    /**
     * Allow/disallow the pause/resume button
     * @param allowPausing is the mode to be enabled or disabled
     */
    public final void setAllowPausing(boolean allowPausing) {
        this.allowPausing = allowPausing;
        // The toggle is reset to unselected with the text "Pause", whatever the runner's current
        // paused state is.
        updatePauseResumeButton(false);
    }

    /**
     * Allow/disallow the looping check box.
     * @param allowLooping is the mode to be enabled or disabled. Whenever enabling or
     * disabling the mode the loop check box is unchecked.
     * Use setDoLoop to change this after enabling this mode.
     */
    public final void setAllowLooping(boolean allowLooping) {
        this.chkLoop.setSelected(false);
        this.chkLoop.setVisible(allowLooping);
    }

    /**
     * Set the looping on or off.
     * @param doLoop set to true to enable looping, otherwise false.
     * @return true if the operation was successful, otherwise false.
     */
    public final boolean setDoLoop(boolean doLoop) {
        // Works only when looping is allowed
        if (!this.chkLoop.isVisible()) {
            log.warn("Looping not allowed");
            return false;
        }
        this.chkLoop.setSelected(doLoop);
        // The value is read back from the box so that the runner and the box always agree.
        this.sequenceRunner.setDoLoop(this.chkLoop.isSelected());
        log.debug("Loop {} by interface", this.chkLoop.isSelected() ? "enabled" : "disabled");
        return true;
    }

    /**
     * Show/hide the progress bar
     * @param showProgressBar set to true to show, false to hide
     */
    public final void setShowProgressBar(boolean showProgressBar) {
        this.sequenceProgressBar.setEnabled(showProgressBar);
        this.sequenceProgressBar.setVisible(showProgressBar);
        // When the bar is hidden it is detached from the runner by passing null.
        this.sequenceProgressBar.setSequenceRunner(showProgressBar ? this.sequenceRunner : null);
        this.sequenceRunner.addStepStatusChangeListener(this.sequenceProgressBar);
        log.debug("Sequence progress bar {}", showProgressBar ? "enabled" : "disabled");
    }

    /**
     * Allow/disallow the editing of logging settings
     * @param allowEditingLogSettings is the mode to be enabled or disabled.
     */
    public final void setAllowEditingLogSettings(boolean allowEditingLogSettings) {
        this.btnEditLogSettings.setVisible(allowEditingLogSettings);
        // The button is enabled only if it is allowed and no sequence is running.
        this.btnEditLogSettings.setEnabled(!isRunning() && allowEditingLogSettings);
    }

    /**
     * Allow/disallow the edit mode button
     * @param allowEditMode is the mode to be enabled or disabled
     */
    public final void setAllowEditMode(boolean allowEditMode) {
        // Because the box is unchecked just above, isEditModeEnabled() is always false here, so
        // this call always turns list editing off. Edit mode can then only be entered by the user
        // ticking the box afterwards.
        this.chkEditMode.setSelected(false);
        this.chkEditMode.setVisible(allowEditMode);
        this.chkEditMode.setEnabled(!isRunning() && allowEditMode);
        this.stepsListPanel.setAllowEditing(isEditModeEnabled());
    }

    /**
     * Add a single step status change listener
     * @param stepStatusChangeListener to add
     */
    public final void addSingleStepStatusChangeListener(ISequenceStep.StepStatusChangeListener stepStatusChangeListener) {
        this.stepsListPanel.addSingleStepStatusChangeListener(stepStatusChangeListener);
    }

    /**
     * Set and add a runEventHandler to handle run events in a simple and modal way
     */
    public final void useSimpleSequenceEventHandler() {
        // The handler is created and registered only once. Later calls do nothing, so its
        // listeners are never added twice.
        if (this.simpleEventHandler == null) {
            this.simpleEventHandler = new SimpleSequenceEventHandler(uiHandler);
            // getSequence() returns null in edit mode. In that case no title is set until a later
            // setSequence call succeeds.
            setSimpleEventHandlerTitle(getSequence());
            addSingleStepStatusChangeListener(this.simpleEventHandler);
            addSequenceRunEventListener(this.simpleEventHandler);
            addSequenceLoggerEventListener(this.simpleEventHandler);
        }
    }

    /**
     * Set the title of simple event handler according to the provided sequence
     */
    private void setSimpleEventHandlerTitle(SequenceOfSteps steps) {
        // The title changes only for a non-null sequence with a non-empty name. Otherwise the
        // handler keeps its previous title.
        if (this.simpleEventHandler != null
            && steps != null
            && (steps.getName() != null)
            && !steps.getName().isEmpty()) {
            this.simpleEventHandler.setTitle(steps.getName());
        }
    }

    /**
     * Edit mode needs the box both ticked and visible, so hiding the box through
     * setAllowEditMode(false) ends edit mode even if it was ticked. Every step-editing and
     * run-control method checks this before acting.
     */
    public boolean isEditModeEnabled() {
        return this.chkEditMode.isSelected() && this.chkEditMode.isVisible();
    }

    /**
     * Updates internal GUI and runner after a change in edit mode enabled.
     * Will not work if running.
     */
    private void updateEditMode() {
        // Edit mode cannot change while a sequence runs. The box is unticked and the runner is
        // left untouched.
        if (isRunning()) {
            // Edit is not allowed when the sequence is running.
            this.chkEditMode.setSelected(false);
            log.warn("Cannot update the edit mode when sequence is running");
            return;
        }
        // A locked running state is set also when edit is enabled.
        // The sequence can then only be changed in edit mode.
        if (!this.sequenceRunner.setAllowRunning(!isEditModeEnabled())) {
            log.error("Failed to set allow running to [{}]", (!isEditModeEnabled()));
            return;
        }
        if (!isEditModeEnabled()) {
            // Exiting edit mode
            log.debug("Exiting edit mode. Sequence in GUI is moved to SequenceRunner");
            // The runner's existing sequence object is reused, so only its step list and
            // do-on-failure step are replaced from the GUI. Its other properties stay as they
            // were.
            SequenceOfSteps steps = this.sequenceRunner.getSequence();
            if (steps == null) {
                // The runner is empty. Creating new steps <- GUI
                steps = new SequenceOfSteps();
            }
            // Update the sequence with lists from the GUI
            steps.setListOfSteps(stepsListPanel.getListOfSteps());
            steps.setDoOnFailureStep(stepsListPanel.getDoOnFailureStep());
            this.sequenceRunner.setSequence(steps);
        } else {
            // Entering edit mode
            log.debug("Entering edit mode. SequenceRunner is locked and edit enabled");
            this.sequenceRunner.reset();
        }
        // Allow looping only when not in edit mode
        this.chkLoop.setEnabled(!isEditModeEnabled());
        // Update button visibility and enable/disable
        updateRunAbortButton();
        updatePauseResumeButton(false);
        // Allow editing of the steps list panel only when in edit mode
        this.stepsListPanel.setAllowEditing(isEditModeEnabled());
    }

    /**
     * GUI interaction can occur when not running and enabled for the sequence list panel.
     */
    private void setGUIInteraction() {
        // Step-list interaction, the edit box and the log settings button are available only while
        // no sequence runs.
        this.stepsListPanel.setGUIInteraction(!isRunning());
        this.chkEditMode.setEnabled(!isRunning());
        this.btnEditLogSettings.setEnabled(!isRunning());
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenuLogSettings = new javax.swing.JPopupMenu();
        menuClearTelegramsOnStartup = new javax.swing.JCheckBoxMenuItem();
        jMenuSaveTelegramLog = new javax.swing.JMenu();
        menuSaveTelegramLogNever = new javax.swing.JRadioButtonMenuItem();
        menuSaveTelegramLogCompleted = new javax.swing.JRadioButtonMenuItem();
        menuSaveTelegramLogFailed = new javax.swing.JRadioButtonMenuItem();
        menuSetTelegramLogFile = new javax.swing.JMenuItem();
        jMenuSaveExecutionLog = new javax.swing.JMenu();
        menuSaveExecutionLogNever = new javax.swing.JRadioButtonMenuItem();
        menuSaveExecutionLogCompleted = new javax.swing.JRadioButtonMenuItem();
        menuSaveExecutionLogFailed = new javax.swing.JRadioButtonMenuItem();
        menuSetExecutionLogFile = new javax.swing.JMenuItem();
        // The two button groups make the Never, Completed and Failed items mutually exclusive
        // within each submenu.
        buttonGroupSaveTelegramLog = new javax.swing.ButtonGroup();
        buttonGroupSaveExecutionLog = new javax.swing.ButtonGroup();
        pnlControl = new javax.swing.JPanel();
        chkLoop = new javax.swing.JCheckBox();
        jToggleButtonRunAbort = new javax.swing.JToggleButton();
        jToggleButtonPauseResume = new javax.swing.JToggleButton();
        chkEditMode = new javax.swing.JCheckBox();
        btnEditLogSettings = new javax.swing.JButton();
        stepsListPanel = new com.belrarix.amm.client.scripting.gui.StepsListPanel();
        sequenceProgressBar = new com.belrarix.amm.client.scripting.gui.SequenceProgressBar();

        jPopupMenuLogSettings.setName("jPopupMenuLogSettings"); // NOI18N

        menuClearTelegramsOnStartup.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        menuClearTelegramsOnStartup.setText("Clear Telegrams on Startup");
        menuClearTelegramsOnStartup.setName("menuClearTelegramsOnStartup"); // NOI18N
        menuClearTelegramsOnStartup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateEditedLogSettings(evt);
            }
        });
        jPopupMenuLogSettings.add(menuClearTelegramsOnStartup);

        jMenuSaveTelegramLog.setText("Save Telegram Log");
        jMenuSaveTelegramLog.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jMenuSaveTelegramLog.setName("jMenuSaveTelegramLog"); // NOI18N

        buttonGroupSaveTelegramLog.add(menuSaveTelegramLogNever);
        menuSaveTelegramLogNever.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        menuSaveTelegramLogNever.setText("Never");
        menuSaveTelegramLogNever.setName("menuSaveTelegramLogNever"); // NOI18N
        menuSaveTelegramLogNever.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateEditedLogSettings(evt);
            }
        });
        jMenuSaveTelegramLog.add(menuSaveTelegramLogNever);

        buttonGroupSaveTelegramLog.add(menuSaveTelegramLogCompleted);
        menuSaveTelegramLogCompleted.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        menuSaveTelegramLogCompleted.setText("When Seq. Completed");
        menuSaveTelegramLogCompleted.setName("menuSaveTelegramLogCompleted"); // NOI18N
        menuSaveTelegramLogCompleted.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateEditedLogSettings(evt);
            }
        });
        jMenuSaveTelegramLog.add(menuSaveTelegramLogCompleted);

        buttonGroupSaveTelegramLog.add(menuSaveTelegramLogFailed);
        menuSaveTelegramLogFailed.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        menuSaveTelegramLogFailed.setText("When Seq. Failed");
        menuSaveTelegramLogFailed.setName("menuSaveTelegramLogFailed"); // NOI18N
        menuSaveTelegramLogFailed.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateEditedLogSettings(evt);
            }
        });
        jMenuSaveTelegramLog.add(menuSaveTelegramLogFailed);

        jPopupMenuLogSettings.add(jMenuSaveTelegramLog);

        // Derives a bold font one point larger than the item's default. For example, a 12-point
        // default becomes 13-point bold.
        menuSetTelegramLogFile.setFont(menuSetTelegramLogFile.getFont().deriveFont(menuSetTelegramLogFile.getFont().getStyle() | java.awt.Font.BOLD, menuSetTelegramLogFile.getFont().getSize()+1));
        menuSetTelegramLogFile.setText("Set Telegram Log File Path");
        menuSetTelegramLogFile.setName("menuSetTelegramLogFile"); // NOI18N
        menuSetTelegramLogFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuSetLogFileActionPerformed(evt);
            }
        });
        jPopupMenuLogSettings.add(menuSetTelegramLogFile);

        jMenuSaveExecutionLog.setText("Save Execution Log");
        jMenuSaveExecutionLog.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        jMenuSaveExecutionLog.setName("jMenuSaveExecutionLog"); // NOI18N

        buttonGroupSaveExecutionLog.add(menuSaveExecutionLogNever);
        menuSaveExecutionLogNever.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        menuSaveExecutionLogNever.setText("Never");
        menuSaveExecutionLogNever.setName("menuSaveExecutionLogNever"); // NOI18N
        menuSaveExecutionLogNever.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateEditedLogSettings(evt);
            }
        });
        jMenuSaveExecutionLog.add(menuSaveExecutionLogNever);

        buttonGroupSaveExecutionLog.add(menuSaveExecutionLogCompleted);
        menuSaveExecutionLogCompleted.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        menuSaveExecutionLogCompleted.setText("When Seq. Completed");
        menuSaveExecutionLogCompleted.setName("menuSaveExecutionLogCompleted"); // NOI18N
        menuSaveExecutionLogCompleted.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateEditedLogSettings(evt);
            }
        });
        jMenuSaveExecutionLog.add(menuSaveExecutionLogCompleted);

        buttonGroupSaveExecutionLog.add(menuSaveExecutionLogFailed);
        menuSaveExecutionLogFailed.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        // The default selection here only matters until the menu first opens, because
        // btnEditLogSettingsMouseClicked overwrites every radio item from the runner's settings.
        menuSaveExecutionLogFailed.setSelected(true);
        menuSaveExecutionLogFailed.setText("When Seq. Failed");
        menuSaveExecutionLogFailed.setName("menuSaveExecutionLogFailed"); // NOI18N
        menuSaveExecutionLogFailed.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateEditedLogSettings(evt);
            }
        });
        jMenuSaveExecutionLog.add(menuSaveExecutionLogFailed);

        jPopupMenuLogSettings.add(jMenuSaveExecutionLog);

        menuSetExecutionLogFile.setFont(menuSetExecutionLogFile.getFont().deriveFont(menuSetExecutionLogFile.getFont().getStyle() | java.awt.Font.BOLD, menuSetExecutionLogFile.getFont().getSize()+1));
        menuSetExecutionLogFile.setText("Set Execution Log File Path");
        menuSetExecutionLogFile.setName("menuSetExecutionLogFile"); // NOI18N
        menuSetExecutionLogFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuSetLogFileActionPerformed(evt);
            }
        });
        jPopupMenuLogSettings.add(menuSetExecutionLogFile);

        // A 5-pixel vertical gap separates the control panel (top), step list (centre) and
        // progress bar (bottom).
        setLayout(new java.awt.BorderLayout(0, 5));

        pnlControl.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Sequence Control", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 12)));
        pnlControl.setFocusable(false);
        pnlControl.setName("pnlControl"); // NOI18N

        chkLoop.setFont(new java.awt.Font("Tahoma", 1, 13)); // NOI18N
        chkLoop.setText("Loop");
        chkLoop.setName("chkLoop"); // NOI18N
        chkLoop.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkLoopActionPerformed(evt);
            }
        });

        jToggleButtonRunAbort.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jToggleButtonRunAbort.setText("Run");
        jToggleButtonRunAbort.setName("jToggleButtonRunAbort"); // NOI18N
        jToggleButtonRunAbort.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonRunAbortActionPerformed(evt);
            }
        });

        jToggleButtonPauseResume.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jToggleButtonPauseResume.setText("Pause");
        // Pause stays disabled until the Running event enables it.
        jToggleButtonPauseResume.setEnabled(false);
        jToggleButtonPauseResume.setName("jToggleButtonPauseResume"); // NOI18N
        jToggleButtonPauseResume.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonPauseResumeActionPerformed(evt);
            }
        });

        chkEditMode.setFont(new java.awt.Font("Tahoma", 1, 13)); // NOI18N
        chkEditMode.setText("Edit Mode");
        chkEditMode.setName("chkEditMode"); // NOI18N
        chkEditMode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkEditModeActionPerformed(evt);
            }
        });

        btnEditLogSettings.setFont(new java.awt.Font("Tahoma", 1, 13)); // NOI18N
        btnEditLogSettings.setText("Edit Log Settings");
        btnEditLogSettings.setName("btnEditLogSettings"); // NOI18N
        btnEditLogSettings.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                btnEditLogSettingsMouseClicked(evt);
            }
        });

        javax.swing.GroupLayout pnlControlLayout = new javax.swing.GroupLayout(pnlControl);
        pnlControl.setLayout(pnlControlLayout);
        // Run and Pause are fixed at 110 pixels wide and the log button at 167. The gap before the
        // log button starts at 171 pixels and stretches to fill the width.
        pnlControlLayout.setHorizontalGroup(
            pnlControlLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlControlLayout.createSequentialGroup()
                .addComponent(jToggleButtonRunAbort, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jToggleButtonPauseResume, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(chkLoop)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 171, Short.MAX_VALUE)
                .addComponent(btnEditLogSettings, javax.swing.GroupLayout.PREFERRED_SIZE, 167, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(chkEditMode)
                .addContainerGap())
        );
        pnlControlLayout.setVerticalGroup(
            pnlControlLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlControlLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(jToggleButtonRunAbort, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(jToggleButtonPauseResume, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(chkEditMode)
                .addComponent(chkLoop)
                .addComponent(btnEditLogSettings, javax.swing.GroupLayout.PREFERRED_SIZE, 27, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        add(pnlControl, java.awt.BorderLayout.PAGE_START);

        stepsListPanel.setName("stepsListPanel"); // NOI18N
        add(stepsListPanel, java.awt.BorderLayout.CENTER);

        sequenceProgressBar.setName("sequenceProgressBar"); // NOI18N
        add(sequenceProgressBar, java.awt.BorderLayout.PAGE_END);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Send the checked option to the runner which will notify its listeners
     * to update their interfaces if necessary.
     * @param evt contains the event source details
     */
    private void chkLoopActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkLoopActionPerformed
        log.debug("User {} loop check box", (this.chkLoop.isSelected() ? "selected" : "deselected"));
        this.sequenceRunner.setDoLoop(this.chkLoop.isSelected());
    }//GEN-LAST:event_chkLoopActionPerformed

    /**
     * Restart the sequence internally or abort it depending on button
     * state. Show a busy text on the button until the event has been processed.
     * It will be updated again in the run event handler.
     * @param evt contains the event source details
     */
    private void jToggleButtonRunAbortActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonRunAbortActionPerformed
        // Show a busy text until processing finished.
        this.jToggleButtonRunAbort.setText("...");
        // Swing has already flipped the toggle when this runs, so selected means the user asked to
        // run and unselected means abort.
        if (this.jToggleButtonRunAbort.isSelected()) {
            // Run
            if (isRunning()) {
                // Interface not correctly updated. User clicked on "Run"-button
                // but the "Abort"-button was expected.
                log.warn("Run button clicked, but sequence is already running. Displaying error message to user. "
                        + "Changing button text to Abort");
                // The button is resynced with the runner before the dialog, so its "..." text is
                // replaced.
                updateRunAbortButton();
                JOptionPane.showMessageDialog(this, "Sequence already running");
            } else {
                // Reset and start sequence
                log.debug("Run button clicked. Resetting and starting sequence");
                // The sequenceRunner sends a run event notification
                // which will result in updating the buttons according to the new state.
                this.sequenceRunner.restartSequence();
            }
        } else {
            // Abort
            if (!isRunning()) {
                // Interface not correctly updated. User clicked on "Abort"-button
                // but the "Run"-button was expected.
                log.warn("Abort button clicked, but sequence was not running. Displaying error message to user. "
                        + "Changing button text to Run");
                updateRunAbortButton();
                JOptionPane.showMessageDialog(this, "Sequence already stopped");
            } else {
                // Abort the running sequence
                log.debug("Abort button clicked. Abort sequence");
                // The sequenceRunner sends a run event notification
                // which will result in updating the button according to the new state.
                if (!abort()) {
                    // Failed aborting
                    log.warn("Failed aborting sequence");
                    JOptionPane.showMessageDialog(this, "Failed aborting sequence");
                }
            }
        }
    }//GEN-LAST:event_jToggleButtonRunAbortActionPerformed

    /**
     * Pause or resume the sequence runner.
     * @param evt contains the event source details
     */
    private void jToggleButtonPauseResumeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonPauseResumeActionPerformed
        // Checked before the text is changed, so a stray click never leaves "..." on a disabled
        // button.
        if (!isRunning()) {
            // Interface not correctly updated. User clicked on "Pause/Resume"-button
            // but the sequence was not running. It should be disabled.
            log.warn("Pause/resume button clicked, but sequence is not running. "
                    + "Displaying error message to user. Disabling button");
            updatePauseResumeButton(false);
            JOptionPane.showMessageDialog(this, "Cannot pause/resume when sequence is not running");
            return;
        }
        // Show a busy text until processing finished.
        this.jToggleButtonPauseResume.setText("...");
        // Selected means the user asked to pause, and unselected means resume.
        if (this.jToggleButtonPauseResume.isSelected()) {
            // Pause the sequence runner
            log.debug("Pause button clicked. Pausing sequence");
            // The sequenceRunner sends a run event notification
            // which will result in updating the buttons according to the new state.
            if (!pause()) {
                // Failed pausing
                log.warn("Failed pausing sequence");
                JOptionPane.showMessageDialog(this, "Cannot pause sequence");
            }
        } else {
            // Resume
            log.debug("Resume button clicked. Resuming sequence");
            // The sequenceRunner sends a run event notification
            // which will result in updating the buttons according to the new state.
            if (!resume()) {
                // Failed resuming
                log.warn("Failed resuming sequence");
                JOptionPane.showMessageDialog(this, "Cannot resume sequence");
            }
        }
    }//GEN-LAST:event_jToggleButtonPauseResumeActionPerformed

    /**
     * Update edit mode and the sequence in the runner and the editor
     * @param evt contains the event source details
     */
    private void chkEditModeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkEditModeActionPerformed
        updateEditMode();
    }//GEN-LAST:event_chkEditModeActionPerformed

    /**
     * Show pop-up menu to let user edit log settings
     * @param evt contains the mouse event details
     */
    private void btnEditLogSettingsMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_btnEditLogSettingsMouseClicked
        // The menu opens only for the primary mouse button. Because this is a mouse listener and
        // not an action listener, keyboard activation of the button does not open it.
        if (evt.getButton() == java.awt.event.MouseEvent.BUTTON1) {
            // Update pop-up menu
            SequenceLogSettings settings = this.sequenceRunner.getLogSettings();
            log.trace("Showing edit log settings pop-up menu: {}", settings);
            // The menu is refreshed from the runner's current settings every time it opens. This
            // overrides the default selection built in initComponents and reflects changes made
            // through setLogSettings.
            menuClearTelegramsOnStartup.setSelected(settings.isClearTelegramsOnStartup());
            menuSaveTelegramLogNever.setSelected(settings.getTelegramLogPolicy() == SequenceLogSettings.LogPolicy.Never);
            menuSaveTelegramLogCompleted.setSelected(settings.getTelegramLogPolicy() == SequenceLogSettings.LogPolicy.SequenceCompleted);
            menuSaveTelegramLogFailed.setSelected(settings.getTelegramLogPolicy() == SequenceLogSettings.LogPolicy.SequenceFailed);
            menuSaveExecutionLogNever.setSelected(settings.getExecutionLogPolicy() == SequenceLogSettings.LogPolicy.Never);
            menuSaveExecutionLogCompleted.setSelected(settings.getExecutionLogPolicy() == SequenceLogSettings.LogPolicy.SequenceCompleted);
            menuSaveExecutionLogFailed.setSelected(settings.getExecutionLogPolicy() == SequenceLogSettings.LogPolicy.SequenceFailed);
            // The execution log entries are hidden while the runner has no execution logger.
            jMenuSaveExecutionLog.setVisible(this.sequenceRunner.getExecutionLogger() != null);
            menuSetExecutionLogFile.setVisible(this.sequenceRunner.getExecutionLogger() != null);

            // Show pop-up menu
            jPopupMenuLogSettings.show(btnEditLogSettings,
                    evt.getX(), evt.getY());
        }
    }//GEN-LAST:event_btnEditLogSettingsMouseClicked

    /**
     * Called by every item in the log settings menu. It rereads all of them and writes the
     * complete settings back, so one handler serves every item.
     */
    private void updateEditedLogSettings(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_updateEditedLogSettings
        // Update log settings that the user may have modified.
        // The pop-up menu should have prevented any other option than existing be selected...
        SequenceLogSettings settings = this.sequenceRunner.getLogSettings();
        settings.setClearTelegramsOnStartup(menuClearTelegramsOnStartup.isSelected());
        // Never is the fallback if no radio item in the group is selected.
        SequenceLogSettings.LogPolicy telegramLogPolicy = SequenceLogSettings.LogPolicy.Never;
        if (menuSaveTelegramLogCompleted.isSelected()) {
            telegramLogPolicy = SequenceLogSettings.LogPolicy.SequenceCompleted;
        } else if (menuSaveTelegramLogFailed.isSelected()) {
            telegramLogPolicy = SequenceLogSettings.LogPolicy.SequenceFailed;
        } else if (!menuSaveTelegramLogNever.isSelected()) {
                log.warn("None of the save telegram log menus are selected. Using the LogPolicy.Never");
        }
        settings.setTelegramLogPolicy(telegramLogPolicy);
        SequenceLogSettings.LogPolicy executionLogPolicy = SequenceLogSettings.LogPolicy.Never;
        if (menuSaveExecutionLogCompleted.isSelected()) {
            executionLogPolicy = SequenceLogSettings.LogPolicy.SequenceCompleted;
        } else if (menuSaveExecutionLogFailed.isSelected()) {
            executionLogPolicy = SequenceLogSettings.LogPolicy.SequenceFailed;
        } else if (!menuSaveExecutionLogNever.isSelected()) {
            log.warn("None of the save telegram log menus are selected. Using the LogPolicy.Never");
        }
        settings.setExecutionLogPolicy(executionLogPolicy);
        // Notify about the edited log settings
        this.sequenceRunner.setLogSettings(settings);
    }//GEN-LAST:event_updateEditedLogSettings

    /**
     * Shared by both "Set ... Log File Path" items, which are told apart by the event source.
     */
    private void menuSetLogFileActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_menuSetLogFileActionPerformed
        log.debug("Editing telegram/execution log file path in pop-up dialog");
        SequenceLogSettings settings = this.sequenceRunner.getLogSettings();
        String newLogFilePath = null;
        if (evt.getSource().equals(menuSetExecutionLogFile)) {
            newLogFilePath = JOptionPane.showInputDialog(this, "Execution Log File Path",
                    settings.getExecutionLogFile());
        } else if (evt.getSource().equals(menuSetTelegramLogFile)) {
            newLogFilePath = JOptionPane.showInputDialog(this, "Telegram Log File Path",
                    settings.getTelegramLogFile());
        }
        // showInputDialog returns null only on cancel. An empty string is accepted and stored as
        // the path.
        if (newLogFilePath == null) {
            // User pressed cancel
            log.debug("User cancelled setting the Telegram/Execution Log File path");
            return;
        }
        if (evt.getSource().equals(menuSetExecutionLogFile)) {
            settings.setExecutionLogFile(newLogFilePath);
        } else if (evt.getSource().equals(menuSetTelegramLogFile)) {
            settings.setTelegramLogFile(newLogFilePath);
        }
        // Notify about the edited log settings
        this.sequenceRunner.setLogSettings(settings);
    }// GEN-LAST:event_menuSetLogFileActionPerformed

    /**
     * Update enable state and text of the run/abort toggle button
     */
    private void updateRunAbortButton() {
        this.jToggleButtonRunAbort.setSelected(isRunning());
        // Run is disabled for an empty runner and while the edit box is ticked. The ticked state
        // is read directly here, not through isEditModeEnabled().
        this.jToggleButtonRunAbort.setEnabled(
                !this.sequenceRunner.isEmpty() && !this.chkEditMode.isSelected());
        this.jToggleButtonRunAbort.setText(isRunning() ? "Abort" : "Run");
    }

    /**
     * Update the pause/resume button enable and visible state according to
     * settings.
     * @param selectedState for the button
     */
    private void updatePauseResumeButton(boolean selectedState) {
        // The button is shown only when pausing is allowed, and it is enabled only while running
        // and not editing.
        this.jToggleButtonPauseResume.setVisible(this.allowPausing);
        this.jToggleButtonPauseResume.setEnabled(isRunning() && !this.chkEditMode.isSelected());
        this.jToggleButtonPauseResume.setSelected(selectedState);
        this.jToggleButtonPauseResume.setText(selectedState ? "Resume" : "Pause");
    }

    @Override
    public void addStepsEditorEventListener(StepsEditorEventListener eventListener) {
        this.stepsListPanel.addStepsEditorEventListener(eventListener);
    }

    @Override
    public List<ISequenceStep> getListOfSteps() {
        // Through IStepsEditor the step list can only be read in edit mode. Outside it this
        // returns null.
        if (isEditModeEnabled()) {
            return this.stepsListPanel.getListOfSteps();
        } else {
            log.debug("The ListOfSteps can only be retrieved when in edit mode");
            return null;
        }
    }

    @Override
    public ISequenceStep getSelectedStep() {
        if (isEditModeEnabled()) {
            return this.stepsListPanel.getSelectedStep();
        } else {
            log.debug("The selected step can only be retrieved when in edit mode");
            return null;
        }
    }

    @Override
    public boolean addStep(ISequenceStep step) {
        // A null step is rejected before the edit-mode check.
        if (step == null) {
            return false;
        }
        if (isEditModeEnabled()) {
            return this.stepsListPanel.addStep(step);
        } else {
            log.debug("A step can only be added when in edit mode");
            return false;
        }
    }

    @Override
    public boolean removeStep(ISequenceStep step) {
        if (isEditModeEnabled()) {
            return this.stepsListPanel.removeStep(step);
        } else {
            log.debug("A step can only be removed when in edit mode");
            return false;
        }
    }

    @Override
    public boolean updateStep(ISequenceStep step) {
        if (isEditModeEnabled()) {
            return this.stepsListPanel.updateStep(step);
        } else {
            log.debug("A step can only be updated when in edit mode");
            return false;
        }
    }

    @Override
    public boolean clearList() {
        if (isEditModeEnabled()) {
            return this.stepsListPanel.clearList();
        } else {
            log.debug("Sequence list can only be cleared when in edit mode");
            return false;
        }
    }

    /**
     * Add a listener for sequence runner events
     * @param eventListener is the listener to add
     */
    @Override
    public void addSequenceRunEventListener(SequenceRunEventListener eventListener) {
        this.sequenceRunner.addSequenceRunEventListener(eventListener);
    }

    /**
     * Remove a sequence runner events listener (if it was previously added)
     * @param eventListener is the listener to be removed
     * @return true if the listener was removed, otherwise false
     */
    @Override
    public boolean removeSequenceRunEventListener(SequenceRunEventListener eventListener) {
        return this.sequenceRunner.removeSequenceRunEventListener(eventListener);
    }

    /**
     * Get the estimated remaining time of the SequenceOfSteps from the runner.
     * @return the estimated time again
     */
    @Override
    public int getEstimatedTimeAgain() {
        return this.sequenceRunner.getEstimatedTimeAgain();
    }

    /**
     * Return true if the sequence is running, otherwise false.
     * @return true if running, otherwise false
     */
    @Override
    public boolean isRunning() {
        return this.sequenceRunner.isRunning();
    }

    /**
     * Return true if the sequence is paused, otherwise false
     * @return true if paused, otherwise false
     */
    @Override
    public boolean isPaused() {
        return this.sequenceRunner.isPaused();
    }

    /**
     * Start running the SequenceOfSteps. Not possible when in edit mode.
     * @return true if the sequence started running, otherwise false.
     */
    @Override
    public boolean run() {
        if (isEditModeEnabled()) {
            log.debug("Cannot run when in edit mode");
            return false;
        }
        return this.sequenceRunner.run();
    }

    /**
     * Abort the running sequence.
     * @return the result of aborting the runner.
     */
    @Override
    public boolean abort() {
        // Unlike run, pause and reset, abort has no edit-mode guard.
        return this.sequenceRunner.abort();
    }

    /**
     * Pause the running sequence.
     * @return false if in edit mode or pausing not allowed,
     * otherwise the result of pausing the runner.
     */
    @Override
    public boolean pause() {
        if (isEditModeEnabled()) {
            log.debug("Cannot pause when in edit mode");
            return false;
        }
        // Both pause and resume are refused when pausing is disallowed, so a paused sequence
        // cannot be resumed through this handler after setAllowPausing(false).
        if (!this.allowPausing) {
            log.debug("Pausing is not allowed");
            return false;
        }
        return this.sequenceRunner.pause();
    }

    /**
     * Resume the paused sequence.
     * @return false if in edit mode or pausing not allowed,
     * otherwise the result of resuming the runner.
     */
    @Override
    public boolean resume() {
        if (isEditModeEnabled()) {
            log.debug("Cannot resume when in edit mode");
            return false;
        }
        if (!this.allowPausing) {
            log.debug("Pausing is not allowed");
            return false;
        }
        return this.sequenceRunner.resume();
    }

    /**
     * Reset the sequence. Not possible when in edit mode.
     * @return false if in edit mode, otherwise the result of resetting the runner.
     */
    @Override
    public boolean reset() {
        if (isEditModeEnabled()) {
            log.debug("Cannot reset when in edit mode");
            return false;
        }
        return this.sequenceRunner.reset();
    }

    /**
     * Append a dynamic step to the sequence. Not possible when in edit mode.
     * @param sequenceStep to add
     * @return true if result is ok. Otherwise false
     */
    @Override
    public boolean appendDynamicStep(ISequenceStep sequenceStep) {
        if (isEditModeEnabled()) {
            log.debug("Cannot add dynamic step when in edit mode");
            return false;
        }
        return this.sequenceRunner.appendDynamicStep(sequenceStep);
    }

    /**
     * Kill the SequenceHandler, the related runner and the steps list panel.
     */
    @Override
    public synchronized void kill() {
        // The progress bar is detached from the runner after the runner and the list panel are
        // killed.
        this.sequenceRunner.kill();
        this.stepsListPanel.kill();
        this.sequenceProgressBar.setSequenceRunner(null);
    }

    /**
     * Same edit-mode guard as run(). The list is reset and started from the first step.
     */
    public boolean restartSequence() {
        if (isEditModeEnabled()) {
            log.debug("Cannot run when in edit mode");
            return false;
        }
        return this.sequenceRunner.restartSequence();
    }

    @Override
    public final boolean addSequenceLoggerEventListener(SequenceLoggerEventListener eventListener) {
        return this.sequenceRunner.addSequenceLoggerEventListener(eventListener);
    }

    @Override
    public final boolean setLogSettings(SequenceLogSettings logSettings) {
        return this.sequenceRunner.setLogSettings(logSettings);
    }

    @Override
    public final SequenceLogSettings getLogSettings() {
        return this.sequenceRunner.getLogSettings();
    }

    @Override
    public boolean setExecutionLogger(IExecutionLogger executionLogger) {
        return this.sequenceRunner.setExecutionLogger(executionLogger);
    }

    @Override
    public IExecutionLogger getExecutionLogger() {
        return this.sequenceRunner.getExecutionLogger();
    }

    /**
     * Receive notifications about events occurred and update GUI buttons
     * accordingly.
     * @param event that has occurred for the sequence runner
     * @param step on which the event occurred (if any)
     * @param ex related exception (if any)
     */
    @Override
    public void notifySequenceRunEvent(SequenceRunEvent event,
            ISequenceStep step, SequenceException ex) {
        switch (event) {
            case Reset:
                log.trace("Sequence has been reset. Update steps in GUI");
                // Update the GUI and enable
                SequenceOfSteps sequenceOfSteps = this.sequenceRunner.getSequence();
                // When there is no sequence, the list panel is cleared instead of left showing old
                // steps.
                if (sequenceOfSteps != null) {
                    this.stepsListPanel.setListOfSteps(
                            sequenceOfSteps.getListOfSteps());
                    this.stepsListPanel.setDoOnFailureStep(
                            sequenceOfSteps.getDoOnFailureStep());
                } else {
                    // No sequence <- clear step list
                    this.stepsListPanel.setListOfSteps(null);
                    this.stepsListPanel.setDoOnFailureStep(null);
                }
                // Make sure the buttons are dimmed correctly
                setGUIInteraction();
                // And also update run/abort and pause/resume
                updateRunAbortButton();
                updatePauseResumeButton(false);
                break;
            case DynamicStepAdded:
                // A dynamic step has been added and is ready for execution -> GUI update
                this.stepsListPanel.addStep(step);
                break;
            case Running:
                // The sequence started running, so disable everything not allowed
                log.trace("Sequence started running - update buttons and disable stepList GUI interaction");
                updateRunAbortButton();
                updatePauseResumeButton(false);
                setGUIInteraction();
                break;
            // Only the pause button changes. The run/abort button and list interaction keep their
            // running state.
            case Paused:
                // Update the pause/resume indication button accordingly
                // Keep other buttons unchanged
                updatePauseResumeButton(true);
                break;
            // Every terminal outcome, including the do-on-failure variants, restores the idle
            // button state and list interaction.
            case TimedOut:
            case Aborted:
            case Failed:
            case Completed:
            case FailedDoOnFailure:
            case CompletedDoOnFailure:
                // The sequence finished running...
                log.trace("Sequence stopped running - update buttons and enable stepList GUI interaction");
                updateRunAbortButton();
                updatePauseResumeButton(false);
                setGUIInteraction();
                break;
            // Other events do not change the GUI.
            default:
                break;
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnEditLogSettings;
    private javax.swing.ButtonGroup buttonGroupSaveExecutionLog;
    private javax.swing.ButtonGroup buttonGroupSaveTelegramLog;
    private javax.swing.JCheckBox chkEditMode;
    private javax.swing.JCheckBox chkLoop;
    private javax.swing.JMenu jMenuSaveExecutionLog;
    private javax.swing.JMenu jMenuSaveTelegramLog;
    private javax.swing.JPopupMenu jPopupMenuLogSettings;
    private javax.swing.JToggleButton jToggleButtonPauseResume;
    private javax.swing.JToggleButton jToggleButtonRunAbort;
    private javax.swing.JCheckBoxMenuItem menuClearTelegramsOnStartup;
    private javax.swing.JRadioButtonMenuItem menuSaveExecutionLogCompleted;
    private javax.swing.JRadioButtonMenuItem menuSaveExecutionLogFailed;
    private javax.swing.JRadioButtonMenuItem menuSaveExecutionLogNever;
    private javax.swing.JRadioButtonMenuItem menuSaveTelegramLogCompleted;
    private javax.swing.JRadioButtonMenuItem menuSaveTelegramLogFailed;
    private javax.swing.JRadioButtonMenuItem menuSaveTelegramLogNever;
    private javax.swing.JMenuItem menuSetExecutionLogFile;
    private javax.swing.JMenuItem menuSetTelegramLogFile;
    private javax.swing.JPanel pnlControl;
    private com.belrarix.amm.client.scripting.gui.SequenceProgressBar sequenceProgressBar;
    private com.belrarix.amm.client.scripting.gui.StepsListPanel stepsListPanel;
    // End of variables declaration//GEN-END:variables
}
