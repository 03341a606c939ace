/*
 * Wraps a SequenceRunnerWizard beneath an import bar whose button loads an XML script file into
 * it. The setters and stop forward to the wrapped wizard, which exists as soon as the constructor
 * has run initComponents. On import, the chooser starts at the file most recently remembered by
 * XMLSequenceSerializer. An approved choice both updates that remembered file and hands its path
 * to the wizard, while any other outcome only logs.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.scripting.XMLSequenceSerializer;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLSequenceWizard extends javax.swing.JPanel {

	private static Logger log = LoggerFactory.getLogger(XMLSequenceWizard.class);
    private javax.swing.JButton btnImport;
    private javax.swing.JPanel pnlImport;
    private SequenceRunnerWizard sequenceWizard;

    /** Creates new form XMLSequenceWizard */
    public XMLSequenceWizard() {
        initComponents();
    }

	public void setTransmitter(IProtocolPartTransmitter transmitter) {
    	sequenceWizard.setTransmitter(transmitter);
    }

	public void setTelegramRepos(ITelegramRepository telegramRepos) {
		sequenceWizard.setTelegramRepos(telegramRepos);
	}
    
    public void stop() {
    	// The enclosing XMLSequenceMultiFrame calls this when its window is closing.
    	sequenceWizard.forceClose();    	
    }
    
    private void initComponents() {

        sequenceWizard = new SequenceRunnerWizard();
        pnlImport = new javax.swing.JPanel();
        btnImport = new javax.swing.JButton();

        sequenceWizard.setName("sequenceWizard");

        // Font style 0 is plain. The titled border gives the import bar its label.
        pnlImport.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Import Script", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Dialog", 0, 14)));
        pnlImport.setName("pnlImport");
        pnlImport.setPreferredSize(new java.awt.Dimension(925, 260));

        // Font style 1 is bold. The button can take focus neither from clicks nor by keyboard
        // traversal.
        btnImport.setFont(new java.awt.Font("Tahoma", 1, 12));
        btnImport.setText("Import XML script");
        btnImport.setFocusable(false);
        btnImport.setName("btnImport");
        btnImport.setRequestFocusEnabled(false);
        btnImport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnImportActionPerformed(evt);
            }
        });

        GroupLayout pnlImportLayout = new GroupLayout(pnlImport);
        pnlImport.setLayout(pnlImportLayout);
        // The button sits at the left, followed by a gap of at least 450 pixels that absorbs any
        // extra width.
        pnlImportLayout.setHorizontalGroup(
            pnlImportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlImportLayout.createSequentialGroup()
                .addComponent(btnImport)
                .addContainerGap(450, Short.MAX_VALUE))
        );
        pnlImportLayout.setVerticalGroup(
            pnlImportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(btnImport)
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(sequenceWizard, GroupLayout.DEFAULT_SIZE, 605, Short.MAX_VALUE)
            .addComponent(pnlImport, GroupLayout.DEFAULT_SIZE, 605, Short.MAX_VALUE)
        );
        // The import bar has a fixed height of 54 pixels, since its minimum, preferred and maximum
        // are all 54. A 4-pixel gap follows, and the wizard takes the remaining height from 402
        // pixels upward.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(pnlImport, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(sequenceWizard, GroupLayout.DEFAULT_SIZE, 402, Short.MAX_VALUE))
        );
    }

    private void btnImportActionPerformed(java.awt.event.ActionEvent evt) {
		// The remembered file is static state of the serializer, so it may come from any earlier
		// call to setLastSelectedFile. When it is null, the chooser opens at its default
		// directory.
		File selectedFile = XMLSequenceSerializer.getLastSelectedFile();
		JFileChooser jfc = new JFileChooser();
		if (selectedFile != null) {
			jfc.setSelectedFile(selectedFile);
		}
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// showDialog returns APPROVE_OPTION only when the user confirms. Cancelling, closing the
		// dialog and errors all fall to the else branch.
		int dRes = jfc.showDialog(jfc, "Import Script");
		if (dRes == JFileChooser.APPROVE_OPTION) {
			selectedFile = jfc.getSelectedFile();
			XMLSequenceSerializer.setLastSelectedFile(selectedFile);
			// The wizard receives the path string rather than the File, and FILES_ONLY ensures the
			// path names a file, not a directory.
			sequenceWizard.setXMLscript(selectedFile.getPath());
		} else {
			log.debug("Import cancelled");
		}
    }

}
