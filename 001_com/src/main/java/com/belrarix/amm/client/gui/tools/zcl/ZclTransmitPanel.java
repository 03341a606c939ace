/*
 * Builds a Swing panel for composing one ZCL frame, previewing its payload both as hex text and as
 * a decoded tree, and sending it wrapped in a generic data out message. The cluster, manufacturer
 * code, direction and cluster-specific selections feed updateZclCommand, which rebuilds the
 * command list; every command change then runs updatePayload. updatePayload either mounts a
 * structured payload editor or makes the hex field and tree editable and fills them with a
 * generated default payload. The hex field, the tree and any editor stay in step through three
 * paths: key releases reparse the hex into the tree, tree edits rewrite the hex through
 * telegramChanged, and editor changes arrive through zclPayloadUpdated. Transmitting reads the
 * current hex text, not the tree, and needs setTransmitter to have been called first, or an error
 * dialog appears.
 */
package com.belrarix.amm.client.gui.tools.zcl;

import com.belrarix.amm.client.telegram.ITreeViewChangeListener;
import com.belrarix.amm.client.gui.tools.EnumHexElement;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.resources.BelrarixEndpoint;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.protocol.zigbee.zcl.IZclData;
import com.belrarix.protocol.zigbee.zcl.ZclDataFactory;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl;
import com.belrarix.protocol.zigbee.zcl.tools.ZclDefaultDataGenerator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool to compose and transmit ZCL commands.
 */
public class ZclTransmitPanel extends javax.swing.JPanel implements ITreeViewChangeListener, IZclPayloadListener {

    /**
     * Shared by all instances and used only at debug level, for transmit, display and parse
     * failures.
     */
    private static Logger log = LoggerFactory.getLogger(ZclTransmitPanel.class);


    /**
     * Destination for built messages. It stays null until setTransmitter is called, and while it
     * is null, transmitZclFrame throws TRANSMIT_FAILURE, which the button handler turns into an
     * error dialog.
     */
    private IProtocolPartTransmitter transmitter;
    /**
     * Created by the field initializer, so it already exists when the constructor runs
     * initComponents and initComponents calls setZclClusterIds to sort the cluster list.
     */
    private StringComperator myComperator = new StringComperator();
    /**
     * Transaction sequence number for the next frame. It starts at 0 and goes up once for each
     * transmitZclFrame call that gets past the transmitter check, even when a later step of that
     * call throws.
     */
    private int zclTransSeqNo;

    /**
     * Creates new form ZclTransmitPanel
     */
    public ZclTransmitPanel() {
        // Builds every widget first; the calls below use telegramTreeControl and the combo boxes,
        // which are null until this returns.
        initComponents();
        telegramTreeControl.disableCommentView();
        // Registers this panel, so edits made in the tree come back through telegramChanged and
        // rewrite the hex field.
        telegramTreeControl.setChangeListener(this);
        // Fills the command combo for the initial selections: Metering cluster, manufacturer None,
        // Client->Server, and cluster specific unchecked. That gives the fixed profile-wide list
        // with no command chosen, plus the default hex payload for a null command.
        updateZclCommand();
    }

    /**
     * Set the protocol part transmitter.
     * @param transmitter Protocol part transmitter.
     */
    public void setTransmitter(IProtocolPartTransmitter transmitter) {
        // Replaces any earlier transmitter; setting null makes later transmit attempts fail with
        // an error dialog.
        this.transmitter = transmitter;
    }
    
