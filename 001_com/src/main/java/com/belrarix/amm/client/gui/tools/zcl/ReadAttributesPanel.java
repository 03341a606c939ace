/*
 * Builds a list of ZCL Read Attributes records in a Swing form and pushes each change to an
 * IZclPayloadListener. setZclParams loads choices for the given cluster, manufacturer code and
 * frame direction. It loads the cluster's attribute sets, whose choice then fills the attribute
 * picker, or, when there are none, the attributes directly. Add Entry appends a
 * ReadAttributeRecord for the chosen attribute and Remove Last drops the newest. After each
 * change, informZclPayloadChange wraps getRecords() in a ZclRecordsWrapper for the listener.
 * Subclasses reuse the protected components, pickers and these steps by overriding getRecords.
 */
package com.belrarix.amm.client.gui.tools.zcl;

import com.belrarix.amm.client.gui.tools.EnumHexElement;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.AbstractZclAttributeData;
import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.ReadAttributeRecord;
import com.belrarix.protocol.zigbee.zcl.ZclRecordsWrapper;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttributeSet;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadAttributesPanel extends JPanel implements IZclPayloadPanel
{
	private static Logger log = LoggerFactory.getLogger(ReadAttributesPanel.class);

	/**
	 * panel listener
	 */
	protected IZclPayloadListener listener;
	/**
	 * Filled by this class's Add handler; removal and notification read the list through
	 * getRecords, so a subclass that overrides it keeps this list out of those paths.
	 */
	private LinkedList<ReadAttributeRecord> records = new LinkedList<ReadAttributeRecord>();
	
	/**
	 * Creates new form ReadAttributesPanel
	 */ 
	public ReadAttributesPanel()
	{
		initComponents();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents()
	{

		lblAttributeId = new JLabel();
		jComboBoxAttributeId = new JComboBox();
		btnAdd = new JButton();
		btnRemoveLast = new JButton();
		lblAttributeSet = new JLabel();
		jComboBoxAttributeSet = new JComboBox();

		setBorder(BorderFactory.createTitledBorder("Read Attributes"));

		lblAttributeId.setText("Attribute Id:");
		lblAttributeId.setName("lblAttributeId"); // NOI18N

		// The attribute picker gets no listener here; its selection is read only when Add Entry is
		// pressed.
		jComboBoxAttributeId.setName("jComboBoxAttributeId"); // NOI18N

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

		lblAttributeSet.setText("Attribute Set:");
		lblAttributeSet.setName("lblAttributeSet"); // NOI18N

		jComboBoxAttributeSet.setName("jComboBoxAttributeSet"); // NOI18N
		// Choosing a set rebuilds the attribute picker from that set.
		jComboBoxAttributeSet.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jComboBoxAttributeSetActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addGroup(
														layout.createSequentialGroup().addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, 129, GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(btnRemoveLast, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
												.addGroup(
														layout.createSequentialGroup().addComponent(lblAttributeId).addGap(18, 18, 18)
																.addComponent(jComboBoxAttributeId, 0, 221, Short.MAX_VALUE))
												.addGroup(
														layout.createSequentialGroup().addComponent(lblAttributeSet)
																.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(jComboBoxAttributeSet, 0, 223, Short.MAX_VALUE))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup().addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jComboBoxAttributeSet, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(lblAttributeSet))
						.addGap(13, 13, 13)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jComboBoxAttributeId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(lblAttributeId)).addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(btnAdd).addComponent(btnRemoveLast)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}

	private void btnAddActionPerformed(ActionEvent evt)
	{
		ZclAttribute attr = getAttribute();
		// A press with no attribute chosen adds nothing and sends no notification.
		if(attr == null)
			return;
		records.add(new ReadAttributeRecord(attr));
		informZclPayloadChange();
	}

	/**
	 * Works on whatever list getRecords returns, so a subclass's override redirects it; the
	 * listener is notified even when the list was already empty and nothing was removed.
	 */
	protected void btnRemoveLastActionPerformed(ActionEvent evt)
	{
		if (getRecords().size() > 0)
			getRecords().removeLast();
		informZclPayloadChange();
	}

	protected void jComboBoxAttributeSetActionPerformed(ActionEvent evt)
	{
		setAttributesFromSet();
	}

	/**
	 * Maps the selected combo entry back to its ZclAttribute; callers treat null as no attribute
	 * chosen.
	 */
	protected ZclAttribute getAttribute()
	{
		return EnumHexElement.getSelectedElement(jComboBoxAttributeId, ZclAttribute.class);
	}
	
	protected ZclAttributeSet getAttributeSet()
	{
		return EnumHexElement.getSelectedElement(jComboBoxAttributeSet, ZclAttributeSet.class);
	}

	
	@Override
	public void setZclParams(ZclCommand zclCommand, ZclClusterId clusterId, ZclFrameControl.Direction direction, ManufacturerCode manufacturerCode)
	{
		DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
		
		//Valid for client2server side
		AbstractZclAttributeData.ZclAttributeSide side = direction.equals(ZclFrameControl.Direction.client2server)?AbstractZclAttributeData.ZclAttributeSide.ServerSide:AbstractZclAttributeData.ZclAttributeSide.ClientSide;
		
		// Example: a client2server frame asks for server-side attributes, anything else for
		// client-side. If the cluster has attribute sets, the loop is skipped and the attribute
		// picker gets an empty model, filled later by choosing a set; otherwise every attribute is
		// listed directly.
		if (!setAttributeSets(clusterId, manufacturerCode, side))
		{
			for (ZclAttribute attribute : ZclAttribute.valueOf(clusterId, manufacturerCode, side))
			{
				EnumHexElement element = new EnumHexElement(attribute, attribute.value(), 2);
				myCombo.addElement(element);
			}
		}
		
		jComboBoxAttributeId.setModel(myCombo);
		// Clears the selection after loading; records already in the list are kept.
		jComboBoxAttributeId.setSelectedItem(null);
	}
	
	/**
	 * Returns false and hides the set label and picker when the cluster, manufacturer and side
	 * have no sets; otherwise fills the set picker with no selection and returns true.
	 */
	private boolean setAttributeSets(ZclClusterId clusterId, ManufacturerCode mfgCode, AbstractZclAttributeData.ZclAttributeSide side)
	{
		List<ZclAttributeSet> list = ZclAttributeSet.valueOf(clusterId, mfgCode, side);
		lblAttributeSet.setVisible(!list.isEmpty());
		jComboBoxAttributeSet.setVisible(!list.isEmpty());
		if(list.isEmpty())
			return false;
		DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
		for (ZclAttributeSet attributeSet : list)
		{
			EnumHexElement element = new EnumHexElement(attributeSet, attributeSet.value(), 1);
			myCombo.addElement(element);
		}
		jComboBoxAttributeSet.setModel(myCombo);
		jComboBoxAttributeSet.setSelectedItem(null);
		return true;
	}
	
	/**
	 * Rebuilds the attribute picker from the chosen set; with no set chosen the picker is left
	 * with an empty model.
	 */
	private void setAttributesFromSet()
	{
		DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
		ZclAttributeSet attributeSet = getAttributeSet();
		if(attributeSet != null)
		{
			for (ZclAttribute attribute : attributeSet.getAttributes())
			{
				EnumHexElement element = new EnumHexElement(attribute, attribute.value(), 2);
				myCombo.addElement(element);
			}
		}
		jComboBoxAttributeId.setModel(myCombo);
		jComboBoxAttributeId.setSelectedItem(null);
	}

	@Override
	public void setZclPayloadListener(IZclPayloadListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Hook that decides which list Remove Last and informZclPayloadChange act on; subclasses
	 * override it to return their own records.
	 */
	protected LinkedList<? extends AbstractZclData> getRecords()
	{
		return records;
	}
	/**
	 * Protected so a subclass can rebuild these components in its own form and still use the
	 * handlers here.
	 */
	protected JLabel lblAttributeId;
	protected JLabel lblAttributeSet;
	protected JComboBox jComboBoxAttributeSet;
	protected JComboBox jComboBoxAttributeId;
	protected JButton btnAdd;
	protected JButton btnRemoveLast;

	/**
	 * Does nothing until setZclPayloadListener has been called; each call builds a new
	 * ZclRecordsWrapper around the current getRecords() list.
	 */
	protected void informZclPayloadChange()
	{
		if (listener != null)
		{
			listener.zclPayloadUpdated(new ZclRecordsWrapper(getRecords()));
		}
	}
}
