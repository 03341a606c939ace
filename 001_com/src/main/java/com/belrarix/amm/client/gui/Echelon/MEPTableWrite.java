package com.belrarix.amm.client.gui.Echelon;

import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.echelon.MEPRequestFrame;
import com.belrarix.protocol.echelon.resources.MEPRequestCode;
import com.belrarix.protocol.echelon.resources.MEPTableId;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Panel that builds one PartialTableWrite from the form and sends it through the transmitter given
 * to setTransmitter. Nothing is sent while that transmitter is null. The send button is the field
 * btnSendTableRead.
 */
public class MEPTableWrite extends JPanel {

	// Some reference to our transmitter
	private IProtocolPartTransmitter transmitter = null;
	private JButton btnSendTableRead;
	private JComboBox jComboBoxTableId;
	private JLabel lblByteOffset;
	private JLabel lblData;
	private JLabel lblTableId;
	private JTextField txtByteOffset;
	private JTextField txtData;

	/**
	 * Creates new form MEPTableWrite
	 */
	public MEPTableWrite() {
		initComponents();
	}

	public void setTransmitter(IProtocolPartTransmitter transmitter) {
		this.transmitter = transmitter;
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		lblTableId = new JLabel();
		jComboBoxTableId = new JComboBox<>();
		lblByteOffset = new JLabel();
		txtByteOffset = new JTextField();
		txtData = new JTextField();
		lblData = new JLabel();
		btnSendTableRead = new JButton();

		setBorder(BorderFactory.createTitledBorder("MEP Table Write"));

		lblTableId.setText("Table Id:");
		lblTableId.setName("lblTableId"); // NOI18N

		jComboBoxTableId.setModel(getTableIds());
		jComboBoxTableId.setName("jComboBoxTableId"); // NOI18N

		lblByteOffset.setText("Byte Offset:");
		lblByteOffset.setName("lblByteOffset"); // NOI18N

		// These starting values are sent as typed if the user leaves them unchanged.
		txtByteOffset.setText("67");
		txtByteOffset.setToolTipText("");
		txtByteOffset.setName("txtByteOffset"); // NOI18N

		txtData.setText("1111");
		txtData.setToolTipText("");
		txtData.setName("txtData"); // NOI18N

		lblData.setText("Data:");
		lblData.setName("lblData"); // NOI18N

		btnSendTableRead.setText("Send");
		btnSendTableRead.setName("btnSendTableRead"); // NOI18N
		btnSendTableRead.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSendTableReadActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(lblTableId)
						.addGap(37, 37, 37)
						.addComponent(jComboBoxTableId, 0, 324, Short.MAX_VALUE))
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(lblByteOffset)
							.addComponent(lblData))
						.addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(txtData, GroupLayout.DEFAULT_SIZE, 326, Short.MAX_VALUE)
							.addComponent(txtByteOffset, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)))
					.addComponent(btnSendTableRead, GroupLayout.Alignment.TRAILING))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(lblTableId)
					.addComponent(jComboBoxTableId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(lblByteOffset)
					.addComponent(txtByteOffset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(txtData, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(lblData))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnSendTableRead)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}// </editor-fold>//GEN-END:initComponents

	// The button to send a table write
	private void btnSendTableReadActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnSendTableReadActionPerformed
		// Manually create a request from the GUI
		MEPRequestFrame req = new MEPRequestFrame();
		// Unlike the read panel, transmit runs directly in this click handler on the event
		// dispatch thread rather than through invokeLater, so the handler waits for it to return.
		req.setRequestCode(MEPRequestCode.PartialTableWrite);
		// The offset must be a decimal integer. Integer.parseInt throws NumberFormatException
		// otherwise, and this happens even when no transmitter is set.
		req.setOffset(Integer.parseInt(txtByteOffset.getText()));
		// The table id goes in together with the data text through setRequestPayload rather than
		// setTableId, so how the text becomes the payload is decided there.
		req.setRequestPayload(txtData.getText(), (MEPTableId) jComboBoxTableId.getSelectedItem());

		// Only send if a transmitter is set
		if(transmitter != null) {
			try {
				transmitter.transmit(MEPTableRead.request(req));
			} catch(ProtocolPartException ex) {
				// Only a fixed text is shown; the exception's own message is not.
				JOptionPane.showMessageDialog(null, "Failed to transmit table write");
			}
		}
	}// GEN-LAST:event_btnSendTableReadActionPerformed

	// Get a list of all the table Id's in an easy to manipulate presented manner
	private ComboBoxModel getTableIds() {
		// Same list as the read panel: every MEPTableId in enum order, so the cast of
		// getSelectedItem to MEPTableId holds. MT50 is preselected.
		DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
		for(MEPTableId id : MEPTableId.values()) {
			myCombo.addElement(id);
		}

		myCombo.setSelectedItem(MEPTableId.MT50);
		return myCombo;
	}
}
