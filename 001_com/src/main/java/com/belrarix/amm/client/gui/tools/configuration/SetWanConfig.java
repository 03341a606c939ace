package com.belrarix.amm.client.gui.tools.configuration;

import com.belrarix.amm.gateway.config.LinkMode;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.gateway.config.WanConfiguration;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Payload editor for EthernetWANConfig and GPRS_Service, which share one layout: access point
 * name, server name and port, link mode and timeout. setParam tells the two apart: the Ethernet WAN
 * has no access point name and a reconnect timeout, GPRS an idle timeout.
 */
public class SetWanConfig extends javax.swing.JPanel implements IConfPayloadPanel {

	private static Logger log = LoggerFactory.getLogger(SetWanConfig.class);

	/**
	 * The item type this panel edits; GPRS_Service until setParam says otherwise.
	 */
	private ConfigurationItemType itemType = ConfigurationItemType.GPRS_Service;

	/**
	 * Creates new form SetWanConfig
	 */
	public SetWanConfig() {
		initComponents();
		// Needs initComponents to have created the labels and fields it shows or hides.
		setParam(itemType);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jLabelApn = new javax.swing.JLabel();
		txtApn = new javax.swing.JTextField();
		jLabelServerName = new javax.swing.JLabel();
		txtServerName = new javax.swing.JTextField();
		jLabelPortNo = new javax.swing.JLabel();
		txtPortNo = new javax.swing.JTextField();
		jLabelLinkMode = new javax.swing.JLabel();
		cmbLinkMode = new javax.swing.JComboBox();
		jLabelTimeout = new javax.swing.JLabel();
		txtTimeout = new javax.swing.JTextField();

		setBorder(javax.swing.BorderFactory.createTitledBorder("Set WAN Configuration"));

		jLabelApn.setText("Access Point Name");
		jLabelApn.setName("jLabelApn"); // NOI18N

		txtApn.setName("txtApn"); // NOI18N

		jLabelServerName.setText("Server Name");
		jLabelServerName.setName("jLabelServerName"); // NOI18N

		txtServerName.setName("txtServerName"); // NOI18N

		jLabelPortNo.setText("Port Number");
		jLabelPortNo.setName("jLabelPortNo"); // NOI18N

		txtPortNo.setName("txtPortNo"); // NOI18N

		jLabelLinkMode.setText("Link Mode");
		jLabelLinkMode.setName("jLabelLinkMode"); // NOI18N

		cmbLinkMode.setModel(setLinkModes());
		cmbLinkMode.setName("cmbLinkMode"); // NOI18N

		jLabelTimeout.setText("Timeout");
		jLabelTimeout.setName("jLabelTimeout"); // NOI18N

		txtTimeout.setText("0");
		txtTimeout.setName("txtTimeout"); // NOI18N

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jLabelApn)
					.addComponent(jLabelServerName)
					.addComponent(jLabelPortNo)
					.addComponent(jLabelLinkMode)
					.addComponent(jLabelTimeout))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(txtApn, javax.swing.GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)
					.addComponent(txtServerName, javax.swing.GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)
					.addComponent(txtPortNo, javax.swing.GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)
					.addComponent(cmbLinkMode, 0, 181, Short.MAX_VALUE)
					.addComponent(txtTimeout, javax.swing.GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelApn)
					.addComponent(txtApn, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelServerName)
					.addComponent(txtServerName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelPortNo)
					.addComponent(txtPortNo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelLinkMode)
					.addComponent(cmbLinkMode, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelTimeout)
					.addComponent(txtTimeout, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Lists every link mode except Unknown, which is no mode to configure. Disabled, the first, is
	 * selected.
	 */
	private ComboBoxModel setLinkModes() {
		DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
		for (LinkMode linkMode : LinkMode.values()) {
			if (linkMode != LinkMode.Unknown) {
				myCombo.addElement(linkMode);
			}
		}
		return myCombo;
	}

	/**
	 * EthernetWANConfig hides the access point name, which is then sent empty; any other type is
	 * edited as GPRS_Service.
	 */
	@Override
	public void setParam(ConfigurationItemType cmd) {
		itemType = cmd == ConfigurationItemType.EthernetWANConfig ? cmd : ConfigurationItemType.GPRS_Service;
		boolean ethernet = itemType == ConfigurationItemType.EthernetWANConfig;
		setBorder(javax.swing.BorderFactory.createTitledBorder(ethernet ? "Set Ethernet WAN Configuration" : "Set GPRS Service"));
		jLabelApn.setVisible(!ethernet);
		txtApn.setVisible(!ethernet);
		jLabelTimeout.setText(ethernet ? "Reconnect Timeout (ms)" : "Idle Timeout");
	}

	/**
	 * Returns null when the port or timeout is not a plain integer, or when the configuration
	 * rejects a value (a name too long, a number out of range). The error is logged, and the
	 * caller still transmits.
	 */
	@Override
	public IProtocolPart getPayload() {
		WanConfiguration config = new WanConfiguration();
		try {
			config.setAccessPointName(itemType == ConfigurationItemType.EthernetWANConfig ? "" : txtApn.getText());
			config.setServerName(txtServerName.getText());
			config.setServerPort(Integer.parseInt(txtPortNo.getText()));
			config.setLinkMode((LinkMode) cmbLinkMode.getSelectedItem());
			config.setTimeout(Integer.parseInt(txtTimeout.getText()));
			return config;
		} catch (ProtocolPartException | NumberFormatException ex) {
			log.warn("Cannot set {} data: {}", itemType, ex.getMessage());
		}
		return null;
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JComboBox cmbLinkMode;
	private javax.swing.JLabel jLabelApn;
	private javax.swing.JLabel jLabelLinkMode;
	private javax.swing.JLabel jLabelPortNo;
	private javax.swing.JLabel jLabelServerName;
	private javax.swing.JLabel jLabelTimeout;
	private javax.swing.JTextField txtApn;
	private javax.swing.JTextField txtPortNo;
	private javax.swing.JTextField txtServerName;
	private javax.swing.JTextField txtTimeout;
	// End of variables declaration//GEN-END:variables
}
