/*
 * Shows a Swing window that builds and runs a one-step sequence to read a device's debug log,
 * optionally writing the output to a file. The check boxes, the device selector and the file path
 * all feed setupSequenceStepHandler, which rebuilds the whole sequence from the current control
 * states each time one of them changes and hands it to the embedded SequenceHandler. The handler
 * reports run progress back through notifySequenceRunEvent, which locks the setup controls while a
 * run is active and unlocks them and closes the file when it ends. The gateway from setGateway is
 * read only when Dev Utils Lite or GW Test App Request is chosen, so it must be set before either
 * of those boxes is ticked.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.IGatewayFrame;
import com.belrarix.amm.client.ISmartAMMTelegramTransmitter;
import com.belrarix.amm.client.gui.tools.EuiSelector;
import com.belrarix.amm.client.logging.FileLogger;
import com.belrarix.amm.client.scripting.ISequenceRunner.SequenceRunEvent;
import com.belrarix.amm.client.scripting.ISequenceRunner.SequenceRunEventListener;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.steps.StepGenericBase.StepTestModeReqType;
import com.belrarix.amm.client.scripting.steps.StepGetDebugLog;
import com.belrarix.amm.client.scripting.steps.StepGetDebugLog.AutoAddReadStep;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.zigbee.EUI64Address;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame that owns both the setup controls and the sequence runner; it also listens to that
 * runner's events, so it changes its own controls in response to runs it started.
 */
public class DebugLogSequence extends JFrame implements SequenceRunEventListener, IGatewayFrame {

    private static Logger log = LoggerFactory.getLogger(DebugLogSequence.class);
    /**
     * Null until setGateway is called; read only to get the transmitter id for the Dev Utils Lite
     * and Gateway App request types.
     */
    private ISmartAMMTelegramTransmitter gw;
    /**
     * Null means no file output; whatever value is current is passed into each newly built debug
     * log step, so the sequence must be rebuilt after this changes.
     */
    private FileLogger myLogger = null;
    private JButton btnSetCSVLogFile;
    private EuiSelector deviceAddress;
    private JCheckBox jCheckBoxDevUtilsLite;
    private JCheckBox jCheckBoxGenericDataOut;
    private JCheckBox jCheckBoxGwTestAppReq;
    private JCheckBox jCheckBoxReadLogFromIndexZero;
    private JCheckBox jCheckBoxUseDirectOut;
    private JPanel jPanelSetup;
    private SequenceHandler sequenceHandler;
    private JTextField txtCSVLogFile;

