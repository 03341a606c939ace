package com.belrarix.amm.client.gui.tools.zcl;

import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.ReadAttributeResponseRecord;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Write Attributes variant of the read panel. It reuses the inherited attribute-set and
 * attribute selectors and the remove and notify logic, but builds write attribute records (a
 * ReadAttributeResponseRecord of WriteAttributes, which has no status) from a value in the
 * attribute's data type.
 */
public class WriteAttributesPanel extends ReadAttributesPanel
{
	private static Logger log = LoggerFactory.getLogger(WriteAttributesPanel.class);

	/**
	 * This list is separate from the parent's list. getRecords is overridden to return it, so the
	 * inherited remove and notify code act on these records.
	 */
	private LinkedList<ReadAttributeResponseRecord> records = new LinkedList<ReadAttributeResponseRecord>();

	private JLabel lblValue;
	private JTextField txtValue;

	/**
	 * Creates new form WriteAttributesPanel
	 */
	public WriteAttributesPanel()
	{
		// The parent constructor has already run its own initComponents; this one replaces its
		// components.
		initComponents();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents()
	{
		// Drops the parent's components, whose fields are assigned anew below.
		removeAll();
		lblAttributeSet = new JLabel();
		jComboBoxAttributeSet = new JComboBox();
		lblAttributeId = new JLabel();
		jComboBoxAttributeId = new JComboBox();
		lblValue = new JLabel();
		txtValue = new JTextField();
		btnAdd = new JButton();
		btnRemoveLast = new JButton();

		setBorder(BorderFactory.createTitledBorder("Write Attributes"));

		lblAttributeSet.setText("Attribute Set:");
		lblAttributeSet.setName("lblAttributeSet"); // NOI18N

		jComboBoxAttributeSet.setName("jComboBoxAttributeSet"); // NOI18N
		jComboBoxAttributeSet.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jComboBoxAttributeSetActionPerformed(evt);
			}
		});

		lblAttributeId.setText("Attribute Id:");
		lblAttributeId.setName("lblAttributeId"); // NOI18N

		jComboBoxAttributeId.setName("jComboBoxAttributeId"); // NOI18N

		lblValue.setText("Value:");
		lblValue.setName("lblValue"); // NOI18N

		txtValue.setText("0");
		txtValue.setName("txtValue"); // NOI18N

		btnAdd.setText("Add Entry");
		btnAdd.setName("btnAdd"); // NOI18N
		btnAdd.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnAddActionPerformed(evt);
			}
		});

		btnRemoveLast.setText("Remove Last Entry");
		btnRemoveLast.setName("btnRemoveLast"); // NOI18N
		btnRemoveLast.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnRemoveLastActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(lblAttributeSet).addComponent(lblAttributeId).addComponent(lblValue))
										.addGap(18, 18, 18)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(jComboBoxAttributeSet, 0, 205, Short.MAX_VALUE)
												.addComponent(jComboBoxAttributeId, 0, 205, Short.MAX_VALUE)
												.addComponent(txtValue, GroupLayout.DEFAULT_SIZE, 205, Short.MAX_VALUE)))
								.addGroup(layout.createSequentialGroup()
										.addComponent(btnAdd, GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE)
										.addGap(18, 18, 18)
										.addComponent(btnRemoveLast, GroupLayout.PREFERRED_SIZE, 141, GroupLayout.PREFERRED_SIZE)))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblAttributeSet)
								.addComponent(jComboBoxAttributeSet, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblAttributeId)
								.addComponent(jComboBoxAttributeId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblValue)
								.addComponent(txtValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(btnAdd).addComponent(btnRemoveLast))
						.addContainerGap()));
	}

	/**
	 * Builds one record from the form and appends it. Without an attribute nothing is added; on a
	 * value that does not fit the attribute's data type nothing is added, no listener is told, and
	 * a dialog is shown.
	 */
	private void btnAddActionPerformed(ActionEvent evt)
	{
		ZclAttribute attr = getAttribute();
		if (attr == null)
			return;
		try
		{
			ReadAttributeResponseRecord record = new ReadAttributeResponseRecord(ZclCommand.WriteAttributes);
			record.setAttribute(attr);
			record.setValue(txtValue.getText());
			records.add(record);
			informZclPayloadChange();
		} catch (ProtocolPartException e)
		{
			log.debug("Failed parsing value: " + e.getMessage());
			JOptionPane.showMessageDialog(this, "Invalid value for " + attr + " (" + attr.getDataType() + ")");
		}
	}

	/**
	 * Exposes this panel's record list in place of the parent's ReadAttributeRecord list.
	 */
	@Override
	protected LinkedList<? extends AbstractZclData> getRecords()
	{
		return records;
	}
}
