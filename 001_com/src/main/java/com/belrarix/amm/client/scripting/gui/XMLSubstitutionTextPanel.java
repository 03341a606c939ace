/*
 * A Swing panel that lets a user define substitution IDs that stand in for pieces of text inside
 * the XML sequence steps of a steps editor. One SubstituteTextManager holds the list of
 * substitutes. The table and combo box models hold no copy and read from that manager on every
 * call. The add button registers a substitute and then rewrites every XML step, putting the ID in
 * place of the text. The remove button deregisters the selected substitute and puts the text back.
 * The panel listens to its own manager and schedules model refreshes on the Swing event thread;
 * setStepsEditor must be called before either button is used.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.IStepsEditor;
import com.belrarix.amm.client.scripting.ISubstituteTextManager;
import com.belrarix.amm.client.scripting.SubstituteText;
import com.belrarix.amm.client.scripting.SubstituteTextManager;
import com.belrarix.amm.client.scripting.XMLSequenceStep;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ISubstituteTextManager by handing each call to its private manager. It is also that
 * manager's change listener, so edits made through any path show up in the table and combo box.
 */
public class XMLSubstitutionTextPanel extends javax.swing.JPanel implements ISubstituteTextManager, ISubstituteTextManager.SubstitutionChangeListener  {

	private static Logger log = LoggerFactory.getLogger(XMLSubstitutionTextPanel.class);



	/**
	 * The single store behind both models and the step rewrites; its index order is the row order
	 * of the table and the entry order of the combo box.
	 */
	private SubstituteTextManager substituteTextManager = new SubstituteTextManager();

	/**
	 * Source of the steps that add and remove rewrite; it stays null until setStepsEditor is
	 * called, and updateSubstituteText uses it without a null check.
	 */
	private IStepsEditor stepsEditor = null;


	/**
	 * Both models are inner classes that query substituteTextManager on every call, so firing a
	 * change event is all it takes to resync them.
	 */
	private SubstituteTextTableModel tableModel = new SubstituteTextTableModel();
	private SubstituteTextComboModel comboModel = new SubstituteTextComboModel();

	private javax.swing.JButton btnAddSubstitution;
	private javax.swing.JButton btnRemoveSubstitution;
	private javax.swing.JComboBox jComboBoxSubstitutionIDs;
	private javax.swing.JPanel jPanelAddSubstitutionId;
	private javax.swing.JPanel jPanelEditSubstitutionText;
	private javax.swing.JPanel jPanelRemoveSubstitutionId;
	private javax.swing.JScrollPane jScrollPane3;
	private javax.swing.JTable jTableSubstituteTexts;
	private javax.swing.JLabel lblTextToReplace;
	private javax.swing.JLabel lblTextToReplace1;
	private javax.swing.JLabel lblTextToReplace2;
	private javax.swing.JTextField txtSubstitutionIDToAdd;
	private javax.swing.JTextField txtTextToReplace;

	/** Creates new form XMLSubstitutionTextPanel */
	public XMLSubstitutionTextPanel() {
		// Must run before the setModel calls, because it is what creates the table and combo box
		// whose default models are replaced here.
		initComponents();
		jTableSubstituteTexts.setModel(tableModel);
		jComboBoxSubstitutionIDs.setModel(comboModel);

		// Add a listener to react to any changes in the substitute texts
		substituteTextManager.addSubstitutionChangeListener(this);
	}

	public void setStepsEditor(IStepsEditor stepsEditor) {
		this.stepsEditor = stepsEditor;
	}

	/**
	 * Only the two buttons follow this flag; the table's text column stays editable because
	 * isCellEditable does not look at it.
	 */
	public void setAllowEditing(boolean allowEditing) {
		btnAddSubstitution.setEnabled(allowEditing);
		btnRemoveSubstitution.setEnabled(allowEditing);
	}

	@Override
	public boolean addSubstitutionChangeListener(SubstitutionChangeListener changeListener) {
		// Outside listeners join the same manager the panel listens to, so they get the manager's
		// events directly rather than events relayed by the panel.
		return substituteTextManager.addSubstitutionChangeListener(changeListener);
	}

