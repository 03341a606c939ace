/*
 * Lets the user pick a gateway configuration item type from a combo box, shows a matching payload
 * editor for it, and sends the result as a configuration telegram. Each selection change rebuilds
 * the editor through the panels map: a fresh panel is created by reflection, told the chosen type
 * and swapped into the scroll pane, or the payload area is hidden when the type has no editor.
 * Pressing Transmit wraps the chosen type in a ConfigurationItem, together with the editor's
 * payload when an editor is shown. That item goes into a SmartAMMTelegramProtocol addressed to the
 * gateway Configuration SAP and is handed to the transmitter. setTransmitter must be called before
 * Transmit is pressed, or sending fails with an error dialog.
 */
package com.belrarix.amm.client.gui.tools.configuration;

import com.belrarix.amm.client.gui.tools.EnumHexElement;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.gateway.config.ConfigurationItem;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;
import com.belrarix.amm.gateway.GatewaySapId;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GwConfigurationPanel extends javax.swing.JPanel {

    /**
     * Used only to log transmit failures at debug level before the error dialog is shown.
     */
    private static Logger log = LoggerFactory.getLogger(GwConfigurationPanel.class);
    
    /**
     * Set from outside through setTransmitter; while it is null, transmitFrame throws and nothing
     * is sent.
     */
    private IProtocolPartTransmitter transmitter;
    
    /**
     * Editor for the current selection, replaced on every combo change by updatePayload and read
     * by transmitFrame; null when the selected type has no entry in panels or the editor could not
     * be built.
     */
    private IConfPayloadPanel currentPayloadPanel = null;
    /**
     * Item types that take a payload, mapped to the editor class built for them; the map cannot be
     * modified after class setup. EthernetWANConfig and GPRS_Service share SetWanConfig, which is
     * why getPanel passes the type to setParam. A type's presence here also decides whether the
     * combo shows it with a "Set" prefix.
     */
    private static final Map<ConfigurationItemType, Class<? extends IConfPayloadPanel>> panels =
            Collections.unmodifiableMap(new HashMap<ConfigurationItemType, Class<? extends IConfPayloadPanel >>() {{
        put(ConfigurationItemType.WanFilterConfig, SetGwFilter.class);
        put(ConfigurationItemType.UplinkFlashQueueEnabled, UplinkQueueEnabled.class);
        put(ConfigurationItemType.EthernetWANConfig, SetWanConfig.class);
        put(ConfigurationItemType.GPRS_Service, SetWanConfig.class);
        put(ConfigurationItemType.DebugTunnelServerConfig, SetDebugTunnelConfig.class);
        put(ConfigurationItemType.TimeZoneStringConfig, SetTimeZoneStringConfig.class);
        put(ConfigurationItemType.NTPServerConfig, SetNTPServerConfig.class);
    }});
    
    /**
     * Creates new form GwConfigurationPanel
     */
    public GwConfigurationPanel() {
        initComponents();
        // Brings the payload area in line with the combo's initial state, which setConfCommands
        // leaves with no selection.
        updatePayload();
    }
     
    /**
     * Must be called before Transmit is used; the transmitter is kept and used for every later
     * send.
     */
    public void setTransmitter(IProtocolPartTransmitter transmitter) {
        this.transmitter = transmitter;
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        configurationCmdPanel = new javax.swing.JPanel();
        lblCommand = new javax.swing.JLabel();
        cmdConfCommand = new javax.swing.JComboBox();
        jScrollPanePayloadSetup = new javax.swing.JScrollPane();
        PayloadSetup = new javax.swing.JPanel();
        btnTransmit = new javax.swing.JButton();

        configurationCmdPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Gateway Configuration Command"));
        configurationCmdPanel.setName("configurationCmdPanel"); // NOI18N

        lblCommand.setText("Command:");
        lblCommand.setName("lblCommand"); // NOI18N

        // The model lists the selectable item types; the listener below rebuilds the payload
        // editor whenever the selection changes.
        cmdConfCommand.setModel(setConfCommands());
        cmdConfCommand.setName("cmdConfCommand"); // NOI18N
        cmdConfCommand.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdConfCommandActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout configurationCmdPanelLayout = new javax.swing.GroupLayout(configurationCmdPanel);
        configurationCmdPanel.setLayout(configurationCmdPanelLayout);
        configurationCmdPanelLayout.setHorizontalGroup(
            configurationCmdPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(configurationCmdPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblCommand, javax.swing.GroupLayout.PREFERRED_SIZE, 59, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cmdConfCommand, 0, 308, Short.MAX_VALUE)
                .addContainerGap())
        );
        configurationCmdPanelLayout.setVerticalGroup(
            configurationCmdPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(configurationCmdPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(configurationCmdPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cmdConfCommand, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblCommand))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jScrollPanePayloadSetup.setBorder(null);
        jScrollPanePayloadSetup.setName("jScrollPanePayloadSetup"); // NOI18N

        PayloadSetup.setBorder(javax.swing.BorderFactory.createTitledBorder("Configuration Payload Setup"));
        PayloadSetup.setName("PayloadSetup"); // NOI18N

        javax.swing.GroupLayout PayloadSetupLayout = new javax.swing.GroupLayout(PayloadSetup);
        PayloadSetup.setLayout(PayloadSetupLayout);
        PayloadSetupLayout.setHorizontalGroup(
            PayloadSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 388, Short.MAX_VALUE)
        );
        PayloadSetupLayout.setVerticalGroup(
            PayloadSetupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 229, Short.MAX_VALUE)
        );

        // PayloadSetup is only the initial, empty viewport content; updatePayload replaces it with
        // the editor panel of the chosen type.
        jScrollPanePayloadSetup.setViewportView(PayloadSetup);

        btnTransmit.setFont(new java.awt.Font("Dialog", 1, 12)); // NOI18N
        btnTransmit.setText("Transmit");
        btnTransmit.setName("btnTransmit"); // NOI18N
        btnTransmit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTransmitActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(configurationCmdPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPanePayloadSetup, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                        .addGap(3, 3, 3))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(btnTransmit, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(configurationCmdPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPanePayloadSetup, javax.swing.GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnTransmit)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void cmdConfCommandActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmdConfCommandActionPerformed
        updatePayload();
    }//GEN-LAST:event_cmdConfCommandActionPerformed

    /**
     * Only ProtocolPartException is turned into a debug log entry and an error dialog; this covers
     * a missing transmitter, no selection and any such exception raised while sending.
     */
    private void btnTransmitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnTransmitActionPerformed
        try {
            transmitFrame();
        } catch (ProtocolPartException ex) {
            log.debug("Failed transmitting: ", ex);
            JOptionPane.showMessageDialog(this, "Failed transmitting telegram", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnTransmitActionPerformed

        
        /**
         * Builds the combo entries from every ConfigurationItemType in declaration order, keeping
         * get requests, types that have a payload editor, ForceUpdate and Reset. Types with an
         * editor get a display name of "Set" plus the type name, so NTPServerConfig becomes
         * "SetNTPServerConfig"; the others pass a null name to EnumHexElement. Each entry carries
         * the type's value().
         */
        private ComboBoxModel setConfCommands() {
            DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
            for (ConfigurationItemType cmd : ConfigurationItemType.values()) {
                if (cmd.isGetRequest() || isValidConfCommand(cmd)
                        || cmd == ConfigurationItemType.ForceUpdate
                        || cmd == ConfigurationItemType.Reset) {
                    String elementName = null;
                    if (isValidConfCommand(cmd)) {
                        elementName = "Set" + cmd.toString();
                    }
                    EnumHexElement element = new EnumHexElement(cmd, elementName,
                            cmd.value(), 1);
                    myCombo.addElement(element);
                }
            }
            // DefaultComboBoxModel selects the first element added, so the selection is cleared
            // here; without this the first listed type would start selected.
            myCombo.setSelectedItem(null);
            return myCombo;
        }

        /**
         * Reads the selected combo entry back as its ConfigurationItemType through EnumHexElement.
         */
        private ConfigurationItemType getConfCommand() {
            return EnumHexElement.getSelectedElement(cmdConfCommand, ConfigurationItemType.class);
        }

        /**
         * A type counts as settable only if panels holds an editor class for it.
         */
        private boolean isValidConfCommand(ConfigurationItemType confCmd) {
            return panels.containsKey(confCmd);
        }

        /**
         * Creates a new editor on every call, so values typed into a previous editor are discarded
         * when the selection changes. The class needs a public no-argument constructor; any
         * reflection failure, as well as a type without an entry, yields null and the payload area
         * is then hidden.
         */
        private IConfPayloadPanel getPanel(ConfigurationItemType confCmd) {
            Class<? extends IConfPayloadPanel> panelClass = panels.get(confCmd);
            if (panelClass == null) {
                return null;
            }
            try {
                IConfPayloadPanel panel =  panelClass.getConstructor().newInstance();
                // Tells the editor which type it serves, needed where one class, such as
                // SetWanConfig, handles more than one type.
                panel.setParam(confCmd);
                return panel;
            } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                return null;
            }

        }

        /**
         * Swaps the scroll pane content to the editor for the selected type, or empties it when
         * getPanel returned null or the editor is not a JPanel.
         */
        private void updatePayload() {
            ConfigurationItemType cmd = getConfCommand();
            currentPayloadPanel = getPanel(cmd);
            if (currentPayloadPanel != null && (currentPayloadPanel instanceof JPanel)) {
                jScrollPanePayloadSetup.setViewportView((JPanel) currentPayloadPanel);
                PayloadSetup.setVisible(true);
            } else {
                jScrollPanePayloadSetup.setViewportView(null);
                PayloadSetup.setVisible(false);
            }
            // The container's content changed after layout, so it is revalidated to lay out the
            // new editor.
            revalidate();
        }

        /**
         * Checks run in order: a missing transmitter is reported before a missing selection. Types
         * without an editor are sent with only the message type set.
         */
        private void transmitFrame() throws ProtocolPartException {
            if (transmitter == null) {
                throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "No transmitter set");
            }
            ConfigurationItemType cmd = getConfCommand();
            if (cmd == null) {
                throw new ProtocolPartException(ProtocolPartException.ErrorCode.TRANSMIT_FAILURE, "No command selected");
            }
            ConfigurationItem confItem = new ConfigurationItem();
            confItem.setMessageType(cmd);
            if (currentPayloadPanel != null) {
                // Whatever the editor returns is passed on unchanged, including null, which
                // SetDebugTunnelConfig returns for input it cannot parse.
                confItem.setPayload(currentPayloadPanel.getPayload());
            }
            // The telegram is addressed to the gateway's Configuration SAP and carries the
            // ConfigurationItem as its payload.
            SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
            tg.setDestSAP(GatewaySapId.Configuration);
            tg.setSmartAMMPayload(confItem);
            
            if (transmitter != null) {
                transmitter.transmit(tg);
            }
            
        }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel PayloadSetup;
    private javax.swing.JButton btnTransmit;
    /**
     * Entries are EnumHexElement objects built by setConfCommands.
     */
    private javax.swing.JComboBox cmdConfCommand;
    private javax.swing.JPanel configurationCmdPanel;
    private javax.swing.JScrollPane jScrollPanePayloadSetup;
    private javax.swing.JLabel lblCommand;
    // End of variables declaration//GEN-END:variables
}
