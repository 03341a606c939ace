package com.belrarix.amm.client.gui.tools.configuration;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.gateway.config.TimeZoneStringConfiguration;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Payload editor for TimeZoneStringConfig, holding the gateway's time zone as a POSIX TZ string.
 */
public class SetTimeZoneStringConfig extends javax.swing.JPanel implements IConfPayloadPanel {

	private static Logger log = LoggerFactory.getLogger(SetTimeZoneStringConfig.class);

	/**
	 * Creates new form SetTimeZoneStringConfig
	 */
	public SetTimeZoneStringConfig() {
		initComponents();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jLabelTimeZone = new javax.swing.JLabel();
		txtTimeZone = new javax.swing.JTextField();
		jLabelHint = new javax.swing.JLabel();

		setBorder(javax.swing.BorderFactory.createTitledBorder("Set Time Zone String"));

		jLabelTimeZone.setText("Time Zone");
		jLabelTimeZone.setName("jLabelTimeZone"); // NOI18N

		// Prefilled default (Central European Time), sent unchanged unless the user edits it.
		txtTimeZone.setText("CET-1CEST,M3.5.0,M10.5.0/3");
		txtTimeZone.setName("txtTimeZone"); // NOI18N

		jLabelHint.setText("POSIX TZ format: std offset dst,start,end");
		jLabelHint.setName("jLabelHint"); // NOI18N

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(40, 40, 40)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabelTimeZone)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(txtTimeZone, javax.swing.GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE))
					.addComponent(jLabelHint))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelTimeZone)
					.addComponent(txtTimeZone, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jLabelHint)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Returns null when the configuration rejects the string (empty, or longer than 63
	 * characters). The string itself is not checked against the TZ syntax. The error is logged,
	 * and the caller still transmits.
	 */
	@Override
	public IProtocolPart getPayload() {
		TimeZoneStringConfiguration config = new TimeZoneStringConfiguration();
		try {
			config.setTimeZone(txtTimeZone.getText());
			return config;
		} catch (ProtocolPartException ex) {
			log.warn("Cannot set time zone config data: {}", ex.getMessage());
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
	private javax.swing.JLabel jLabelHint;
	private javax.swing.JLabel jLabelTimeZone;
	private javax.swing.JTextField txtTimeZone;
	// End of variables declaration//GEN-END:variables
}
