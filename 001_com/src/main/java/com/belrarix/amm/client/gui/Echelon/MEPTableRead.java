package com.belrarix.amm.client.gui.Echelon;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.sequence.GenericSequenceTask;
import com.belrarix.protocol.AbstractMemoryMap;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.echelon.EchelonRequestGenerator;
import com.belrarix.protocol.echelon.MEPAppLayer;
import com.belrarix.protocol.echelon.MEPRequestFrame;
import com.belrarix.protocol.echelon.resources.MEPRequestCode;
import com.belrarix.protocol.echelon.resources.MEPTableId;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * Panel that builds MEP table read requests from the form. Single reads go out through the
 * transmitter given to setTransmitter and are dropped while it is null. Whole-table reads are
 * scheduled as a sequence task and do not use that field.
 */
public class MEPTableRead extends JPanel {

	// Some reference to our transmitter
	private IProtocolPartTransmitter transmitter = null;
	private JButton btnSendTableRead;
	private JButton btnSendTableRead1;
	private JCheckBox jCheckBoxReadEntireTable;
	private JComboBox jComboBoxTableId;
	private JLabel lblByteCount;
	private JLabel lblByteOffset;
	private JLabel lblTableId;
	private JTextField txtByteCount;
	private JTextField txtByteOffset;

