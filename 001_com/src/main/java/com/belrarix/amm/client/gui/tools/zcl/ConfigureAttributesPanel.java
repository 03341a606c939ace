/*
 * Builds a list of ZCL Configure Reporting records in a Swing form, reusing the attribute-set and
 * attribute pickers, the Remove Last handler and the listener notification of ReadAttributesPanel.
 * The user picks an attribute and enters minimum and maximum report intervals and a reportable
 * change. Add Entry then parses these into a ConfigureReportingRecord appended to this panel's own
 * list. Overriding getRecords points the inherited Remove Last and informZclPayloadChange at that
 * list, so each change reaches the listener as a ZclRecordsWrapper. Two checkboxes and the
 * attribute's analog type decide which text fields are enabled and read.
 */
package com.belrarix.amm.client.gui.tools.zcl;

import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.ConfigureReportingRecord;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclReportingDirection;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigureAttributesPanel extends ReadAttributesPanel
{
	private static Logger log = LoggerFactory.getLogger(ConfigureAttributesPanel.class);

	/**
	 * Holds this panel's records in the order they were added; it hides the superclass's private
	 * list, and getRecords returns this one, so removal and notification act on it.
	 */
	private LinkedList<ConfigureReportingRecord> records = new LinkedList<ConfigureReportingRecord>();

	/**
	 * When selected, Add Entry marks the reportable change invalid rather than parsing
	 * txtReportableChange; it is consulted only for analog attributes.
	 */
	private JCheckBox jCheckBoxInvalidReportableChange;
	/**
	 * When selected, Add Entry calls setStopReporting and never reads txtMaxReportInterval.
	 */
	private JCheckBox jCheckBoxStopReporting;
	private JLabel lblMaxReportInterval;
	private JLabel lblMinReportInterval;
	private JLabel lblReportableChange;
	private JTextField txtMaxReportInterval;
	private JTextField txtMinReportInterval;
	private JTextField txtReportableChange;

	/**
	 * Creates new form ConfigureAttributesPanel
	 */
	public ConfigureAttributesPanel()
	{
		// The superclass constructor has already run its own private initComponents; this call
		// reassigns the protected component fields it created and installs a new layout, so the
		// widgets and listeners set up here are the ones the handlers work with.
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
		lblMinReportInterval = new JLabel();
		txtMinReportInterval = new JTextField();
		lblMaxReportInterval = new JLabel();
		txtMaxReportInterval = new JTextField();
		jCheckBoxStopReporting = new JCheckBox();
		lblReportableChange = new JLabel();
		txtReportableChange = new JTextField();
		jCheckBoxInvalidReportableChange = new JCheckBox();
		lblAttributeSet = new JLabel();
		jComboBoxAttributeSet = new JComboBox();

		setBorder(BorderFactory.createTitledBorder("Configure Reporting"));

		lblAttributeId.setText("Attribute Id:");
		lblAttributeId.setName("lblAttributeId"); // NOI18N

		jComboBoxAttributeId.setName("jComboBoxAttributeId"); // NOI18N
		// Unlike the superclass form, the attribute picker has a listener here, so each change of
		// selection re-decides whether the reportable change controls apply.
		jComboBoxAttributeId.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jComboBoxAttributeIdActionPerformed(evt);
			}
		});

		btnAdd.setText("Add Entry");
		btnAdd.setName("btnAdd"); // NOI18N
		// The anonymous class calls this class's private btnAddActionPerformed, so Add Entry
		// builds ConfigureReportingRecord entries instead of read records.
		btnAdd.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnAddActionPerformed(evt);
			}
		});

		btnRemoveLast.setText("Remove Last Entry");
		btnRemoveLast.setName("btnRemoveLast"); // NOI18N
		// Routes to the inherited handler, which reaches this panel's list through the overridden
		// getRecords.
		btnRemoveLast.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnRemoveLastActionPerformed(evt);
			}
		});

		lblMinReportInterval.setFont(lblMinReportInterval.getFont()); // NOI18N
		lblMinReportInterval.setText("Min Report Interval:");
		lblMinReportInterval.setName("lblMinReportInterval"); // NOI18N

		// These defaults are what Add Entry parses if left untouched: with Stop Reporting clear, a
		// record with minimum 0 and maximum 60, plus change 0 for an analog attribute.
		txtMinReportInterval.setText("0");
		txtMinReportInterval.setName("txtMinReportInterval"); // NOI18N

		lblMaxReportInterval.setFont(lblMaxReportInterval.getFont()); // NOI18N
		lblMaxReportInterval.setText("Max Report Interval:");
		lblMaxReportInterval.setName("lblMaxReportInterval"); // NOI18N

		txtMaxReportInterval.setText("60");
		txtMaxReportInterval.setName("txtMaxReportInterval"); // NOI18N

		jCheckBoxStopReporting.setText("Stop Reporting?");
		jCheckBoxStopReporting.setName("jCheckBoxStopReporting"); // NOI18N
		jCheckBoxStopReporting.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jCheckBoxStopReportingActionPerformed(evt);
			}
		});

		lblReportableChange.setFont(lblReportableChange.getFont()); // NOI18N
		lblReportableChange.setText("Reportable Change:");
		lblReportableChange.setName("lblReportableChange"); // NOI18N

		txtReportableChange.setText("0");
		txtReportableChange.setName("txtReportableChange"); // NOI18N

		jCheckBoxInvalidReportableChange.setText("Invalid?");
		jCheckBoxInvalidReportableChange.setName("jCheckBoxInvalidReportableChange"); // NOI18N
		jCheckBoxInvalidReportableChange.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jCheckBoxInvalidReportableChangeActionPerformed(evt);
			}
		});

		lblAttributeSet.setText("Attribute Set:");
		lblAttributeSet.setName("lblAttributeSet"); // NOI18N

		jComboBoxAttributeSet.setName("jComboBoxAttributeSet"); // NOI18N
		// Picking a set refills the attribute picker through the inherited handler.
		jComboBoxAttributeSet.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				jComboBoxAttributeSetActionPerformed(evt);
			}
		});

		// Labels sit in one column and fields in another; top to bottom the rows are attribute
		// set, attribute id, minimum interval, maximum interval with Stop Reporting, reportable
		// change with Invalid, then the two buttons.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup().addContainerGap()
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(btnAdd,
																		GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE)
																.addGap(18, 18, 18).addComponent(btnRemoveLast, GroupLayout.PREFERRED_SIZE, 141, GroupLayout.PREFERRED_SIZE))
												.addGroup(
														layout.createSequentialGroup().addComponent(lblAttributeId)
																.addGap(18, 18, 18)
																.addComponent(jComboBoxAttributeId, 0, 203, Short.MAX_VALUE))
												.addGroup(
														layout.createSequentialGroup()
																.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																		.addComponent(lblMaxReportInterval).addComponent(lblMinReportInterval)
																		.addComponent(lblReportableChange))
																.addGap(18, 18, 18)
																.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																		.addGroup(
																				layout.createSequentialGroup()
																						.addGroup(
																								layout
																										.createParallelGroup(GroupLayout.Alignment.LEADING, false)
																										.addComponent(txtMinReportInterval)
																										.addComponent(txtMaxReportInterval,
																												GroupLayout.PREFERRED_SIZE, 46,
																												GroupLayout.PREFERRED_SIZE))
																						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																						.addComponent(jCheckBoxStopReporting))
																		.addGroup(
																				layout.createSequentialGroup()
																						.addComponent(txtReportableChange, GroupLayout.PREFERRED_SIZE, 97,
																								GroupLayout.PREFERRED_SIZE)
																						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																						.addComponent(jCheckBoxInvalidReportableChange))))
												.addGroup(
														layout.createSequentialGroup().addComponent(lblAttributeSet)
																.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(jComboBoxAttributeSet, 0, 205, Short.MAX_VALUE)))
								.addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblAttributeSet)
												.addComponent(jComboBoxAttributeSet, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(jComboBoxAttributeId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE).addComponent(lblAttributeId))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblMinReportInterval)
												.addComponent(txtMinReportInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblMaxReportInterval)
												.addComponent(txtMaxReportInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE).addComponent(jCheckBoxStopReporting))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lblReportableChange)
												.addComponent(txtReportableChange, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addComponent(jCheckBoxInvalidReportableChange)).addGap(18, 18, 18)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(btnRemoveLast).addComponent(btnAdd))
								.addContainerGap()));
	}

	/**
	 * Reads the form in a fixed order (attribute, minimum, then maximum or stop, then change for
	 * analog types) into a new record, and appends it and notifies only if every parse succeeds.
	 */
	private void btnAddActionPerformed(ActionEvent evt)
	{
		try
		{
			ConfigureReportingRecord record = new ConfigureReportingRecord();
			record.setReportingDirection(ZclReportingDirection.AttributeReported); // TODO configuring a client reading?
			record.setAttribute(getAttribute());
			// Integer.parseInt accepts only an optional sign and digits, so an empty field or one
			// with spaces, such as " 5", throws and lands in the catch below.
			record.setMinReportingInterval(Integer.parseInt(txtMinReportInterval.getText()));
			// With Stop Reporting checked the max field is disabled by its checkbox handler and is
			// not parsed, so any text left there cannot fail the add.
			if (jCheckBoxStopReporting.isSelected())
			{
				record.setStopReporting();
			} else
			{
				record.setMaxReportingInterval(Integer.parseInt(txtMaxReportInterval.getText()));
			}
			// Reportable change is set only for analog data types; for any other type both the
			// text field and the Invalid box are ignored.
			if (record.getDataType().isAnalog())
			{
				if (jCheckBoxInvalidReportableChange.isSelected())
				{
					record.setInvalidReportableChange();
				} else
				{
					record.setReportableChange(Long.parseLong(txtReportableChange.getText()));
				}
			}
			// Reached only after all parses succeed, so a half-filled record never enters the
			// list.
			records.add(record);
			informZclPayloadChange();
		} catch (NumberFormatException e)
		{
			log.debug("Failed parsing number: " + e.getMessage());
			JOptionPane.showMessageDialog(this, "Invalid digit - cannot parse");
		}
	}

	private void jCheckBoxStopReportingActionPerformed(ActionEvent evt)
	{// GEN-FIRST:event_jCheckBoxStopReportingActionPerformed
		// Disables the max field while Stop Reporting is checked and re-enables it when the box is
		// cleared.
		txtMaxReportInterval.setEnabled(!jCheckBoxStopReporting.isSelected());
	}// GEN-LAST:event_jCheckBoxStopReportingActionPerformed

	private void jCheckBoxInvalidReportableChangeActionPerformed(ActionEvent evt)
	{// GEN-FIRST:event_jCheckBoxInvalidReportableChangeActionPerformed
		// Sets the change field's enabled state to the opposite of the Invalid box.
		txtReportableChange.setEnabled(!jCheckBoxInvalidReportableChange.isSelected());
	}// GEN-LAST:event_jCheckBoxInvalidReportableChangeActionPerformed

	/**
	 * Enables the reportable change field and the Invalid box only for an analog attribute; both
	 * follow the type alone, and the box's selected state is left as it is.
	 */
	private void jComboBoxAttributeIdActionPerformed(ActionEvent evt)
	{// GEN-FIRST:event_jComboBoxAttributeIdActionPerformed
		ZclAttribute attr = getAttribute();
		// A null selection is treated as not analog, so both controls are disabled when no
		// attribute is chosen.
		boolean analog = attr == null ? false : attr.getDataType().isAnalog();
		jCheckBoxInvalidReportableChange.setEnabled(analog);
		txtReportableChange.setEnabled(analog);
	}// GEN-LAST:event_jComboBoxAttributeIdActionPerformed

	/**
	 * Returns this panel's list so the inherited Remove Last and informZclPayloadChange operate on
	 * configure records.
	 */
	@Override
	protected LinkedList<? extends AbstractZclData> getRecords()
	{
		return records;
	}

}
