/*
 * A Swing panel that gathers several XML scripts into one SequencesListPanel and starts, loops,
 * aborts or clears all of them together. The constructor builds the widgets and then sets up the
 * list panel for editing and GUI interaction, giving it a pop-up step interface whose parent is
 * this panel. The public setters and stop only pass their arguments on to the list panel. The
 * import button opens a multi-select file chooser and parses each chosen file into a sequence that
 * is appended to the list. Every button handler queues its work with invokeLater and shows a
 * message dialog when the list panel returns false.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.gui.telegram.ITelegramDecoder;
import com.belrarix.amm.client.scripting.ISubstituteTextManager;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.SubstituteTextManager;
import com.belrarix.amm.client.scripting.XMLSequenceSerializer;
import com.belrarix.amm.client.telegram.ITelegramFieldsProvider;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ParallelSequenceRunner is a light script runner for 
 * parallel running of multiple scripts.
 */
public class ParallelSequenceRunner extends JPanel 
{
	/**
	 * One logger is shared by all instances; cancelled imports are logged at debug level and
	 * failed imports at warn level.
	 */
	private static Logger log = LoggerFactory.getLogger(ParallelSequenceRunner.class);

	private JButton btnAbortAll;
	private JButton btnClearList;
	private JButton btnImport;
	private JButton btnLoopAll;
	private JButton btnRunAll;
	private JPanel pnlImport;
	/**
	 * Holds the imported sequences and does all of the running; every button and every setter of
	 * this panel delegates to it.
	 */
	private SequencesListPanel sequencesListPanel;

	/**
	 * Creates new form ParallelSequenceRunner
	 */
	public ParallelSequenceRunner() 
	{
		// Must run first because it creates sequencesListPanel; the configuration calls below
		// would throw NullPointerException on a null field.
		initComponents();

		sequencesListPanel.setAllowEditing(true);
		sequencesListPanel.setGUIInteraction(true);
		// The pop-up step interface gets this panel as its parent before it is handed to the list
		// panel.
		PopUpStepUserInterface popUpUI = new PopUpStepUserInterface();
		popUpUI.setParent(this);
		sequencesListPanel.setStepUserInterface(popUpUI);
		

	}

	/**
	 * This panel keeps no copy of the transmitter; it lives only in the list panel, as do the
	 * objects given to the three setters below.
	 */
	public void setTransmitter(IProtocolPartTransmitter transmitter)
	{
		sequencesListPanel.setTransmitter(transmitter);
	}

	public void setTelegramRepos(ITelegramRepository telegramRepos) 
	{
		sequencesListPanel.setTelegramRepos(telegramRepos);		
	}

	public void setTelegramDecoder(ITelegramDecoder myDecoder) 
	{
		sequencesListPanel.setTelegramDecoder(myDecoder);
	}

	public void setTelegramFieldsProvider(ITelegramFieldsProvider telegramFieldsProvider) 
	{
		sequencesListPanel.setTelegramFieldsProvider(telegramFieldsProvider);
	}
	
