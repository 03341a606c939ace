/*
 * Swing panel that lists named telegrams kept in telegramlist.xml and connects them to an
 * ITelegramEditor. Selecting an entry by mouse click or key release loads its name into the text
 * field and its string into the editor, and remembers the entry as currentlyEdited. Save writes
 * the editor's string and the typed name into that entry, or into a new one when none is
 * remembered, and then rewrites the file. Save, delete and import all go through save(), which
 * stores the Telegrams object and rebuilds the sorted list, clearing the selection state. An
 * optional listener is told whenever the number of stored telegrams changes.
 */
package com.belrarix.amm.client.gui.telegram.repository;

import com.belrarix.amm.client.settings.Settings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TelegramRepositoryControl extends javax.swing.JPanel {
	public static final String fileName = "telegramlist.xml";
	public static final String xmlRoot = "telegramlist";
	private Settings settings;
	private Telegrams telegrams;
	private ITelegramEditor editor;
	/**
	 * The entry that Save writes into; null means Save appends a new entry. It is set by selecting
	 * an entry and cleared by New and by every list rebuild.
	 */
	private TelegramInfo currentlyEdited;
	private DefaultListModel model = new DefaultListModel();
	/**
	 * Last telegram count passed to the listener; it starts at 0 and changes only in updateList.
	 */
	private int count;

	public TelegramRepositoryControl() {
		initComponents();

		settings = new Settings(fileName, xmlRoot);

		// If loading fails or yields no Telegrams, an empty collection is used and the list stays
		// empty.
		if(settings.load()) {
			telegrams = settings.get(Telegrams.class);
			if(telegrams != null) {
				// Runs before any listener can be registered, so the initial count is available
				// only through getCount.
				updateList();
			}

		}

		if(telegrams == null) {
			telegrams = new Telegrams();
		}
	}

	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		jList1 = new JList<>();
		jPanel1 = new JPanel();
		textTelegramName = new JTextField();
		jPanel2 = new JPanel();
		btnImport = new JButton();
		btnNew = new JButton();
		btnDelete = new JButton();
		btnSave = new JButton();
		jLabel1 = new JLabel();

		setLayout(new BorderLayout());

		jList1.setModel(model);
		jList1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jList1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				jList1MouseClicked(evt);
			}
		});
		jList1.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent evt) {
				jList1KeyReleased(evt);
			}
		});
		jScrollPane1.setViewportView(jList1);

		add(jScrollPane1, BorderLayout.CENTER);

		jPanel1.setPreferredSize(new Dimension(150, 48));
		jPanel1.setLayout(new BorderLayout());
		jPanel1.add(textTelegramName, BorderLayout.CENTER);

		jPanel2.setMinimumSize(new Dimension(85, 19));
		jPanel2.setPreferredSize(new Dimension(150, 25));
		jPanel2.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

		btnImport.setText("Import");
		btnImport.setToolTipText("Imports a telegram.xml or the telegrams from an old usersettings.xml ");
		btnImport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnImportActionPerformed(evt);
			}
		});
		jPanel2.add(btnImport);

		btnNew.setText("New");
		btnNew.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnNewActionPerformed(evt);
			}
		});
		jPanel2.add(btnNew);

		btnDelete.setText("Del");
		btnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnDeleteActionPerformed(evt);
			}
		});
		jPanel2.add(btnDelete);

		btnSave.setText("Save");
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSaveActionPerformed(evt);
			}
		});
		jPanel2.add(btnSave);

		jPanel1.add(jPanel2, BorderLayout.PAGE_END);

		jLabel1.setText("Name:");
		jPanel1.add(jLabel1, BorderLayout.LINE_START);

		add(jPanel1, BorderLayout.PAGE_END);
	}

	private void btnSaveActionPerformed(ActionEvent evt) {
		// Without an editor there is no telegram string to store, so Save does nothing.
		if(editor == null) {
			return;
		}

		if(currentlyEdited == null) {
			currentlyEdited = new TelegramInfo();
			telegrams.add(currentlyEdited);

		}
		currentlyEdited.setTelegram(editor.getTelegramString());
		currentlyEdited.setName(textTelegramName.getText());
		// save() rebuilds the list and clears currentlyEdited and the name field, so pressing Save
		// again without reselecting adds another entry with an empty name.
		save();
	}

	private void jList1MouseClicked(MouseEvent evt) {
		TelegramInfo t = (TelegramInfo)jList1.getSelectedValue();
		// Both mouse clicks and key releases load the selection, so moving through the list with
		// the arrow keys also updates the editor.
		editTelegram(t);
	}

	private void jList1KeyReleased(KeyEvent evt) {
		TelegramInfo t = (TelegramInfo)jList1.getSelectedValue();
		editTelegram(t);
	}

	private void btnDeleteActionPerformed(ActionEvent evt) {
		TelegramInfo t = (TelegramInfo)jList1.getSelectedValue();
		// With nothing selected the value is null and nothing is removed, but the file is still
		// rewritten and the list rebuilt.
		telegrams.remove(t);
		save();
	}

	private void btnNewActionPerformed(ActionEvent evt) {
		// Clearing currentlyEdited makes the next Save append instead of overwrite; the editor's
		// contents are kept.
		currentlyEdited = null;
		textTelegramName.setText("");
	}

	private void btnImportActionPerformed(ActionEvent evt) {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Directories are accepted so the user can browse into them; the ".xml" match is
				// case-sensitive.
				return pathname.isDirectory() ||  (pathname != null && pathname.getName().endsWith(".xml"));
			}

			@Override
			public String getDescription() {
				return "Xml files";
			}
		});

		// 0 is JFileChooser.APPROVE_OPTION; cancelling the dialog skips the import.
		if(0 == fc.showOpenDialog(this)) {
			File f = fc.getSelectedFile();
			System.out.println(f);
			TelegramImporter ti = new TelegramImporter(xmlRoot);
			try {
				List<TelegramInfo> tgs = ti.parse(f);
				if(tgs != null && tgs.size() > 0) {

					// 0 is JOptionPane.YES_OPTION. addAll does not check for entries already
					// present, so importing the same file twice lists its telegrams twice.
					if(0 == JOptionPane.showConfirmDialog(this, "Import " + tgs.size() + " telegrams?", "Telegram import", JOptionPane.YES_NO_OPTION)) {
						telegrams.addAll(tgs);
						save();
					}
				}
			} catch (FileNotFoundException ex) {
				// Failures are only logged: the user sees no dialog, and the collection is
				// unchanged because parse fails before addAll.
				Logger.getLogger(TelegramRepositoryControl.class.getName()).log(Level.SEVERE, null, ex);
			} catch (SAXException ex) {
				Logger.getLogger(TelegramRepositoryControl.class.getName()).log(Level.SEVERE, null, ex);
			} catch (IOException ex) {
				Logger.getLogger(TelegramRepositoryControl.class.getName()).log(Level.SEVERE, null, ex);
			} catch (ParserConfigurationException ex) {
				Logger.getLogger(TelegramRepositoryControl.class.getName()).log(Level.SEVERE, null, ex);
			}


		}

	}

	// Variables declaration - do not modify
    private JButton btnDelete;
    private JButton btnImport;
    private JButton btnNew;
	private JButton btnSave;
    private JLabel jLabel1;
    private JList jList1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JTextField textTelegramName;
    // End of variables declaration

	private void editTelegram(TelegramInfo telegram) {
		// A null telegram comes from an empty selection.
		if(editor == null || telegram == null) {
			return;
		}
		textTelegramName.setText(telegram.getName());
		currentlyEdited = telegram;
		editor.setValuesFromTelegramString(telegram.getTelegram());
	}

	private void save() {
		settings.save(telegrams);
		updateList();
	}

    public void setEditor(ITelegramEditor editor) {
        this.editor = editor;
	}

	/**
	 * Sorts the stored list in place by name, case-insensitively through TelegramInfo.compareTo,
	 * then refills the model from it.
	 */
	private void updateList() {
		model.clear();
		Collections.sort(telegrams.getTelegrams());
		for(TelegramInfo t : telegrams.getTelegrams()) {
			model.addElement(t);
		}
		// Reset list and text-box
		currentlyEdited = null;
		textTelegramName.setText("");

		// The listener fires only when the size changes: renaming or editing an entry keeps the
		// count and stays silent, while importing 3 telegrams into a list of 5 reports 8.
		if(count != telegrams.getTelegrams().size()) {
			count = telegrams.getTelegrams().size();
			if(contentChangedListener != null) {
				contentChangedListener.onNumberOfTelegramsChanged(count);
			}
		}
	}
	private IContentChangedListener contentChangedListener;
	public void setContentChangedListener(IContentChangedListener contentChangedListener) {
		this.contentChangedListener = contentChangedListener;
	}

	public int getCount() {
		return count;
	}

	public interface IContentChangedListener {
		void onNumberOfTelegramsChanged(int count);
	}
}
