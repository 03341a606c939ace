/*
 * Edits the debug tunnel server name and port and turns them into a DebugTunnelServerConfiguration
 * payload when GwConfigurationPanel asks for one. The text fields hold default values from
 * construction onward, and getPayload reads them on each call, so the payload reflects whatever is
 * typed at the moment Transmit is pressed.
 */
package com.belrarix.amm.client.gui.tools.configuration;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.gateway.config.DebugTunnelServerConfiguration;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetDebugTunnelConfig extends javax.swing.JPanel implements IConfPayloadPanel {

    /**
     * Receives the reason when getPayload cannot build a configuration; this panel shows the user
     * no message of its own.
     */
    private static Logger log = LoggerFactory.getLogger(SetDebugTunnelConfig.class);
    
    /**
     * Creates new form SetDebugTunnelConfig
     */
    public SetDebugTunnelConfig() {
        initComponents();
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelPortNo = new javax.swing.JLabel();
        jLabelServerName = new javax.swing.JLabel();
        txtServerName = new javax.swing.JTextField();
        txtPortNo = new javax.swing.JTextField();

        setBorder(javax.swing.BorderFactory.createTitledBorder("Set Debug Tunnel Server"));

        jLabelPortNo.setText("Port Number");
        jLabelPortNo.setName("jLabelPortNo"); // NOI18N

        jLabelServerName.setText("Server Name");
        jLabelServerName.setName("jLabelServerName"); // NOI18N

        txtServerName.setText("sshtunnel.domain.com");
        txtServerName.setName("txtServerName"); // NOI18N

        // The port field starts at 22 and must hold a plain decimal integer for getPayload; text
        // such as "22 " with a trailing space fails Integer.parseInt, which does not trim.
        txtPortNo.setText("22");
        txtPortNo.setName("txtPortNo"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(40, 40, 40)
                        .addComponent(jLabelServerName)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtServerName, javax.swing.GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(42, 42, 42)
                        .addComponent(jLabelPortNo)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtPortNo, javax.swing.GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelPortNo)
                    .addComponent(txtPortNo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtServerName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelServerName))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    /**
     * Builds a fresh configuration from the current field texts on every call. A port that is not
     * a number, or a ProtocolPartException raised while setting the values, is logged at debug
     * level and null is returned instead of a partial configuration; port text "abc", for example,
     * yields null.
     */
    @Override
    public IProtocolPart getPayload() {
        DebugTunnelServerConfiguration config = new DebugTunnelServerConfiguration();
        try {
            config.setTunnelServerName(txtServerName.getText());
            config.setTunnelServerPort(Integer.parseInt(txtPortNo.getText()));
            return config;
        } catch (ProtocolPartException | NumberFormatException ex) {
            log.debug("Cannot set config data:", ex);
        }
        return null;
    }

    /**
     * This panel is mapped to DebugTunnelServerConfig alone in GwConfigurationPanel, so the type
     * passed in is ignored.
     */
    @Override
    public void setParam(ConfigurationItemType cmd) {

    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabelPortNo;
    private javax.swing.JLabel jLabelServerName;
    /**
     * Parsed as an int by getPayload each time a payload is built.
     */
    private javax.swing.JTextField txtPortNo;
    /**
     * Passed to the configuration as typed, without trimming.
     */
    private javax.swing.JTextField txtServerName;
    // End of variables declaration//GEN-END:variables
}