    /**
     * @brief This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSplitPane = new javax.swing.JSplitPane();
        jPanelSetup = new javax.swing.JPanel();
        ZclFrameSettings = new javax.swing.JPanel();
        jCheckBoxClusterSpecific = new javax.swing.JCheckBox();
        jCheckBoxDisableDefaultResponse = new javax.swing.JCheckBox();
        lblMfgCode = new javax.swing.JLabel();
        cmbMfgCode = new javax.swing.JComboBox();
        lblZclCommand = new javax.swing.JLabel();
        cmdZclCommand = new javax.swing.JComboBox();
        jCheckBoxDirection = new javax.swing.JCheckBox();
        GenericDataOutSettingsPanel = new javax.swing.JPanel();
        lblProfileId = new javax.swing.JLabel();
        cmbProfileId = new javax.swing.JComboBox();
        lblClusterId = new javax.swing.JLabel();
        cmbClusterId = new javax.swing.JComboBox();
        jCheckBoxUseDirectOut = new javax.swing.JCheckBox();
        deviceAddress = new com.belrarix.amm.client.gui.tools.EuiSelector();
        lblProfileId1 = new javax.swing.JLabel();
        cmdDestEndpoint = new javax.swing.JComboBox();
        lblProfileId2 = new javax.swing.JLabel();
        cmdSourceEndpoint = new javax.swing.JComboBox();
        jCheckBoxApsAck = new javax.swing.JCheckBox();
        btnTransmit = new javax.swing.JButton();
        PayloadSetupContainer = new javax.swing.JPanel();
        PayloadSetup = new javax.swing.JPanel();
        jScrollPanePayloadSetup = new javax.swing.JScrollPane();
        lblEditPayloadHint = new javax.swing.JLabel();
        PayloadDecoderPanel = new javax.swing.JPanel();
        txtPayloadHex = new javax.swing.JTextField();
        telegramTreeControl = new com.belrarix.amm.client.gui.telegram.TelegramTreeControl();

        // The left setup pane starts 350 pixels wide, and a resize weight of 0.2 gives it a fifth
        // of any extra width, with the decoder pane taking the rest.
        jSplitPane.setDividerLocation(350);
        jSplitPane.setResizeWeight(0.2);
        jSplitPane.setName("jSplitPane"); // NOI18N

        jPanelSetup.setName("jPanelSetup"); // NOI18N

        ZclFrameSettings.setBorder(javax.swing.BorderFactory.createTitledBorder("ZCL Frame Settings"));
        ZclFrameSettings.setName("ZclFrameSettings"); // NOI18N

        jCheckBoxClusterSpecific.setText("Cluster Specific");
        jCheckBoxClusterSpecific.setName("jCheckBoxClusterSpecific"); // NOI18N
        jCheckBoxClusterSpecific.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxClusterSpecificActionPerformed(evt);
            }
        });

        jCheckBoxDisableDefaultResponse.setText("Disable Def. Rsp.");
        jCheckBoxDisableDefaultResponse.setName("jCheckBoxDisableDefaultResponse"); // NOI18N

        lblMfgCode.setText("Manufacturer Code:");
        lblMfgCode.setName("lblMfgCode"); // NOI18N

        // The model is set before the action listener is attached, so filling and preselecting the
        // manufacturer codes cannot call cmbMfgCodeActionPerformed while construction is still
        // under way.
        cmbMfgCode.setModel(setMfgCode());
        cmbMfgCode.setName("cmbMfgCode"); // NOI18N
        cmbMfgCode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbMfgCodeActionPerformed(evt);
            }
        });

        lblZclCommand.setText("ZCL Command:");
        lblZclCommand.setName("lblZclCommand"); // NOI18N

        cmdZclCommand.setName("cmdZclCommand"); // NOI18N
        cmdZclCommand.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdZclCommandActionPerformed(evt);
            }
        });

        // Checked maps to client2server in getDirection, so frames default to client-to-server.
        jCheckBoxDirection.setSelected(true);
        jCheckBoxDirection.setText("Client->Server");
        jCheckBoxDirection.setName("jCheckBoxDirection"); // NOI18N
        jCheckBoxDirection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxDirectionActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout ZclFrameSettingsLayout = new javax.swing.GroupLayout(ZclFrameSettings);
        ZclFrameSettings.setLayout(ZclFrameSettingsLayout);
        ZclFrameSettingsLayout.setHorizontalGroup(
            ZclFrameSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(ZclFrameSettingsLayout.createSequentialGroup()
                .addGroup(ZclFrameSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblMfgCode)
                    .addComponent(jCheckBoxClusterSpecific)
                    .addComponent(lblZclCommand, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(ZclFrameSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, ZclFrameSettingsLayout.createSequentialGroup()
                        .addComponent(jCheckBoxDirection)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jCheckBoxDisableDefaultResponse))
                    .addComponent(cmdZclCommand, javax.swing.GroupLayout.Alignment.LEADING, 0, 220, Short.MAX_VALUE)
                    .addComponent(cmbMfgCode, javax.swing.GroupLayout.Alignment.LEADING, 0, 220, Short.MAX_VALUE))
                .addContainerGap())
        );
        ZclFrameSettingsLayout.setVerticalGroup(
            ZclFrameSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(ZclFrameSettingsLayout.createSequentialGroup()
                .addGroup(ZclFrameSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxClusterSpecific)
                    .addComponent(jCheckBoxDirection)
                    .addComponent(jCheckBoxDisableDefaultResponse))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(ZclFrameSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblMfgCode)
                    .addComponent(cmbMfgCode, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(ZclFrameSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cmdZclCommand, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblZclCommand))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GenericDataOutSettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Generic Data Out Settings"));
        GenericDataOutSettingsPanel.setName("GenericDataOutSettingsPanel"); // NOI18N

        lblProfileId.setFont(lblProfileId.getFont());
        lblProfileId.setText("Profile Id:");
        lblProfileId.setName("lblProfileId"); // NOI18N

        cmbProfileId.setModel(setProfileIds());
        cmbProfileId.setName("cmbProfileId"); // NOI18N

        lblClusterId.setFont(lblClusterId.getFont());
        lblClusterId.setText("Cluster Id:");
        lblClusterId.setName("lblClusterId"); // NOI18N

        // Clusters are sorted by text with Metering preselected. As with the manufacturer combo,
        // the model is installed before the listener, so no handler runs during construction.
        cmbClusterId.setModel(setZclClusterIds());
        cmbClusterId.setName("cmbClusterId"); // NOI18N
        cmbClusterId.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbClusterIdActionPerformed(evt);
            }
        });

        jCheckBoxUseDirectOut.setText("Use Generic Data Out Direct");
        jCheckBoxUseDirectOut.setName("jCheckBoxUseDirectOut"); // NOI18N

        deviceAddress.setName("deviceAddress"); // NOI18N

        lblProfileId1.setFont(lblProfileId1.getFont());
        lblProfileId1.setText("Destination Endpoint:");
        lblProfileId1.setName("lblProfileId1"); // NOI18N

        // Editable, so the selection may be free text instead of a listed element; getDestEndpoint
        // falls back to parsing the selected item's text as hex.
        cmdDestEndpoint.setEditable(true);
        cmdDestEndpoint.setModel(setDestEndpoint());
        cmdDestEndpoint.setName("cmdDestEndpoint"); // NOI18N

        lblProfileId2.setFont(lblProfileId2.getFont());
        lblProfileId2.setText("Source Endpoint:");
        lblProfileId2.setName("lblProfileId2"); // NOI18N

        cmdSourceEndpoint.setModel(setSourceEndpoint());
        cmdSourceEndpoint.setName("cmdSourceEndpoint"); // NOI18N

        // APS acknowledgement is requested by default; the box is read into TxOptions only at
        // transmit time.
        jCheckBoxApsAck.setSelected(true);
        jCheckBoxApsAck.setText("APS ack");
        jCheckBoxApsAck.setName("jCheckBoxApsAck"); // NOI18N

        javax.swing.GroupLayout GenericDataOutSettingsPanelLayout = new javax.swing.GroupLayout(GenericDataOutSettingsPanel);
        GenericDataOutSettingsPanel.setLayout(GenericDataOutSettingsPanelLayout);
        GenericDataOutSettingsPanelLayout.setHorizontalGroup(
            GenericDataOutSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(GenericDataOutSettingsPanelLayout.createSequentialGroup()
                .addGroup(GenericDataOutSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(GenericDataOutSettingsPanelLayout.createSequentialGroup()
                        .addComponent(jCheckBoxUseDirectOut)
                        .addGap(18, 18, 18)
                        .addComponent(jCheckBoxApsAck))
                    .addGroup(GenericDataOutSettingsPanelLayout.createSequentialGroup()
                        .addComponent(lblProfileId2)
                        .addGap(43, 43, 43)
                        .addComponent(cmdSourceEndpoint, 0, 202, Short.MAX_VALUE))
                    .addGroup(GenericDataOutSettingsPanelLayout.createSequentialGroup()
                        .addGroup(GenericDataOutSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblProfileId)
                            .addComponent(lblClusterId)
                            .addComponent(lblProfileId1))
                        .addGap(22, 22, 22)
                        .addGroup(GenericDataOutSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(cmdDestEndpoint, 0, 202, Short.MAX_VALUE)
                            .addComponent(cmbClusterId, javax.swing.GroupLayout.Alignment.TRAILING, 0, 202, Short.MAX_VALUE)
                            .addComponent(cmbProfileId, javax.swing.GroupLayout.Alignment.TRAILING, 0, 202, Short.MAX_VALUE)))
                    .addComponent(deviceAddress, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 327, Short.MAX_VALUE))
                .addContainerGap())
        );
        GenericDataOutSettingsPanelLayout.setVerticalGroup(
            GenericDataOutSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(GenericDataOutSettingsPanelLayout.createSequentialGroup()
                .addGroup(GenericDataOutSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxUseDirectOut)
                    .addComponent(jCheckBoxApsAck))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deviceAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(GenericDataOutSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cmdSourceEndpoint, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblProfileId2))
                .addGap(9, 9, 9)
                .addGroup(GenericDataOutSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cmdDestEndpoint, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblProfileId1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(GenericDataOutSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblProfileId)
                    .addComponent(cmbProfileId, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(GenericDataOutSettingsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblClusterId)
                    .addComponent(cmbClusterId, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
        );

        // Style value 1 is Font.BOLD.
        btnTransmit.setFont(new java.awt.Font("Dialog", 1, 12));
        btnTransmit.setText("Transmit");
        btnTransmit.setName("btnTransmit"); // NOI18N
        btnTransmit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTransmitActionPerformed(evt);
            }
        });

        PayloadSetupContainer.setName("PayloadSetupContainer"); // NOI18N

        PayloadSetup.setBorder(javax.swing.BorderFactory.createTitledBorder("ZCL Payload Setup"));
        PayloadSetup.setName("PayloadSetup"); // NOI18N

        jScrollPanePayloadSetup.setBorder(null);
        jScrollPanePayloadSetup.setName("jScrollPanePayloadSetup"); // NOI18N

        javax.swing.GroupLayout PayloadSetupLayout = new javax.swing.GroupLayout(PayloadSetup);
        PayloadSetup.setLayout(PayloadSetupLayout);
        PayloadSetupLayout.setHorizontalGroup(
            PayloadSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPanePayloadSetup, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 337, Short.MAX_VALUE)
        );
        PayloadSetupLayout.setVerticalGroup(
            PayloadSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPanePayloadSetup, javax.swing.GroupLayout.DEFAULT_SIZE, 173, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout PayloadSetupContainerLayout = new javax.swing.GroupLayout(PayloadSetupContainer);
        PayloadSetupContainer.setLayout(PayloadSetupContainerLayout);
        PayloadSetupContainerLayout.setHorizontalGroup(
            PayloadSetupContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(PayloadSetup, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        PayloadSetupContainerLayout.setVerticalGroup(
            PayloadSetupContainerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(PayloadSetup, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // updatePayload shows this hint and the payload setup box alternately: the hint when the
        // chosen command has no structured editor and the right pane must be used.
        lblEditPayloadHint.setFont(new java.awt.Font("Dialog", 1, 14));
        lblEditPayloadHint.setText("Edit payload in right view");
        lblEditPayloadHint.setName("lblEditPayloadHint"); // NOI18N

        javax.swing.GroupLayout jPanelSetupLayout = new javax.swing.GroupLayout(jPanelSetup);
        jPanelSetup.setLayout(jPanelSetupLayout);
        jPanelSetupLayout.setHorizontalGroup(
            jPanelSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(GenericDataOutSettingsPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(ZclFrameSettings, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(PayloadSetupContainer, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelSetupLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblEditPayloadHint)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 43, Short.MAX_VALUE)
                .addComponent(btnTransmit, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        jPanelSetupLayout.setVerticalGroup(
            jPanelSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSetupLayout.createSequentialGroup()
                .addComponent(GenericDataOutSettingsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ZclFrameSettings, javax.swing.GroupLayout.PREFERRED_SIZE, 103, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(PayloadSetupContainer, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(11, 11, 11)
                .addGroup(jPanelSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnTransmit)
                    .addComponent(lblEditPayloadHint))
                .addContainerGap())
        );

        jSplitPane.setLeftComponent(jPanelSetup);

        PayloadDecoderPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("ZCL Payload Decoder"));
        PayloadDecoderPanel.setName("PayloadDecoderPanel"); // NOI18N
        PayloadDecoderPanel.setLayout(new java.awt.BorderLayout());

        txtPayloadHex.setName("txtPayloadHex"); // NOI18N
        // Reparses on each key release, but txtPayloadHexKeyReleased ignores releases while the
        // field is read-only.
        txtPayloadHex.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtPayloadHexKeyReleased(evt);
            }
        });
        // The hex line sits on top and the decoded tree fills the rest of the decoder pane.
        PayloadDecoderPanel.add(txtPayloadHex, java.awt.BorderLayout.PAGE_START);

        telegramTreeControl.setName("telegramTreeControl"); // NOI18N
        PayloadDecoderPanel.add(telegramTreeControl, java.awt.BorderLayout.CENTER);

        jSplitPane.setRightComponent(PayloadDecoderPanel);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 740, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 545, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    //******************************************************************************
    //* Commands and Attributes
    //******************************************************************************

    private void cmbClusterIdActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbClusterIdActionPerformed
        // Cluster-specific commands are filtered by cluster, so in that mode the command list is
        // rebuilt. The profile-wide list is fixed, so in that mode only the payload, whose editor
        // and default take the cluster, is refreshed.
        if (isClusterSpecific()) {
            updateZclCommand();
        } else {
            updatePayload();
        }
    }//GEN-LAST:event_cmbClusterIdActionPerformed

    private void jCheckBoxClusterSpecificActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxClusterSpecificActionPerformed
        // Switching between cluster-specific and profile-wide mode always needs a different
        // command list, and updateZclCommand refreshes the payload as well.
        updateZclCommand();
    }//GEN-LAST:event_jCheckBoxClusterSpecificActionPerformed

    private void cmbMfgCodeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbMfgCodeActionPerformed
        // The manufacturer code filters only cluster-specific commands; for profile-wide ones it
        // only affects how the payload is generated and decoded.
        if (isClusterSpecific()) {
            updateZclCommand();
        } else {
            updatePayload();
        }
    }//GEN-LAST:event_cmbMfgCodeActionPerformed

    private void cmdZclCommandActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmdZclCommandActionPerformed
        // A different command may need a different structured editor, or none, so the payload view
        // is rebuilt from scratch.
        updatePayload();
    }//GEN-LAST:event_cmdZclCommandActionPerformed

    private void jCheckBoxDirectionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxDirectionActionPerformed
        // Direction filters cluster-specific commands, with direction None passing either way, so
        // the list is rebuilt only in that mode.
        if (isClusterSpecific()) {
            updateZclCommand();
        } else {
            updatePayload();
        }
    }//GEN-LAST:event_jCheckBoxDirectionActionPerformed

    private void txtPayloadHexKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtPayloadHexKeyReleased
        // The field is read-only while a structured editor is shown. Key events still arrive then,
        // and reparsing would replace the tree that the editor filled.
        if (txtPayloadHex.isEditable()) {
            payloadTextUpdated();
        }
    }//GEN-LAST:event_txtPayloadHexKeyReleased

    private void btnTransmitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnTransmitActionPerformed
        // Only ProtocolPartException is caught, including the one thrown for a missing
        // transmitter; other exceptions from building the frame go to Swing's event thread
        // handler.
        try {
            transmitZclFrame();
        } catch (ProtocolPartException ex) {
            // The cause is logged only at debug level; the dialog shows a fixed message without
            // details.
            log.debug("Failed transmitting: ", ex);
            JOptionPane.showMessageDialog(this, "Failed transmitting telegram", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnTransmitActionPerformed

    /**
     * Comperator for sorting ComboBox elements.
     */
    private class StringComperator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            // A null first argument sorts before anything, including a second null. Otherwise
            // elements are ordered by their toString text, so the list order follows what the
            // combo displays, not the numeric IDs.
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            return o1.toString().compareTo(o2.toString());
        }
    }

    //**************************************************************************
    //* Profile IDs
    //**************************************************************************
    private ComboBoxModel setProfileIds() {
        // Lists each profile in declaration order, except ZDOZDP and Unknown.
        DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
        EnumHexElement element;
        for (ProfileIDs profileId : ProfileIDs.values()) {
            if ((profileId == ProfileIDs.ZDOZDP) || (profileId == ProfileIDs.Unknown)) {
                continue;
            }
            element = new EnumHexElement(profileId, profileId.value(), 2);
            myCombo.addElement(element);
            // Default value
            if (profileId == ProfileIDs.SmartEnergy) {
                // SmartEnergy is the default, and that choice also turns on security in
                // transmitZclFrame.
                myCombo.setSelectedItem(element);
            }
        }
        return myCombo;
    }

    private ProfileIDs getProfileId() {
        // Returns the profile enum behind the selected wrapper element.
        return EnumHexElement.getSelectedElement(cmbProfileId, ProfileIDs.class);
    }
    //**************************************************************************
    //* Cluster IDs
    //**************************************************************************

    private ComboBoxModel setZclClusterIds() {
        DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
        EnumHexElement element;
        // values() returns a fresh array and Arrays.asList writes through to it, so sorting the
        // list only reorders that copy.
        List<ZclClusterId> list = Arrays.asList(ZclClusterId.values());
        // Sorted by display text with myComperator, which the field initializer has already
        // created at this point.
        Collections.sort(list, myComperator);
        for (ZclClusterId cluster : list) {
            // None and Unknown are not real clusters to send to, so they are not offered.
            if ((cluster == ZclClusterId.None) || (cluster == ZclClusterId.Unknown)) {
                continue;
            }
            element = new EnumHexElement(cluster, cluster.value(), 2);
            myCombo.addElement(element);
            // Default value
            if (cluster == ZclClusterId.Metering) {
                // Metering is preselected, and it is also the cluster the initial command list and
                // payload are built for.
                myCombo.setSelectedItem(element);
            }
        }
        return myCombo;
    }

    private ZclClusterId getClusterId() {
        return EnumHexElement.getSelectedElement(cmbClusterId, ZclClusterId.class);
    }
    //**************************************************************************
    //* Endpoints
    //**************************************************************************

    private ComboBoxModel setDestEndpoint() {
        DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
        EnumHexElement element;
        for (BelrarixEndpoint endpoint : BelrarixEndpoint.values()) {
            // Skips the ZDO endpoint and every endpoint whose unsigned value is 0xa0 or higher.
            // The unsigned conversion matters: a Java byte of 0x80 or more is negative and would
            // never reach 0xa0 in a signed comparison.
            if ((endpoint == BelrarixEndpoint.ZDO_EP) || (Tools.uByteToInt(endpoint.value()) >= 0xa0)) {
                continue;
            }
            element = new EnumHexElement(endpoint, endpoint.value(), 1);
            myCombo.addElement(element);
            // Default value
            if (endpoint == BelrarixEndpoint.DP_Metering_EP) {
                // DP_Metering_EP is the default destination.
                myCombo.setSelectedItem(element);
            }
        }
        return myCombo;
    }

    private ComboBoxModel setSourceEndpoint() {
        DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
        // Source endpoints are a fixed set of four in this order, and DP_Generic_EP, added last,
        // is preselected.
        myCombo.addElement(new EnumHexElement(BelrarixEndpoint.DP_ESP_EP, BelrarixEndpoint.DP_ESP_EP.value(), 1));
        myCombo.addElement(new EnumHexElement(BelrarixEndpoint.DP_GasESP_EP, BelrarixEndpoint.DP_GasESP_EP.value(), 1));
        myCombo.addElement(new EnumHexElement(BelrarixEndpoint.DP_CombinedInterface_EP, BelrarixEndpoint.DP_CombinedInterface_EP.value(), 1));
        EnumHexElement genericEP = new EnumHexElement(BelrarixEndpoint.DP_Generic_EP, BelrarixEndpoint.DP_Generic_EP.value(), 1);
        myCombo.addElement(genericEP);
        myCombo.setSelectedItem(genericEP);
        return myCombo;
    }

    private byte getDestEndpoint() {
        BelrarixEndpoint ep = EnumHexElement.getSelectedElement(cmdDestEndpoint, BelrarixEndpoint.class);
        // A listed endpoint is returned directly as its byte value.
        if (ep != null) {
            return ep.value();
        }
        // No endpoint enum came from the selection, as when text was typed into the editable box,
        // so the selected item's text is parsed as hex.
        Object o = cmdDestEndpoint.getSelectedItem();
        return Tools.fromHexString(o.toString());
    }

    private BelrarixEndpoint getSourceEndpoint() {
        // The source combo is not editable, so only the listed endpoints can be returned.
        return EnumHexElement.getSelectedElement(cmdSourceEndpoint, BelrarixEndpoint.class);
    }
    //**************************************************************************
    //* Manufacturer Code
    //**************************************************************************

    private ComboBoxModel setMfgCode() {
        DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
        EnumHexElement element;
        for (ManufacturerCode mfgCode : ManufacturerCode.values()) {
            // Unknown is left out of the choices.
            if (mfgCode == ManufacturerCode.Unknown) {
                continue;
            }
            element = new EnumHexElement(mfgCode, mfgCode.value(), 2);
            // None is added as the bare enum, not wrapped in EnumHexElement, and is preselected;
            // getMfgCode has a separate branch to read this raw item back.
            if (mfgCode == ManufacturerCode.None) {
                myCombo.addElement(mfgCode);
                myCombo.setSelectedItem(mfgCode);
            } else {
                myCombo.addElement(element);
            }
        }
        return myCombo;
    }

    private ManufacturerCode getMfgCode() {
        // Covers every code that was added as a wrapped element.
        ManufacturerCode mfgCode = EnumHexElement.getSelectedElement(cmbMfgCode, ManufacturerCode.class);
        if (mfgCode != null) {
            return mfgCode;
        }
        // The bare None entry is read back through this branch.
        Object o = cmbMfgCode.getSelectedItem();
        if (o instanceof ManufacturerCode) {
            return (ManufacturerCode) o;
        }
        // Reached only if the selection is neither a wrapped code nor a bare ManufacturerCode.
        return null;
    }

    private boolean isClusterSpecific() {
        return jCheckBoxClusterSpecific.isSelected();
    }

    private ZclFrameControl.Direction getDirection() {
        // Maps the single checkbox onto the two directions; the enum's None value is never
        // produced here.
        return jCheckBoxDirection.isSelected() ? ZclFrameControl.Direction.client2server : ZclFrameControl.Direction.server2client;
    }

    private void updateZclCommand() {
        // Reads all four filters from the widgets before building the new model, so any handler
        // can call this regardless of what changed.
        ManufacturerCode mfgCode = getMfgCode();
        ZclClusterId clusterId = getClusterId();
        boolean clusterSpecific = isClusterSpecific();
        ZclFrameControl.Direction direction = getDirection();

        DefaultComboBoxModel myCombo = new DefaultComboBoxModel();

        if (clusterSpecific) {
            for (ZclCommand cmd : ZclCommand.values()) {
                // A command is kept only if it is not Unknown, not profile-wide, has exactly the
                // selected manufacturer code, belongs to the selected cluster, and has either the
                // selected direction or direction None. Example: with Metering, None and
                // client2server, a Metering command marked server2client is dropped, and one
                // marked None is kept.
                if ((cmd == ZclCommand.Unknown) || (cmd.isProfileWide()) || (!cmd.getManufacturerCode().equals(mfgCode)) || (!(cmd.getDirection().equals(direction) || (cmd.getDirection().equals(ZclFrameControl.Direction.None)))) || (!cmd.getClusterId().equals(clusterId))) {
                    continue;
                }
                myCombo.addElement(new EnumHexElement(cmd, cmd.value(), 1));
            }
        } else { // Only a fixed set of profile wide commands.
            // Eight profile-wide commands are offered in this fixed order, whatever the cluster,
            // direction or manufacturer code.
            myCombo.addElement(new EnumHexElement(ZclCommand.ReadAttributes, ZclCommand.ReadAttributes.value(), 1));
            myCombo.addElement(new EnumHexElement(ZclCommand.ReadAttributesResponse, ZclCommand.ReadAttributesResponse.value(), 1));
            myCombo.addElement(new EnumHexElement(ZclCommand.WriteAttributes, ZclCommand.WriteAttributes.value(), 1));
            myCombo.addElement(new EnumHexElement(ZclCommand.ConfigureReporting, ZclCommand.ConfigureReporting.value(), 1));
            myCombo.addElement(new EnumHexElement(ZclCommand.ReadReportingConfiguration, ZclCommand.ReadReportingConfiguration.value(), 1));
            myCombo.addElement(new EnumHexElement(ZclCommand.ReportAttributes, ZclCommand.ReportAttributes.value(), 1));
            myCombo.addElement(new EnumHexElement(ZclCommand.DefaultResponse, ZclCommand.DefaultResponse.value(), 1));
            myCombo.addElement(new EnumHexElement(ZclCommand.DiscoverAttributes, ZclCommand.DiscoverAttributes.value(), 1));
        }
        // De-select current command
        myCombo.setSelectedItem(null);
        // DefaultComboBoxModel.addElement selects the first entry it gets, so the selection was
        // cleared just before the model is attached; the new list starts with no command chosen.
        cmdZclCommand.setModel(myCombo);
        // Refreshes the payload for the cleared selection, so the hex editor shows whatever
        // default is generated for a null command.
        updatePayload();
    }

    private ZclCommand getZclCommand() {
        // Returns null while no command is chosen, which is the state right after every
        // updateZclCommand.
        return EnumHexElement.getSelectedElement(cmdZclCommand, ZclCommand.class);
    }
    //**************************************************************************
    //* ZCL payload
    //**************************************************************************

    private void updatePayload() {
        // Stays null for a null command or for any command without a dedicated editor.
        IZclPayloadPanel payloadPanel = null;
        ZclCommand cmd = getZclCommand();

        if (cmd != null) {
            // Five commands have a structured editor. Every other command, including
            // DefaultResponse, ReportAttributes and DiscoverAttributes, falls back to raw hex
            // editing in the decoder pane.
            switch (cmd) {
                case ReadAttributes:
                    payloadPanel = new ReadAttributesPanel();
                    break;
                case ConfigureReporting:
                    payloadPanel = new ConfigureAttributesPanel();
                    break;
                case ReadReportingConfiguration:
                	payloadPanel = new ReadReportingConf();
                	break;
                case WriteAttributes:
                    payloadPanel = new WriteAttributesPanel();
                    break;
                case ReadAttributesResponse:
                    payloadPanel = new ReadAttributesRspPanel();
                	break;
                default:
                    break;
            }
        }

        // An editor is mounted only if it is also a JPanel, because it has to become the scroll
        // pane's view.
        if ((payloadPanel != null) && (payloadPanel instanceof JPanel)) {
            // The hex field and tree are cleared and locked first, so stale content from the
            // previous command never sits next to the new editor.
            displayPayload(null);
            enablePayloadDecodeEdit(false);
            // The listener is set before the parameters, so any payload the editor reports for
            // these parameters reaches zclPayloadUpdated.
            payloadPanel.setZclPayloadListener(this);
            payloadPanel.setZclParams(cmd, getClusterId(), getDirection(), getMfgCode());
            lblEditPayloadHint.setVisible(false);
            jScrollPanePayloadSetup.setViewportView((JPanel) payloadPanel);
            PayloadSetup.setVisible(true);
        } else {
            // Without an editor, the hint points to the right pane, and that pane is made
            // editable.
            lblEditPayloadHint.setVisible(true);
            PayloadSetup.setVisible(false);
            enablePayloadDecodeEdit(true);
            // The generated default uses the current settings; cmd may be null here after
            // updateZclCommand has cleared the selection.
            IZclData defaultPayload = ZclDefaultDataGenerator.getZclReportTestRecord(cmd, getClusterId(), getDirection(), getMfgCode());
            // A null default clears the hex field and tree, through the same path as an empty
            // payload.
            displayPayload(defaultPayload);
        }
    }

    private void displayPayload(IProtocolPart zclData) {
        try {
            if (zclData != null) {
                // Both views are filled from the same part, so the hex text and tree show the same
                // bytes.
                txtPayloadHex.setText(zclData.getToHexString());
                telegramTreeControl.setProtocolPart(zclData, getZclCommand(), getClusterId(), getDirection(), getMfgCode());
            } else {
                txtPayloadHex.setText("");
                telegramTreeControl.clear();
            }
        } catch (ProtocolPartException ex) {
                // If the tree update fails, the hex text set just above stays, and the tree keeps
                // its previous content.
                log.debug("Failed to display payload: ", ex.getMessage());
        }
    }

    private void enablePayloadDecodeEdit(boolean enableEdit) {
        // Editing is switched on or off for both views together; txtPayloadHexKeyReleased checks
        // this field's editable flag before reparsing.
        txtPayloadHex.setEditable(enableEdit);
        telegramTreeControl.setEditable(enableEdit);
    }

    /**
     * Widget fields are assigned in initComponents and are null before it runs.
     */
    private javax.swing.JPanel PayloadDecoderPanel;
    private javax.swing.JPanel PayloadSetup;
    private javax.swing.JPanel PayloadSetupContainer;
    private javax.swing.JPanel GenericDataOutSettingsPanel;
    private javax.swing.JPanel ZclFrameSettings;
    private javax.swing.JButton btnTransmit;
    private javax.swing.JComboBox cmbClusterId;
    private javax.swing.JComboBox cmbMfgCode;
    private javax.swing.JComboBox cmbProfileId;
    private javax.swing.JComboBox cmdDestEndpoint;
    private javax.swing.JComboBox cmdSourceEndpoint;
    private javax.swing.JComboBox cmdZclCommand;
    private com.belrarix.amm.client.gui.tools.EuiSelector deviceAddress;
    private javax.swing.JCheckBox jCheckBoxApsAck;
    private javax.swing.JCheckBox jCheckBoxClusterSpecific;
    private javax.swing.JCheckBox jCheckBoxDirection;
    private javax.swing.JCheckBox jCheckBoxDisableDefaultResponse;
    private javax.swing.JCheckBox jCheckBoxUseDirectOut;
    private javax.swing.JPanel jPanelSetup;
    private javax.swing.JScrollPane jScrollPanePayloadSetup;
    private javax.swing.JSplitPane jSplitPane;
    private javax.swing.JLabel lblClusterId;
    private javax.swing.JLabel lblEditPayloadHint;
    private javax.swing.JLabel lblMfgCode;
    private javax.swing.JLabel lblProfileId;
    private javax.swing.JLabel lblProfileId1;
    private javax.swing.JLabel lblProfileId2;
    private javax.swing.JLabel lblZclCommand;
    private com.belrarix.amm.client.gui.telegram.TelegramTreeControl telegramTreeControl;
    private javax.swing.JTextField txtPayloadHex;
    // End of variables declaration//GEN-END:variables

    @Override
    public void telegramChanged(IProtocolPart newTelegram, Object[] constructorParams, String changeText) {
        // A null telegram is ignored, and the current text is kept.
        if (newTelegram != null) {
            try {
                // Only the hex text is rewritten, since the tree already shows the edited
                // telegram. setText fires no key events, so this does not loop back into
                // payloadTextUpdated.
                txtPayloadHex.setText(newTelegram.getToHexString());
            } catch (ProtocolPartException ex) {
                log.debug("Failed to set telegram text: ", ex.getMessage());
                // If the edited telegram cannot be serialized, both views are cleared rather than
                // left out of step.
                displayPayload(null);
            }
        }
    }

    private void payloadTextUpdated() {
        // Only spaces are removed, so other whitespace or separators reach the parser unchanged.
        // Example: "0A 01" becomes "0A01", which is two bytes.
        String hex = txtPayloadHex.getText().replaceAll(" ", "");
        if (hex.isEmpty()) {
            displayPayload(null);
            return;
        }
        // An odd digit count is a byte still being typed, e.g. "0A0"; the tree keeps its previous
        // content until the next digit arrives.
        if ((hex.length() % 2) != 0) {
            return;
        }
        // These parameters go to the tree along with a ZCL-typed payload; they are dropped below
        // when the raw fallback is used.
        Object[] constructorParams = new Object[]{getZclCommand(), getClusterId(), getDirection(), getMfgCode()};
        // The ZCL factory tries a typed decode from the current command, cluster, direction and
        // manufacturer code; it may be given a null command.
        IProtocolPart payload = ZclDataFactory.getZclData(hex, getZclCommand(), getClusterId(), getDirection(), getMfgCode());
        if (payload == null) {
            // No ZCL-specific type matched, so the bytes are loaded as a generic protocol part,
            // and no constructor parameters go with them.
            payload = ProtocolPartSerializer.unmarshall(hex, DefaultProtocolPart.class);
            constructorParams = null;
        }
        try {
            // Both decodes failed, so the tree is emptied while the text stays as typed.
            if (payload == null) {
                telegramTreeControl.clear();
            } else {
                telegramTreeControl.setProtocolPart(payload, constructorParams);
            }
        } catch (ProtocolPartException ex) {
            log.debug("Failed to display payload: ", ex.getMessage());
        }

    }

    @Override
    public void zclPayloadUpdated(IZclData payload) {
        // Structured editors report each change here; the hex field and tree show it but stay
        // read-only.
        displayPayload(payload);
    }

    private void transmitZclFrame() throws ProtocolPartException {
        // Thrown before the sequence number advances, so a failed attempt with no transmitter uses
        // up no number.
        if (transmitter == null) {
            throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "No transmitter set");
        }

        // A new frame is built for each send from the current selections.
        ZclFrame zclFrame = new ZclFrame(getClusterId());
        zclFrame.setCommand(getZclCommand());
        zclFrame.setDirection(getDirection());
        zclFrame.setManufacturerCode(getMfgCode());
        // Post-increment: the first frame carries 0, the next 1, and so on.
        zclFrame.setTransactionSeqNo(zclTransSeqNo++);
        zclFrame.setDisableDefaultResponse(jCheckBoxDisableDefaultResponse.isSelected());
        // The payload comes from the hex field, which holds whatever the editor, tree edit or
        // typing last put there, including text that did not parse.
        zclFrame.setPayload(txtPayloadHex.getText(), true);

        GenericDataOutMessage dataOut = new GenericDataOutMessage();
        dataOut.setIsGenericDataOutDirect(jCheckBoxUseDirectOut.isSelected());
        // The address selector writes the destination address into the message.
        deviceAddress.setDestinationAddress(dataOut);
        dataOut.setProfileId(getProfileId());
        // May be a listed endpoint or a hex value typed into the editable destination combo.
        dataOut.setDestinationEndPoint(getDestEndpoint());
        dataOut.setBelrarixSourceEndPoint(getSourceEndpoint());
        TxOptions options = new TxOptions();
        options.setApsAck(jCheckBoxApsAck.isSelected());
        // Security is enabled only for the SmartEnergy profile, and any other profile is sent
        // without it. getProfileId is read again here rather than reused.
        options.setSecEnabled(getProfileId() == ProfileIDs.SmartEnergy);
        dataOut.setTxOptions(options);
        dataOut.setZclPayload(zclFrame);

        if (transmitter != null) {
            // Any ProtocolPartException from transmit goes to btnTransmitActionPerformed, which
            // shows the error dialog.
            transmitter.transmit(dataOut);
        }
    }
}