    /**
     * Creates new form DebugLogSequence
     */
    public DebugLogSequence() {
        // Must run first, because every component field used below is created inside
        // initComponents.
        initComponents();
        deviceAddress.setEUIModeOnly();
        // Choosing a different device rebuilds the sequence so the step targets the newly selected
        // EUI.
        deviceAddress.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                setupSequenceStepHandler();
            }
        });
        deviceAddress.setEditable(false);
        // Registers this frame so Running and the terminal run events reach
        // notifySequenceRunEvent.
        sequenceHandler.addSequenceRunEventListener(this);
        sequenceHandler.useSimpleSequenceEventHandler();
        sequenceHandler.setAllowEditMode(false);
        sequenceHandler.setShowProgressBar(true);
        // Builds the first sequence; because Generic Data Out starts selected, this path reads the
        // EUI from the selector and does not touch gw, which is still unset here.
        setupSequenceStepHandler();
    }

    @Override
    public void setGateway(ISmartAMMTelegramTransmitter gw) {
        this.gw = gw;
        // Passes the gateway to the runner as well, so the frame and the runner send through the
        // same transmitter.
        sequenceHandler.setTransmitter(gw);
    }

    public void setTelegramRepos(ITelegramRepository telegramRepos) {
        sequenceHandler.setTelegramRepos(telegramRepos);
    }
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
        // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanelSetup = new JPanel();
        jCheckBoxDevUtilsLite = new JCheckBox();
        jCheckBoxGwTestAppReq = new JCheckBox();
        jCheckBoxGenericDataOut = new JCheckBox();
        jCheckBoxUseDirectOut = new JCheckBox();
        txtCSVLogFile = new JTextField();
        btnSetCSVLogFile = new JButton();
        jCheckBoxReadLogFromIndexZero = new JCheckBox();
        deviceAddress = new EuiSelector();
        sequenceHandler = new SequenceHandler();

        // Dispose instead of exit closes only this window; the closing listener below also stops
        // any running sequence.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("Retrieve Debug Log Sequence");
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanelSetup.setName("jPanelSetup"); // NOI18N

        jCheckBoxDevUtilsLite.setText("Send as Dev Utils Lite");
        jCheckBoxDevUtilsLite.setToolTipText("Communicating directly with Modem MCU");
        jCheckBoxDevUtilsLite.setName("jCheckBoxDevUtilsLite"); // NOI18N
        jCheckBoxDevUtilsLite.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxDevUtilsLiteActionPerformed(evt);
            }
        });

        jCheckBoxGwTestAppReq.setText("Send as GW Test App Request");
        jCheckBoxGwTestAppReq.setToolTipText("Communicating directly with AUX MCU");
        jCheckBoxGwTestAppReq.setName("jCheckBoxGwTestAppReq"); // NOI18N
        jCheckBoxGwTestAppReq.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxGwTestAppReqActionPerformed(evt);
            }
        });

        // Generic Data Out is the default request type, which is why the device selector starts
        // enabled while the other two modes turn it off.
        jCheckBoxGenericDataOut.setSelected(true);
        jCheckBoxGenericDataOut.setText("Send as Generic Data Out");
        jCheckBoxGenericDataOut.setName("jCheckBoxGenericDataOut"); // NOI18N
        jCheckBoxGenericDataOut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxGenericDataOutActionPerformed(evt);
            }
        });

        jCheckBoxUseDirectOut.setText("Use Generic Data Out Direct");
        jCheckBoxUseDirectOut.setName("jCheckBoxUseDirectOut"); // NOI18N
        jCheckBoxUseDirectOut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxUseDirectOutActionPerformed(evt);
            }
        });

        txtCSVLogFile.setName("txtCSVLogFile"); // NOI18N

        btnSetCSVLogFile.setText("Set Log File");
        btnSetCSVLogFile.setName("btnSetCSVLogFile"); // NOI18N
        btnSetCSVLogFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSetCSVLogFileActionPerformed(evt);
            }
        });

        jCheckBoxReadLogFromIndexZero.setText("Read log from Index 0");
        jCheckBoxReadLogFromIndexZero.setName("jCheckBoxReadLogFromIndexZero"); // NOI18N
        jCheckBoxReadLogFromIndexZero.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxReadLogFromIndexZeroActionPerformed(evt);
            }
        });

        deviceAddress.setName("deviceAddress"); // NOI18N

        // Lays the panel out in three rows: device selector with the index-zero box, then the four
        // request-type boxes, then the file path field with its button.
        GroupLayout jPanelSetupLayout = new GroupLayout(jPanelSetup);
        jPanelSetup.setLayout(jPanelSetupLayout);
        jPanelSetupLayout.setHorizontalGroup(
            jPanelSetupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelSetupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanelSetupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanelSetupLayout.createSequentialGroup()
                            .addComponent(jCheckBoxDevUtilsLite)
                            .addPreferredGap(ComponentPlacement.UNRELATED)
                            .addComponent(jCheckBoxGwTestAppReq)
                            .addPreferredGap(ComponentPlacement.UNRELATED)
                            .addComponent(jCheckBoxGenericDataOut)
                            .addPreferredGap(ComponentPlacement.UNRELATED)
                            .addComponent(jCheckBoxUseDirectOut))
                        .addGroup(jPanelSetupLayout.createSequentialGroup()
                            .addComponent(txtCSVLogFile, GroupLayout.PREFERRED_SIZE, 549, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(btnSetCSVLogFile))
                        .addGroup(jPanelSetupLayout.createSequentialGroup()
                            .addComponent(deviceAddress, GroupLayout.PREFERRED_SIZE, 337, GroupLayout.PREFERRED_SIZE)
                            .addGap(58, 58, 58)
                            .addComponent(jCheckBoxReadLogFromIndexZero)))
                    .addContainerGap(43, Short.MAX_VALUE))
        );
        jPanelSetupLayout.setVerticalGroup(
            jPanelSetupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jPanelSetupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jPanelSetupLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(deviceAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jCheckBoxReadLogFromIndexZero))
                    .addGap(4, 4, 4)
                    .addGroup(jPanelSetupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jCheckBoxDevUtilsLite)
                        .addComponent(jCheckBoxGwTestAppReq)
                        .addComponent(jCheckBoxGenericDataOut)
                        .addComponent(jCheckBoxUseDirectOut))
                    .addGap(4, 4, 4)
                    .addGroup(jPanelSetupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(txtCSVLogFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnSetCSVLogFile))
                    .addContainerGap(30, Short.MAX_VALUE))
        );

        sequenceHandler.setName("sequenceHandler"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(sequenceHandler, GroupLayout.DEFAULT_SIZE, 695, Short.MAX_VALUE)
                .addComponent(jPanelSetup, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(jPanelSetup, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(sequenceHandler, GroupLayout.DEFAULT_SIZE, 464, Short.MAX_VALUE))
        );

        // Sizes the window to the preferred sizes from the layouts above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnSetCSVLogFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSetCSVLogFileActionPerformed
        JFileChooser jfc = new JFileChooser();
        // Opens the chooser on the path already typed in the field.
        jfc.setSelectedFile(new File(txtCSVLogFile.getText()));
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int dRes = jfc.showDialog(jfc, "Select File");
        if (dRes == JFileChooser.APPROVE_OPTION) {
            File f = jfc.getSelectedFile();
            String filename = f.getAbsolutePath();
            txtCSVLogFile.setText(filename);
            // Closes and drops the current logger before updating, so a new FileLogger is created
            // even when the same path is chosen again; otherwise the same-path check in
            // updateCSVLogger would keep the old one.
            closeCSVLogger();
            myLogger = null;
            updateCSVLogger();
        }
    }//GEN-LAST:event_btnSetCSVLogFileActionPerformed

    private void jCheckBoxUseDirectOutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxUseDirectOutActionPerformed
        setupSequenceStepHandler();
    }//GEN-LAST:event_jCheckBoxUseDirectOutActionPerformed

    private void jCheckBoxReadLogFromIndexZeroActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxReadLogFromIndexZeroActionPerformed
        setupSequenceStepHandler();
    }//GEN-LAST:event_jCheckBoxReadLogFromIndexZeroActionPerformed

    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Stops any sequence in progress before the window goes away.
        sequenceHandler.kill();
        dispose();
    }//GEN-LAST:event_formWindowClosing

    private void updateCSVLogger() {
        // An empty path field means file output is off, so the logger reference is cleared and no
        // file is opened.
        if (txtCSVLogFile.getText().isEmpty()) {
            log.trace("No file path set. Don't write to file");
            myLogger = null;
            return;
        }
        // The existing logger is kept when it already points to the path in the field; only a
        // different path closes it and creates a new one.
        if (myLogger != null) {
            if (myLogger.getLogFilePath().equals(txtCSVLogFile.getText())) {
                return;
            }
            closeCSVLogger();
            myLogger = null;
        }
        try {
            myLogger = new FileLogger(txtCSVLogFile.getText());
            // Asks the logger to close the file between writes, using the argument 5 as given.
            myLogger.setDoCloseLogFileBetweenLines(true, 5);
        } catch (IOException ex) {
            myLogger = null;
            log.info("Failed to create CSVLogger: ", ex);
            JOptionPane.showMessageDialog(this, "Invalid file path set", "Debug Log Sequence", JOptionPane.ERROR_MESSAGE);
        }
        // Rebuilds the sequence so the new step holds the logger that is now current.
        setupSequenceStepHandler();

    }

    private void closeCSVLogger() {
        // A close failure is only logged; callers that need the reference gone set myLogger to
        // null themselves.
        try {
            if (myLogger != null) {
                myLogger.closeLogFile();
            }
        } catch (IOException ex) {
            log.warn("Failed closing file", ex);
        }
    }

    private void jCheckBoxDevUtilsLiteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxDevUtilsLiteActionPerformed
        // Dev Utils Lite excludes the other request types, and the target EUI comes from the
        // gateway, so the device selector and the direct-out option are switched off.
        if (jCheckBoxDevUtilsLite.isSelected()) {
            jCheckBoxGwTestAppReq.setSelected(false);
            jCheckBoxGenericDataOut.setSelected(false);
            jCheckBoxUseDirectOut.setSelected(false);
            jCheckBoxUseDirectOut.setEnabled(false);
            deviceAddress.setEnabled(false);
        }

        // Unticking this box without ticking another leaves all three request boxes clear;
        // setupSequenceStepHandler then falls back to Generic Data Out with the EUI from the
        // selector.
        setupSequenceStepHandler();
    }//GEN-LAST:event_jCheckBoxDevUtilsLiteActionPerformed

    private void jCheckBoxGwTestAppReqActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxGwTestAppReqActionPerformed
        // Same exclusive switch as Dev Utils Lite: the EUI is taken from the gateway, so device
        // selection and direct out are disabled.
        if (jCheckBoxGwTestAppReq.isSelected()) {
            jCheckBoxDevUtilsLite.setSelected(false);
            jCheckBoxGenericDataOut.setSelected(false);
            jCheckBoxUseDirectOut.setSelected(false);
            jCheckBoxUseDirectOut.setEnabled(false);
            deviceAddress.setEnabled(false);
        }

        setupSequenceStepHandler();
    }//GEN-LAST:event_jCheckBoxGwTestAppReqActionPerformed

    private void jCheckBoxGenericDataOutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxGenericDataOutActionPerformed
        if (jCheckBoxGenericDataOut.isSelected()) {
            jCheckBoxDevUtilsLite.setSelected(false);
            jCheckBoxGwTestAppReq.setSelected(false);
            // Only briefly disabled; the line after this block sets the enabled state of direct
            // out to match Generic Data Out, so it ends up enabled when that box is ticked and
            // disabled when it is unticked.
            jCheckBoxUseDirectOut.setEnabled(false);
            deviceAddress.setEnabled(true);
        }
        jCheckBoxUseDirectOut.setEnabled(jCheckBoxGenericDataOut.isSelected());
        setupSequenceStepHandler();
    }//GEN-LAST:event_jCheckBoxGenericDataOutActionPerformed

    private void enableSetup(boolean enabled) {
        jPanelSetup.setEnabled(enabled);
        // The device selector and direct out follow Generic Data Out as well as the overall flag,
        // so re-enabling after a run does not turn on controls that the chosen mode keeps off.
        deviceAddress.setEnabled(enabled && jCheckBoxGenericDataOut.isSelected());
        jCheckBoxGenericDataOut.setEnabled(enabled);
        jCheckBoxUseDirectOut.setEnabled(enabled && jCheckBoxGenericDataOut.isSelected());
        jCheckBoxDevUtilsLite.setEnabled(enabled);
        jCheckBoxGwTestAppReq.setEnabled(enabled);
        jCheckBoxReadLogFromIndexZero.setEnabled(enabled);
        btnSetCSVLogFile.setEnabled(enabled);
    }

    /**
     * Rebuilds the sequence from scratch based on the control states; the new sequence replaces
     * any earlier one in the handler, so setting changes never edit a sequence that was already
     * built.
     */
    private void setupSequenceStepHandler() {
        SequenceOfSteps steps = new SequenceOfSteps();
        StepTestModeReqType reqType;
        EUI64Address eui = null;
        if (jCheckBoxDevUtilsLite.isSelected()) {
            reqType = StepTestModeReqType.DevUtilsLite;
            // The gateway's transmitter id becomes the target EUI, so this branch fails if
            // setGateway has not been called yet.
            eui = EUI64Address.unmarshall(gw.getTransmitterId(), true);
        } else if (jCheckBoxGwTestAppReq.isSelected()) {
            reqType = StepTestModeReqType.GatewayApp;
            eui = EUI64Address.unmarshall(gw.getTransmitterId(), true);
        } else {
            // Direct mode needs both boxes ticked; for example, direct out ticked with Generic
            // Data Out unticked still gives plain GenericDataOut.
            if (jCheckBoxGenericDataOut.isSelected() && jCheckBoxUseDirectOut.isSelected()) {
                reqType = StepTestModeReqType.GenericDataOutDirect;
            } else {
                reqType = StepTestModeReqType.GenericDataOut;
            }
        }
        // A gateway-derived EUI is written into the selector so the display matches the target; in
        // the Generic Data Out cases eui is still null here and is read from the selector instead,
        // and the comparison is by reference, not by value.
        if (eui != null && eui != deviceAddress.getEui()) {
            deviceAddress.setEui(eui);
        } else {
            eui = deviceAddress.getEui();
        }
        // With no EUI there is nothing to address, so the handler gets a null sequence instead of
        // a step.
        if (eui == null) {
            steps = null;

        } else {
            StepGetDebugLog debugLogStep;
            // Reading from index 0 starts at the beginning and moves forward through NextIndex;
            // the index-less constructor is paired with PreviousIndex, so reading moves backward
            // from where the device starts.
            if (jCheckBoxReadLogFromIndexZero.isSelected()) {
                debugLogStep = new StepGetDebugLog(eui, reqType, 0);
                debugLogStep.setAutoAddReadStep(AutoAddReadStep.NextIndex);
            } else {
                debugLogStep = new StepGetDebugLog(eui, reqType);
                debugLogStep.setAutoAddReadStep(AutoAddReadStep.PreviousIndex);
            }

            // The step receives the logger reference that is current at build time, which may be
            // null for no file output.
            debugLogStep.setFileLogger(myLogger);
            // The step gets a reference to the sequence it belongs to, which the auto read-step
            // setting above works with.
            debugLogStep.setSequenceOfSteps(steps);
            debugLogStep.setAutoSetInTestMode(true);
            // The sequence always has exactly one step when built here.
            steps.add(debugLogStep);

        }
        sequenceHandler.setSequence(steps);
    }

    // <editor-fold desc="SequenceRunEventListener Implementation">
    @Override
    public void notifySequenceRunEvent(SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
        // Running locks the setup so the sequence cannot be rebuilt during a run; each of the four
        // terminal events unlocks it and closes the log file, and any other event is ignored.
        switch (event) {
            case Running:
                enableSetup(false);
                break;

            case Aborted:
            case Completed:
            case TimedOut:
            case Failed:
                enableSetup(true);
                closeCSVLogger();
                break;
            default:
                break;
        }

    }
    // </editor-fold>


}