	/**
	 * Builds three titled sub-panels with GroupLayout: the substitute table on the left, and the
	 * add panel stacked above the remove panel on the right.
	 */
	private void initComponents()
	{
		jPanelRemoveSubstitutionId = new javax.swing.JPanel();
		btnRemoveSubstitution = new javax.swing.JButton();
		jComboBoxSubstitutionIDs = new javax.swing.JComboBox();
		lblTextToReplace2 = new javax.swing.JLabel();
		jPanelEditSubstitutionText = new javax.swing.JPanel();
		jScrollPane3 = new javax.swing.JScrollPane();
		jTableSubstituteTexts = new javax.swing.JTable();
		jPanelAddSubstitutionId = new javax.swing.JPanel();
		lblTextToReplace = new javax.swing.JLabel();
		txtTextToReplace = new javax.swing.JTextField();
		lblTextToReplace1 = new javax.swing.JLabel();
		txtSubstitutionIDToAdd = new javax.swing.JTextField();
		btnAddSubstitution = new javax.swing.JButton();

		setToolTipText("Text substitution is used to replace field values in the Transmission telegram and the Receive filter");

		jPanelRemoveSubstitutionId.setBorder(BorderFactory.createTitledBorder("Remove Substitution ID"));
		jPanelRemoveSubstitutionId.setName("jPanelRemoveSubstitutionId");

		btnRemoveSubstitution.setText("Remove ID and insert text");
		btnRemoveSubstitution.setToolTipText("<html> This will search-and-replace the Substitition ID with <br />\nthe current Text to Insert<br /> \nand then remove the ID from the list. </html>");
		btnRemoveSubstitution.setName("btnRemoveSubstitution");
		// Forwards the click to btnRemoveSubstitutionActionPerformed so the handler logic stays
		// out of the layout code.
		btnRemoveSubstitution.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnRemoveSubstitutionActionPerformed(evt);
			}
		});

		jComboBoxSubstitutionIDs.setName("jComboBoxSubstitutionIDs");

		lblTextToReplace2.setText("Substitution ID:");
		lblTextToReplace2.setName("lblTextToReplace2");

		javax.swing.GroupLayout jPanelRemoveSubstitutionIdLayout = new javax.swing.GroupLayout(jPanelRemoveSubstitutionId);
		jPanelRemoveSubstitutionId.setLayout(jPanelRemoveSubstitutionIdLayout);
		jPanelRemoveSubstitutionIdLayout.setHorizontalGroup(
				jPanelRemoveSubstitutionIdLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanelRemoveSubstitutionIdLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanelRemoveSubstitutionIdLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(jPanelRemoveSubstitutionIdLayout.createSequentialGroup()
										.addComponent(lblTextToReplace2)
										.addGap(26, 26, 26)
										.addComponent(jComboBoxSubstitutionIDs, javax.swing.GroupLayout.DEFAULT_SIZE, 212, Short.MAX_VALUE))
										.addComponent(btnRemoveSubstitution))
										.addContainerGap())
				);
		jPanelRemoveSubstitutionIdLayout.setVerticalGroup(
				jPanelRemoveSubstitutionIdLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanelRemoveSubstitutionIdLayout.createSequentialGroup()
						.addGroup(jPanelRemoveSubstitutionIdLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jComboBoxSubstitutionIDs, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(lblTextToReplace2))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(btnRemoveSubstitution)
								.addContainerGap(14, Short.MAX_VALUE))
				);

		jPanelEditSubstitutionText.setBorder(BorderFactory.createTitledBorder("Edit Substitution"));
		jPanelEditSubstitutionText.setName("jPanelEditSubstitutionText");

		jScrollPane3.setName("jScrollPane3");

		jTableSubstituteTexts.setName("jTableSubstituteTexts");
		jScrollPane3.setViewportView(jTableSubstituteTexts);

		javax.swing.GroupLayout jPanelEditSubstitutionTextLayout = new javax.swing.GroupLayout(jPanelEditSubstitutionText);
		jPanelEditSubstitutionText.setLayout(jPanelEditSubstitutionTextLayout);
		jPanelEditSubstitutionTextLayout.setHorizontalGroup(
				jPanelEditSubstitutionTextLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanelEditSubstitutionTextLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 325, Short.MAX_VALUE))
				);
		jPanelEditSubstitutionTextLayout.setVerticalGroup(
				jPanelEditSubstitutionTextLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
				);

		jPanelAddSubstitutionId.setBorder(BorderFactory.createTitledBorder("Add Substitution ID"));
		jPanelAddSubstitutionId.setName("jPanelAddSubstitutionId");

		lblTextToReplace.setText("Text to Replace:");
		lblTextToReplace.setName("lblTextToReplace");

		txtTextToReplace.setName("txtTextToReplace");

		lblTextToReplace1.setText("Substitution ID:");
		lblTextToReplace1.setName("lblTextToReplace1");

		txtSubstitutionIDToAdd.setName("txtSubstitutionIDToAdd");

		btnAddSubstitution.setText("Replace text with ID");
		btnAddSubstitution.setToolTipText("<html>\nThis will search-and-replace the text with the Substitition ID<br />\nand add the ID to the list.\n</html>");
		btnAddSubstitution.setName("btnAddSubstitution");
		// Forwards the click to btnAddSubstitutionActionPerformed.
		btnAddSubstitution.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnAddSubstitutionActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout jPanelAddSubstitutionIdLayout = new javax.swing.GroupLayout(jPanelAddSubstitutionId);
		jPanelAddSubstitutionId.setLayout(jPanelAddSubstitutionIdLayout);
		jPanelAddSubstitutionIdLayout.setHorizontalGroup(
				jPanelAddSubstitutionIdLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelAddSubstitutionIdLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanelAddSubstitutionIdLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(jPanelAddSubstitutionIdLayout.createSequentialGroup()
										.addComponent(lblTextToReplace)
										.addGap(18, 18, 18)
										.addComponent(txtTextToReplace, javax.swing.GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE))
										.addGroup(jPanelAddSubstitutionIdLayout.createSequentialGroup()
												.addComponent(lblTextToReplace1)
												.addGap(23, 23, 23)
												.addComponent(txtSubstitutionIDToAdd, javax.swing.GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE))
												.addComponent(btnAddSubstitution))
												.addContainerGap())
				);
		jPanelAddSubstitutionIdLayout.setVerticalGroup(
				jPanelAddSubstitutionIdLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(jPanelAddSubstitutionIdLayout.createSequentialGroup()
						.addGroup(jPanelAddSubstitutionIdLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
								.addComponent(lblTextToReplace)
								.addComponent(txtTextToReplace, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addGap(12, 12, 12)
								.addGroup(jPanelAddSubstitutionIdLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(txtSubstitutionIDToAdd, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
										.addComponent(lblTextToReplace1))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 9, Short.MAX_VALUE)
										.addComponent(btnAddSubstitution)
										.addContainerGap())
				);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jPanelEditSubstitutionText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(jPanelAddSubstitutionId, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(jPanelRemoveSubstitutionId, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
								.addContainerGap(11, Short.MAX_VALUE))
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addComponent(jPanelAddSubstitutionId, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jPanelRemoveSubstitutionId, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addComponent(jPanelEditSubstitutionText, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addContainerGap())
				);
	}

	/**
	 * Reads both text fields as they stand, with no trimming, and leaves them filled after
	 * success. The dialog appears only when the manager rejects the pair, which
	 * addAndReplaceSubstituteText reports as false.
	 */
	private void btnAddSubstitutionActionPerformed(java.awt.event.ActionEvent evt) {
		if(!addAndReplaceSubstituteText(txtSubstitutionIDToAdd.getText(), txtTextToReplace.getText())) {
			JOptionPane.showMessageDialog(this, "Failed to add new Substitution ID");
		}
	}

	private void btnRemoveSubstitutionActionPerformed(java.awt.event.ActionEvent evt) {
		// The selected item is null when nothing is picked, for example right after a removal
		// clears the selection; removeAndRevertSubstituteText then returns false and the failure
		// dialog shows.
		if(!removeAndRevertSubstituteText((SubstituteText) jComboBoxSubstitutionIDs.getSelectedItem())) 
			JOptionPane.showMessageDialog(this, "Failed to remove Substitution ID");
	}


	/**
	 * Refreshes the combo box and table when a substitute is added or removed,
	 * and only the table for any other change.
	 */
	@Override
	public void substitutionTextChanged(SubstituteText substitute, SubstituteChange change) {
		// Added and Removed change the number of entries, so the combo list must be re-read as
		// well as the table. Any other change, such as a text edit, only alters table cells. Both
		// branches go through invokeLater, so the fire calls run on the Swing event thread
		// whatever thread the manager reports from.
		if (change  == SubstituteChange.Added || change == SubstituteChange.Removed) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					comboModel.fireContentsChanged();
					tableModel.fireTableDataChanged();
				}
			});
		} else {
			// only refresh the table
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					tableModel.fireTableDataChanged();
				}
			});
		}
	}

	/****
	 * ISubstituteTextManager functions  
	 */
	@Override
	public List<SubstituteText> getSubstituteTexts() {
		return substituteTextManager.getSubstituteTexts();
	}

	@Override
	public String getSubstituteText(String id) {
		return substituteTextManager.getSubstituteText(id);
	}

	@Override
	public boolean editSubstituteText(String id, String text) {
		return substituteTextManager.editSubstituteText(id, text);
	}

	/**
	 * The manager must accept the substitute before any step is touched, so a rejected ID (a null
	 * result) leaves every step unchanged. Selecting the new entry in the combo box makes it the
	 * default target of the remove button.
	 */
	private boolean addAndReplaceSubstituteText(String id, String text) {
		SubstituteText substitute = substituteTextManager.addSubstituteText(id, text);
		if(substitute != null) {
			updateSubstituteText(substitute, ModifyAction.Replace);
			comboModel.setSelectedItem(substitute);
			return true;
		} else {
			return false;
		}		
	} 

	/**
	 * The manager removal comes first, and the steps are reverted only if it succeeds. The
	 * substitute object passed in still carries the ID and text needed for the revert after it has
	 * left the list.
	 */
	private boolean removeAndRevertSubstituteText(SubstituteText substitute) {
		if (substitute == null) {
			log.debug("Cannot remove and revert null substitute");
			return false;
		}
		if (substituteTextManager.removeSubstituteText(substitute.getId())) {
			updateSubstituteText(substitute, ModifyAction.Revert);
			// Clears the selection, because the removed substitute is no longer an element of the
			// combo list.
			comboModel.setSelectedItem(null);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void clearAllTexts(List<String> ignoreIdList) {
		substituteTextManager.clearAllTexts(ignoreIdList);
	}

	@Override
	public void clearListOfSubstituteTexts() {
		substituteTextManager.clearListOfSubstituteTexts();			
	}

	@Override
	public boolean importSubstituteTexts(List<SubstituteText> substituteTexts) {
		return substituteTextManager.importSubstituteTexts(substituteTexts);
	}


	/**
	 * Direction of a step rewrite. Replace swaps text for the ID, and Revert swaps the ID back for
	 * the text.
	 */
	private enum ModifyAction {
		Revert,
		Replace
	}
	/**
	 * Applies a substitution to every XMLSequenceStep of the steps editor:
	 * Replace puts the ID in place of the text, Revert puts the text back
	 * in place of the ID. Afterwards the combo box and table are refreshed.
	 */
	private synchronized void updateSubstituteText(SubstituteText substitute, ModifyAction modifyAction) {
		// The method is synchronized on the panel, so two add or remove actions cannot interleave
		// their passes over the same steps. A null list means the editor is not in editing mode;
		// the rewrite is skipped, although the manager change has already been made by the caller.
		List<ISequenceStep> steps = stepsEditor.getListOfSteps();

		if(steps == null) {
			log.warn("Cannot update substitute texts when not in editing mode");
			return;
		}

		// Go through all steps
		for (ISequenceStep step : steps) {
			// Non-XML steps and null entries are skipped; the instanceof test alone would already
			// exclude null.
			if(step != null && step instanceof XMLSequenceStep) {
				XMLSequenceStep xmlStep = (XMLSequenceStep)step;

				// Gives each XML step a reference to the manager before the rewrite, so the step
				// can look up other substitutes later.
				xmlStep.setSubstituteTextRepos(substituteTextManager);

				if(modifyAction == ModifyAction.Revert)  {
					xmlStep.revertTextSubstitute(substitute);
				} else if (modifyAction == ModifyAction.Replace) {
					xmlStep.updateTextSubstitute(substitute);						
				}				
			}
		} 

		// Refreshes both models once all steps are rewritten. The manager's own change event may
		// schedule a similar refresh, and running both only repaints twice.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				comboModel.fireContentsChanged();
				tableModel.fireTableDataChanged();
			}
		});
	}

	/**
	 * Updates all the substitution texts in a XMLSequenceStep 
	 */
	public void updateSubstituteTextInSequenceStep(ISequenceStep step) {
		// Used for a single step, for example one newly added to the editor, to apply every
		// existing substitute at once rather than one substitute at a time.
		if(step != null && step instanceof XMLSequenceStep) {
			XMLSequenceStep xmlStep = (XMLSequenceStep) step;
			// Skips the bulk replace when the list is empty, but the repository reference below is
			// still set so later substitutes can reach the step.
			if(substituteTextManager.noOfSubstituteTexts() > 0)
				xmlStep.updateTextSubstitutes(substituteTextManager.getSubstituteTexts());
			xmlStep.setSubstituteTextRepos(substituteTextManager);
		}
	}

	/**
	 * This is the model for the jTableSubstituteTexts where we can edit the texts
	 */
	private class SubstituteTextTableModel extends DefaultTableModel  {

		private static final int ID_COLUMN = 0;
		private static final int TEXT_COLUMN = 1;

		@Override
		public int getRowCount() {
			// The row count comes live from the manager. After a removal the table shrinks on the
			// next fireTableDataChanged, without any rows being deleted from this model.
			return substituteTextManager.noOfSubstituteTexts();
		}

		@Override
		public int getColumnCount() {
			// Fixed at two columns: ID_COLUMN holds the ID and TEXT_COLUMN holds the text to
			// insert.
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Returns null when the manager has no substitute at rowIndex, or when columnIndex is
			// neither 0 nor 1.
			SubstituteText substitute = substituteTextManager.getSubstitute(rowIndex);
			if(substitute != null) {
				if(columnIndex == ID_COLUMN) {
					return substitute.getId();
				} else if(columnIndex == TEXT_COLUMN){
					return substitute.getText();
				}
			}
			return null;
		}

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// verify that we actually are editing the text and not the ID
			if (column == TEXT_COLUMN && row < getRowCount()) {
				SubstituteText substitute = substituteTextManager.getSubstitute(row);
				if(substitute == null) {
					log.warn("Failed to edit substitute value at row {}", row);
					return;
				}

				// Uses aValue.toString(), so the cell value is stored as plain text. The ID is
				// taken from the row's current substitute, which keeps the edit tied to the right
				// entry.
				substituteTextManager.editSubstituteText(substitute.getId(), aValue.toString());
				// Repaints just this cell at once; the manager's change event also queues a full
				// table refresh through substitutionTextChanged.
				fireTableCellUpdated(row, column);

				log.debug("Updated text in XMLSubstituteText: {}", substituteTextManager.getSubstitute(row));

			} else {
				log.info("Attempting to edit invalid field");
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// IDs cannot be edited in place; an ID changes only by removing it and adding a new
			// one, which rewrites the steps.
			return (columnIndex == TEXT_COLUMN);
		}

		@Override
		public String getColumnName(int column) {
			if(column == ID_COLUMN) {
				return "Substitution ID";
			} else if(column == TEXT_COLUMN) {
				return "Text to Insert";
			} else {
				return "";
			}
		}
	}

	/**
	 * Combo box model whose entries are read live from the manager, while the selection is kept
	 * locally in currentSelectedItem.
	 */
	private class SubstituteTextComboModel extends AbstractListModel implements ComboBoxModel {

		private SubstituteText currentSelectedItem = null;

		@Override
		public int getSize() {
			return substituteTextManager.noOfSubstituteTexts();
		}

		@Override
		public Object getElementAt(int index) {
			return substituteTextManager.getSubstitute(index);
		}

		@Override
		public void setSelectedItem(Object anItem) {
			// Values that are neither null nor SubstituteText are ignored and the selection stays
			// as it was. For example, typed text from an editable combo box would not replace the
			// selection.
			if(anItem == null || anItem instanceof SubstituteText) {
				currentSelectedItem = (SubstituteText) anItem;
				fireContentsChanged();
			}
		}

		@Override
		public Object getSelectedItem() {
			return currentSelectedItem;
		}

		public void fireContentsChanged() {
			// Fires a contents-changed event with indices -1 and -1, the form JComboBox reads as a
			// selection change; it also makes the list views re-read the entries.
			fireContentsChanged(this, -1, -1);
		}
	}

}
