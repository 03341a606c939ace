package com.belrarix.amm.client.gui.tools.zcl;

import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.ConfigureReportingRecord;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclReportingDirection;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

/**
 * The Read Reporting Configuration variant of the read panel. It reuses the inherited
 * attribute-set and attribute selectors and the remove and notify logic, but builds
 * ConfigureReportingRecord entries of ReadReportingConfiguration, which hold the reporting
 * direction and the attribute id alone.
 */
public class ReadReportingConf extends ReadAttributesPanel
{
	/**
	 * This list is separate from the parent's list. getRecords is overridden to return it, so the
	 * inherited remove and notify code act on these records.
	 */
	private LinkedList<ConfigureReportingRecord> records = new LinkedList<ConfigureReportingRecord>();

	private JComboBox jComboBoxDirection;
	private JLabel lblDirection;

	/**
	 * Creates new form ReadReportingConf
	 */
	public ReadReportingConf()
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
		lblDirection = new JLabel();
		jComboBoxDirection = new JComboBox();
		btnAdd = new JButton();
		btnRemoveLast = new JButton();

		setBorder(BorderFactory.createTitledBorder("Read Reporting Configuration"));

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

		lblDirection.setText("Direction:");
		lblDirection.setName("lblDirection"); // NOI18N

		// AttributeReported, the first, is selected: the configuration of the reports the
		// receiver sends.
		jComboBoxDirection.setModel(new DefaultComboBoxModel(ZclReportingDirection.values()));
		jComboBoxDirection.setName("jComboBoxDirection"); // NOI18N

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
												.addComponent(lblAttributeSet).addComponent(lblAttributeId).addComponent(lblDirection))
										.addGap(18, 18, 18)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(jComboBoxAttributeSet, 0, 205, Short.MAX_VALUE)
												.addComponent(jComboBoxAttributeId, 0, 205, Short.MAX_VALUE)
												.addComponent(jComboBoxDirection, 0, 205, Short.MAX_VALUE)))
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
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblDirection)
								.addComponent(jComboBoxDirection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(btnAdd).addComponent(btnRemoveLast))
						.addContainerGap()));
	}

	/**
	 * Appends a record of the selected attribute and direction; without an attribute nothing is
	 * added and the listener is not called.
	 */
	private void btnAddActionPerformed(ActionEvent evt)
	{
		ZclAttribute attr = getAttribute();
		if (attr == null)
			return;
		ConfigureReportingRecord record = new ConfigureReportingRecord(ZclCommand.ReadReportingConfiguration);
		record.setReportingDirection((ZclReportingDirection) jComboBoxDirection.getSelectedItem());
		record.setAttribute(attr);
		records.add(record);
		informZclPayloadChange();
	}

	/**
	 * Exposes this panel's ConfigureReportingRecord list in place of the parent's
	 * ReadAttributeRecord list.
	 */
	@Override
	protected LinkedList<? extends AbstractZclData> getRecords()
	{
		return records;
	}
}
