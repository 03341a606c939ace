package com.belrarix.amm.client.gui.tools.zcl;

import com.belrarix.amm.client.gui.tools.EnumHexElement;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.ReadAttributeResponseRecord;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl;
import com.belrarix.protocol.zigbee.zcl.resources.ZclStatus;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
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
 * The Read Attributes Response variant of the read panel. It reuses the inherited attribute-set
 * and attribute selectors and the remove and notify logic, but builds ReadAttributeResponseRecord
 * entries from a status and, for Success, a value in the attribute's data type.
 */
public class ReadAttributesRspPanel extends ReadAttributesPanel
{
	private static Logger log = LoggerFactory.getLogger(ReadAttributesRspPanel.class);

	/**
	 * This list is separate from the parent's list. getRecords is overridden to return it, so the
	 * inherited remove and notify code act on these records.
	 */
	private LinkedList<ReadAttributeResponseRecord> records = new LinkedList<ReadAttributeResponseRecord>();

	private JComboBox jComboBoxStatus;
	private JLabel lblStatus;
	private JLabel lblValue;
	private JTextField txtValue;

	/**
	 * Creates new form ReadAttributesRspPanel
	 */
	public ReadAttributesRspPanel()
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
		lblStatus = new JLabel();
		jComboBoxStatus = new JComboBox();
		lblValue = new JLabel();
		txtValue = new JTextField();
		btnAdd = new JButton();
		btnRemoveLast = new JButton();

		setBorder(BorderFactory.createTitledBorder("Read Attributes Response"));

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

		lblStatus.setText("Status:");
		lblStatus.setName("lblStatus"); // NOI18N

		jComboBoxStatus.setModel(setStatusCodes());
		jComboBoxStatus.setName("jComboBoxStatus"); // NOI18N
		// Only Success carries a value, so the value field is enabled for it alone.
		jComboBoxStatus.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jComboBoxStatusActionPerformed(evt);
			}
		});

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
												.addComponent(lblAttributeSet).addComponent(lblAttributeId).addComponent(lblStatus).addComponent(lblValue))
										.addGap(18, 18, 18)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(jComboBoxAttributeSet, 0, 205, Short.MAX_VALUE)
												.addComponent(jComboBoxAttributeId, 0, 205, Short.MAX_VALUE)
												.addComponent(jComboBoxStatus, 0, 205, Short.MAX_VALUE)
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
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblStatus)
								.addComponent(jComboBoxStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblValue)
								.addComponent(txtValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(btnAdd).addComponent(btnRemoveLast))
						.addContainerGap()));
	}

	/**
	 * Lists every status code, with Success selected.
	 */
	private ComboBoxModel setStatusCodes()
	{
		DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
		for (ZclStatus status : ZclStatus.values())
		{
			EnumHexElement element = new EnumHexElement(status, status.value(), 1);
			myCombo.addElement(element);
			if (status == ZclStatus.Success)
			{
				myCombo.setSelectedItem(element);
			}
		}
		return myCombo;
	}

	private ZclStatus getStatus()
	{
		return EnumHexElement.getSelectedElement(jComboBoxStatus, ZclStatus.class);
	}

	/**
	 * A response goes the other way from the read it answers, and carries the attributes of the
	 * side that was read: the parent's choice of side is made for the opposite direction.
	 */
	@Override
	public void setZclParams(ZclCommand zclCommand, ZclClusterId clusterId, ZclFrameControl.Direction direction, ManufacturerCode manufacturerCode)
	{
		ZclFrameControl.Direction readDirection = ZclFrameControl.Direction.server2client.equals(direction) ? ZclFrameControl.Direction.client2server
				: ZclFrameControl.Direction.server2client;
		super.setZclParams(zclCommand, clusterId, readDirection, manufacturerCode);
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
		ZclStatus status = getStatus();
		try
		{
			ReadAttributeResponseRecord record = new ReadAttributeResponseRecord();
			record.setAttribute(attr);
			record.setStatus(status == null ? ZclStatus.Success : status);
			if (status == null || status == ZclStatus.Success)
			{
				// For example "60" for a UInt24, "Yes" for a Boolean, text for a string, and hex
				// digits for a bitmap or enum.
				record.setValue(txtValue.getText());
			}
			records.add(record);
			informZclPayloadChange();
		} catch (ProtocolPartException e)
		{
			log.debug("Failed parsing value: " + e.getMessage());
			JOptionPane.showMessageDialog(this, "Invalid value for " + attr + " (" + attr.getDataType() + ")");
		}
	}

	private void jComboBoxStatusActionPerformed(ActionEvent evt)
	{
		ZclStatus status = getStatus();
		txtValue.setEnabled(status == null || status == ZclStatus.Success);
	}

	/**
	 * Exposes this panel's ReadAttributeResponseRecord list in place of the parent's
	 * ReadAttributeRecord list.
	 */
	@Override
	protected LinkedList<? extends AbstractZclData> getRecords()
	{
		return records;
	}
}