	/**
	 * Creates new form MEPTableRead
	 */
	public MEPTableRead() {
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
		txtByteCount = new JTextField();
		lblByteCount = new JLabel();
		btnSendTableRead = new JButton();
		jCheckBoxReadEntireTable = new JCheckBox();
		btnSendTableRead1 = new JButton();

		setBorder(BorderFactory.createTitledBorder("MEP Table Read"));

		lblTableId.setText("Table Id:");
		lblTableId.setName("lblTableId"); // NOI18N

		jComboBoxTableId.setModel(getTableIds());
		jComboBoxTableId.setName("jComboBoxTableId"); // NOI18N

		lblByteOffset.setText("Byte Offset:");
		lblByteOffset.setName("lblByteOffset"); // NOI18N

		txtByteOffset.setText("0");
		txtByteOffset.setToolTipText("");
		txtByteOffset.setName("txtByteOffset"); // NOI18N

		txtByteCount.setText("1");
		txtByteCount.setToolTipText("");
		txtByteCount.setName("txtByteCount"); // NOI18N

		lblByteCount.setText("Byte Count:");
		lblByteCount.setName("lblByteCount"); // NOI18N

		btnSendTableRead.setText("Send");
		btnSendTableRead.setName("btnSendTableRead"); // NOI18N
		btnSendTableRead.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSendTableReadActionPerformed(evt);
			}
		});

		jCheckBoxReadEntireTable.setText("Read Entire Table");
		jCheckBoxReadEntireTable.setToolTipText("");
		jCheckBoxReadEntireTable.setName("jCheckBoxReadEntireTable"); // NOI18N
		jCheckBoxReadEntireTable.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				jCheckBoxReadEntireTableActionPerformed(evt);
			}
		});

		btnSendTableRead1.setText("Send 10 times");
		btnSendTableRead1.setToolTipText("For load debugging only");
		btnSendTableRead1.setName("btnSendTableRead1"); // NOI18N
		btnSendTableRead1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSendTableRead1ActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addGroup(layout.createSequentialGroup()
										.addComponent(lblTableId)
										.addGap(37, 37, 37)
										.addComponent(jComboBoxTableId, GroupLayout.PREFERRED_SIZE, 324, GroupLayout.PREFERRED_SIZE))
										.addGroup(layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(lblByteOffset)
														.addComponent(lblByteCount))
														.addGap(18, 18, 18)
														.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
																.addComponent(txtByteCount)
																.addComponent(txtByteOffset, GroupLayout.DEFAULT_SIZE, 66, Short.MAX_VALUE))
																.addGap(37, 37, 37)
																.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																		.addComponent(btnSendTableRead1, GroupLayout.Alignment.TRAILING)
																		.addComponent(jCheckBoxReadEntireTable, GroupLayout.Alignment.TRAILING))
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																		.addComponent(btnSendTableRead)))
																		.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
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
										.addComponent(txtByteOffset, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(jCheckBoxReadEntireTable))
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(txtByteCount, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(lblByteCount)
												.addComponent(btnSendTableRead1)
												.addComponent(btnSendTableRead))
												.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
	}// </editor-fold>//GEN-END:initComponents

	// The button to send a table read
	private void btnSendTableReadActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnSendTableReadActionPerformed
		// Unchecked sends one PartialTableRead for the typed offset and count. Checked reads the
		// whole table and uses only the count field.
		if(!jCheckBoxReadEntireTable.isSelected()) {
			sendSingleReq();
		} else {
			sendMultipleReq();
		}
	}// GEN-LAST:event_btnSendTableReadActionPerformed

	private void jCheckBoxReadEntireTableActionPerformed(ActionEvent evt) {// GEN-FIRST:event_jCheckBoxReadEntireTableActionPerformed
		// The offset field is disabled in whole-table mode because sendMultipleReq never reads it.
		// The count field stays enabled since it is still passed to readTable.
		txtByteOffset.setEnabled(!jCheckBoxReadEntireTable.isSelected());
	}// GEN-LAST:event_jCheckBoxReadEntireTableActionPerformed

	private void btnSendTableRead1ActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnSendTableRead1ActionPerformed
		// For load debugging ...
		for(int i = 0; i < 10; i++) {
			// Each pass re-parses the fields and queues its own invokeLater, so the ten transmits
			// run one after another on the event thread after this handler returns.
			sendSingleReq();
		}
	}// GEN-LAST:event_btnSendTableRead1ActionPerformed

	private void sendSingleReq() {
		// Manually create a request from the GUI
		final MEPRequestFrame req = new MEPRequestFrame();
		req.setRequestCode(MEPRequestCode.PartialTableRead);
		req.setTableId((MEPTableId) jComboBoxTableId.getSelectedItem());
		// Both fields must hold decimal integers, or Integer.parseInt throws
		// NumberFormatException. Parsing happens before the transmitter check, so it throws even
		// when nothing would be sent.
		req.setOffset(Integer.parseInt(txtByteOffset.getText()));
		req.setCount(Integer.parseInt(txtByteCount.getText()));

		// Only send if a transmitter is set
		if(transmitter != null) {
			// Defer the transmit to the Swing event queue
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						// This runs on the event dispatch thread after the current event finishes.
						// req was filled from the fields at click time, so later edits do not
						// change it.
						transmitter.transmit(request(req));
					} catch(ProtocolPartException ex) {
						JOptionPane.showMessageDialog(null, "Failed to transmit table read");
					}
				}
			});
		}
	}

	private void sendMultipleReq() {
		final MEPTableId tableId = (MEPTableId) jComboBoxTableId.getSelectedItem();

		try {
			// The frames come from readTable for the chosen table and the typed count. Each
			// carries its own offset and count, which the step name records. A non-numeric count
			// throws NumberFormatException, which the catch below does not list.
			List<MEPRequestFrame> reqList = EchelonRequestGenerator.readTable(tableId, Integer.parseInt(txtByteCount.getText()), new AbstractMemoryMap[0]);
			GenericSequenceTask task = new GenericSequenceTask("Read MEP table " + tableId, "");

			for(final MEPRequestFrame req : reqList) {
				task.add("Read MEP table " + tableId + " offset: " + req.getOffset() + " count: " + req.getCount(), request(req), "", 10, 2000);
			}

			task.schedule(0);

		} catch(SequenceException | ProtocolPartException ex) {
			// Failures from building or scheduling the task are shown with their own message,
			// unlike the fixed text used for single reads.
			JOptionPane.showMessageDialog(null, ex.getMessage());
		}
	}

	/**
	 * @return the request as the MEP application message (telegram type MEP_APP) that the
	 *         transmitter sends as it is and the gateway server passes to the meter
	 */
	static MEPAppLayer request(MEPRequestFrame req) {
		MEPAppLayer mep = new MEPAppLayer();
		mep.setPayload(req);
		return mep;
	}

	// Get a list of all the table Id's in an easy to manipulate presented manner
	private ComboBoxModel getTableIds() {
		// Holds every MEPTableId in enum order. Because only enum values are added, the casts of
		// getSelectedItem to MEPTableId hold.
		DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
		for(MEPTableId id : MEPTableId.values()) {
			myCombo.addElement(id);
		}

		// MT50 is preselected, so a read can be sent without touching the combo box.
		myCombo.setSelectedItem(MEPTableId.MT50);
		return myCombo;
	}
}