	/**
	 * Effect on running sequences is defined by the list panel; nothing is reset here.
	 */
	public void stop()
	{
		sequencesListPanel.stop();
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() 
	{
		pnlImport = new JPanel();
		btnImport = new JButton();
		btnLoopAll = new JButton();
		btnRunAll = new JButton();
		btnAbortAll = new JButton();
		btnClearList = new JButton();
		sequencesListPanel = new SequencesListPanel();

		pnlImport.setBorder(BorderFactory.createTitledBorder(""));
		pnlImport.setName("pnlImport"); // NOI18N
		// This preferred size is overridden by the outer layout, which fixes the panel's height at
		// 60 and gives it a preferred width of 671.
		pnlImport.setPreferredSize(new Dimension(925, 260));

		// Style 1 is Font.BOLD; the other buttons use the same bold style at size 12.
		btnImport.setFont(new Font("Tahoma", 1, 12)); // NOI18N
		btnImport.setText("Import XML scripts");
		btnImport.setName("btnImport"); // NOI18N
		btnImport.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent evt) 
			{
				btnImportActionPerformed(evt);
			}
		});

		btnLoopAll.setFont(new Font("Dialog", 1, 12)); // NOI18N
		btnLoopAll.setText("Loop All");
		btnLoopAll.setName("btnLoopAll"); // NOI18N
		btnLoopAll.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent evt) 
			{
				btnLoopAllActionPerformed(evt);
			}
		});

		btnRunAll.setFont(new Font("Dialog", 1, 12)); // NOI18N
		btnRunAll.setText("Run All");
		btnRunAll.setName("btnRunAll"); // NOI18N
		btnRunAll.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent evt) 
			{
				btnRunAllActionPerformed(evt);
			}
		});

		btnAbortAll.setFont(new Font("Dialog", 1, 12)); // NOI18N
		btnAbortAll.setText("Abort All");
		btnAbortAll.setName("btnAbortAll"); // NOI18N
		btnAbortAll.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent evt) 
			{
				btnAbortAllActionPerformed(evt);
			}
		});

		btnClearList.setFont(new Font("Dialog", 1, 12)); // NOI18N
		btnClearList.setText("Clear List");
		btnClearList.setName("btnClearList"); // NOI18N
		btnClearList.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent evt) 
			{
				btnClearListActionPerformed(evt);
			}
		});

		GroupLayout pnlImportLayout = new GroupLayout(pnlImport);
		pnlImport.setLayout(pnlImportLayout);
		// Import and Clear List sit on the left, followed by a fixed 152-pixel gap and then Run
		// All, Loop All and Abort All.
		pnlImportLayout.setHorizontalGroup(
				pnlImportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pnlImportLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(btnImport)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnClearList)
						.addGap(152, 152, 152)
						.addComponent(btnRunAll)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnLoopAll)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnAbortAll)
						.addContainerGap())
				);
		// A 19-pixel top gap, then all five buttons in one row aligned on their text baseline; -1
		// is GroupLayout.DEFAULT_SIZE, so the bottom gap has the default preferred size and can
		// stretch.
		pnlImportLayout.setVerticalGroup(
				pnlImportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pnlImportLayout.createSequentialGroup()
						.addGap(19, 19, 19)
						.addGroup(pnlImportLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(btnImport)
								.addComponent(btnLoopAll)
								.addComponent(btnRunAll)
								.addComponent(btnAbortAll)
								.addComponent(btnClearList))
								.addContainerGap(-1, Short.MAX_VALUE))
				);

		sequencesListPanel.setName("sequencesListPanel"); // NOI18N

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The top panel spans the full width, and the list panel is aligned to the trailing edge
		// with a fixed 10-pixel gap on its right.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(pnlImport, GroupLayout.DEFAULT_SIZE, 671, Short.MAX_VALUE)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addComponent(sequencesListPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGap(10, 10, 10))
				);
		// Minimum, preferred and maximum height are all 60, so the top panel never resizes
		// vertically; the list panel takes the rest, preferring 389 pixels.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addComponent(pnlImport, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(sequencesListPanel, GroupLayout.DEFAULT_SIZE, 389, Short.MAX_VALUE))
				);
	}

	/**
	 * Each file gets its own new SubstituteTextManager; a parse failure is caught here, so the
	 * import loop goes on with the next file after the dialog.
	 */
	private void importSequence(File xmlFile)
	{
			try 
			{
				ISubstituteTextManager substituteTextManager = new SubstituteTextManager();
				SequenceOfSteps stepsData = XMLSequenceSerializer.importFromXML(xmlFile.getAbsolutePath(),
						substituteTextManager, true);
				sequencesListPanel.addSequence(stepsData, -1);
				// Runs only after addSequence succeeds, so the next chooser opens on the last file
				// that was imported successfully.
				XMLSequenceSerializer.setLastSelectedFile(xmlFile);
			}
			catch (XMLSequenceSerializer.XMLSequenceSerializeException ex)
			{
				log.warn("Import of XML script failed: ", ex);
				JOptionPane.showMessageDialog(null, "Import of script failed: " + ex.getMessage());
			}
	}
	
	private void btnImportActionPerformed(ActionEvent evt) 
	{
		
		// The preselected file is shared through XMLSequenceSerializer, so it may point at a file
		// chosen in the periodic runner.
		JFileChooser jfc = new JFileChooser();
		jfc.setSelectedFile(XMLSequenceSerializer.getLastSelectedFile());
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jfc.setMultiSelectionEnabled(true);
		int dRes = jfc.showDialog(jfc, "Import Script");
		if (dRes != JFileChooser.APPROVE_OPTION)
		{
			log.debug("Import cancelled");
			return;
		}

		// Declared final so the anonymous Runnable below can capture it.
		final File[] xmlFiles = jfc.getSelectedFiles();

		// Files are imported in chooser order after this event handler returns; three files with
		// the second one broken give two new sequences and one error dialog.
		SwingUtilities.invokeLater(new Runnable() 
		{	
			public void run() 
			{
				for (File xmlFile : xmlFiles)
					importSequence(xmlFile);
			}
		});

	}

	/**
	 * The list panel reports failure only as false, so the dialog cannot say which sequence
	 * failed.
	 */
	private void btnRunAllActionPerformed(ActionEvent evt) 
	{                                          
		SwingUtilities.invokeLater(new Runnable() 
		{	
			public void run() 
			{
				if (!sequencesListPanel.runAll())
					JOptionPane.showMessageDialog(null, "Failed running all sequences");		
			}
		});
	}                                         

	/**
	 * Same pattern as Run All, but delegates to loopAll.
	 */
	private void btnLoopAllActionPerformed(ActionEvent evt) 
	{                                           
		SwingUtilities.invokeLater(new Runnable() 
		{	
			public void run() 
			{
				if (!sequencesListPanel.loopAll())
					JOptionPane.showMessageDialog(null, "Failed looping all sequences");		
			}
		});
	}                                          

	/**
	 * Same pattern as Run All, but delegates to abortAll.
	 */
	private void btnAbortAllActionPerformed(ActionEvent evt) 
	{                                          
		SwingUtilities.invokeLater(new Runnable() 
		{	
			public void run() 
			{
				if (!sequencesListPanel.abortAll())
					JOptionPane.showMessageDialog(null, "Failed stopping all sequences");		
			}
		});
	}                                         

	/**
	 * Same pattern as Run All, but delegates to clear, which empties the list.
	 */
	private void btnClearListActionPerformed(ActionEvent evt) 
	{                                           
		SwingUtilities.invokeLater(new Runnable() 
		{	
			public void run() 
			{
				if (!sequencesListPanel.clear())
					JOptionPane.showMessageDialog(null, "Failed removing all sequences");		
			}
		});
	}                                          

}
