package com.belrarix.amm.client.gui.tools.configuration;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.gateway.config.NTPServerConfiguration;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Payload editor for NTPServerConfig, holding the name of the NTP server.
 */
public class SetNTPServerConfig extends javax.swing.JPanel implements IConfPayloadPanel {

	private static Logger log = LoggerFactory.getLogger(SetNTPServerConfig.class);

	/**
	 * Creates new form SetNTPServerConfig
	 */
	public SetNTPServerConfig() {
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jLabelServerName = new javax.swing.JLabel();
		txtServerName = new javax.swing.JTextField();

		setBorder(javax.swing.BorderFactory.createTitledBorder("Set NTP Server"));

		jLabelServerName.setText("Server Name");
		jLabelServerName.setName("jLabelServerName"); // NOI18N

		// Prefilled default, sent unchanged unless the user edits it.
		txtServerName.setText("ntp.domain.com");
		txtServerName.setName("txtServerName"); // NOI18N

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(40, 40, 40)
				.addComponent(jLabelServerName)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(txtServerName, javax.swing.GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelServerName)
					.addComponent(txtServerName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Returns null when the configuration rejects the name (empty, or longer than 55 characters).
	 * The error is logged, and the caller still transmits.
	 */
	@Override
	public IProtocolPart getPayload() {
		NTPServerConfiguration config = new NTPServerConfiguration();
		try {
			config.setNTPServerName(txtServerName.getText());
			return config;
		} catch (ProtocolPartException ex) {
			log.warn("Cannot set NTP server config data: {}", ex.getMessage());
		}
		return null;
	}

	/**
	 * Left empty because this panel is mapped to a single item type.
	 */
	@Override
	public void setParam(ConfigurationItemType cmd) {

	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JLabel jLabelServerName;
	private javax.swing.JTextField txtServerName;
	// End of variables declaration//GEN-END:variables
}
