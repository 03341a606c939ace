package com.belrarix.amm.client.gui.tools.configuration;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.amm.gateway.config.UplinkFlashQueueConfiguration;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;

/**
 * Payload editor for UplinkFlashQueueEnabled: one check box that turns the gateway's uplink flash
 * queue on or off.
 */
public class UplinkQueueEnabled extends javax.swing.JPanel implements IConfPayloadPanel {

	/**
	 * Creates new form UplinkQueueEnabled
	 */
	public UplinkQueueEnabled() {
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jCheckBoxEnabled = new javax.swing.JCheckBox();

		setBorder(javax.swing.BorderFactory.createTitledBorder("Set Uplink Flash Queue"));

		// Checked by default, so the item turns the queue on unless the user clears the box.
		jCheckBoxEnabled.setSelected(true);
		jCheckBoxEnabled.setText("Uplink flash queue enabled");
		jCheckBoxEnabled.setName("jCheckBoxEnabled"); // NOI18N

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(40, 40, 40)
				.addComponent(jCheckBoxEnabled)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addComponent(jCheckBoxEnabled)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Never null: the check box holds no value that can be wrong.
	 */
	@Override
	public IProtocolPart getPayload() {
		UplinkFlashQueueConfiguration config = new UplinkFlashQueueConfiguration();
		config.setEnabled(jCheckBoxEnabled.isSelected());
		return config;
	}

	/**
	 * Left empty because this panel is mapped to a single item type.
	 */
	@Override
	public void setParam(ConfigurationItemType cmd) {

	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JCheckBox jCheckBoxEnabled;
	// End of variables declaration//GEN-END:variables
}
