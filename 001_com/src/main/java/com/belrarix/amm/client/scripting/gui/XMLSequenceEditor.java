/*
 * Presents a Swing window for editing a sequence of steps, importing it from or exporting it to an
 * XML file, and running it through a transmitter. The constructor connects the step-edit panel,
 * the substitution-text panel and this frame to one shared SequenceHandler. The handler reports
 * edits back through notifyStepEditorEvent, which switches editing on or off, shows the selected
 * step, attaches substitution texts and marks changes as unsaved. Import and export read the path
 * field and defer the serializer call to the event thread with invokeLater, and import replaces
 * the shown metadata and substitution texts. The transmitter id and a sequence name together build
 * the production logger, and closing asks for confirmation when changes are unsaved, then kills
 * the handler and disposes the frame.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.IGatewayFrame;
import com.belrarix.amm.client.ISmartAMMTelegramTransmitter;
import com.belrarix.amm.client.gui.telegram.ITelegramDecoder;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.IStepsEditor;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.SubstituteText;
import com.belrarix.amm.client.scripting.XMLSequenceSerializer;
import com.belrarix.amm.client.scripting.XMLSequenceStep;
import com.belrarix.amm.client.telegram.ITelegramFieldsProvider;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and edits serialized sequences to XML for a gateway in a GUI.
 *
 * @see XMLSequenceSerializer
 * @see XMLSequenceStep
 * @see IStepsEditor
 */
public class XMLSequenceEditor
        extends javax.swing.JFrame
        implements IStepsEditor.StepsEditorEventListener, IGatewayFrame
{

    /** Default log facility. */
    private static Logger log = LoggerFactory.getLogger(XMLSequenceEditor.class);

    /**
     * Set to true by StepUpdated, StepAdded and StepRemoved events. Cleared by a successful import
     * and by every export click, including one whose deferred export later fails. It is read only
     * when the window is closing, to decide whether to ask before discarding.
     */
    private boolean hasUnsavedChanges = false;
    /**
     * Transmitter id captured in setTransmitter. It stays null until then, and
     * updateProductionLogger passes it to the ProductionLogger as it is, so a logger built by an
     * import before any transmitter is set gets a null id.
     */
    private String gwId;

    /** Creates the form. */
    public XMLSequenceEditor()
    {
        // Must run first: it creates every panel and the sequenceHandler used below, and without
        // it each of the following calls would hit a null field.
        initComponents();
        sequenceHandler.useSimpleSequenceEventHandler();
        // Registering this frame routes the handler's edit events to notifyStepEditorEvent, which
        // drives editing state and the unsaved-changes flag.
        sequenceHandler.addStepsEditorEventListener(this);
        // Both panels get the same handler instance, so the step form, the substitution texts and
        // the sequence view all act on one sequence.
        mySubstitutionTextPanel.setStepsEditor(sequenceHandler);
        xMLEditStepPanel.setStepsEditor(sequenceHandler);
        // Starts the step form empty, before any sequence is imported or step selected.
        xMLEditStepPanel.clearStepFields();
        // Turns on every optional handler feature; allowing edit mode is what lets the user
        // trigger the EditModeEnabled and EditModeDisabled events handled below.
        sequenceHandler.setAllowEditMode(true);
        sequenceHandler.setAllowEditingLogSettings(true);
        sequenceHandler.setAllowLooping(true);
        sequenceHandler.setAllowPausing(true);
        sequenceHandler.setAllowSingleStepping(true);
        sequenceHandler.setAllowUserSkip(true);

        // Simple pop-up steps user interface
        XMLSequenceSerializer.setStepUserInterface(new PopUpStepUserInterface());

        // And give the last selected (maybe null)
        File lastSelectedFile = XMLSequenceSerializer.getLastSelectedFile();
        // The serializer may report no previously chosen file, in which case the path field keeps
        // its empty text and import or export will refuse to run until a file is browsed.
        if ( lastSelectedFile!=null ) {
            txtXMLFilePath.setText( lastSelectedFile.getAbsolutePath() );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setGateway(ISmartAMMTelegramTransmitter gw) {
        // A gateway is handled the same way as any other transmitter, through setTransmitter.
        setTransmitter(gw);
    }

    /**
     * Sets a telegram sender to transmit telegram steps.
     * @param transmitter Sequence steps containing telegrams can be executed on a gateway.
     */
    public void setTransmitter(IProtocolPartTransmitter transmitter) {
        sequenceHandler.setTransmitter(transmitter);
        // The transmitter must not be null, since its id is read here right after it is handed to
        // the handler.
        gwId = transmitter.getTransmitterId();
        // A logger is created only when none exists, so one already named after an imported
        // sequence is kept. When none exists, the name comes from the sequence-name field rather
        // than from a sequence.
        if ( sequenceHandler.getExecutionLogger()==null )  {
            updateProductionLogger(null);
        }
    }

    /**
     * Set the telegram repository to choose telegrams from in edit mode.
     * @param telegramRepos Repository of telegrams, also handed to the sequence handler.
     */
    public void setTelegramRepos(ITelegramRepository telegramRepos)
    {
        // The same repository goes to the step panel, for choosing telegrams while editing, and to
        // the handler.
        xMLEditStepPanel.setTelegramRepos(telegramRepos);
        sequenceHandler.setTelegramRepos(telegramRepos);
    }

    /**
     * Set the telegram decoder to decode when invalid telegram stereotypes
     * are selected, or when in some cases new telegrams are constructed.
     * @param myDecoder Non-null decoder.
     */
    public final void setTelegramDecoder(ITelegramDecoder myDecoder) {
        // Only the step-edit panel receives the decoder; the handler is not given one here.
        xMLEditStepPanel.setTelegramDecoder(myDecoder);
    }

    /**
     * Called only from notifyStepEditorEvent, with true on EditModeEnabled and false on
     * EditModeDisabled. Export and Import are always set to the opposite of the editing state, so
     * they can be clicked only while edit mode is off.
     */
    private void setAllowEditing(boolean enable)
    {
        xMLEditStepPanel.setAllowEditing(enable);
        mySubstitutionTextPanel.setAllowEditing(enable);
        // Don't allow export or import while editing steps
        btnExport.setEnabled(!enable);
        btnImport.setEnabled(!enable);
    }

    /**
     * Provides information about which telegram fields are used in decoding.
     * @param telegramFieldsProvider Provider that triggers a decode.
     * @see ITelegramFieldsProvider
     */
    public void setTelegramFieldsProvider(ITelegramFieldsProvider telegramFieldsProvider) {
        // Forwarded only to the step-edit panel.
        xMLEditStepPanel.setTelegramFieldsProvider(telegramFieldsProvider);
    }

    /**
     * Builds a new ProductionLogger and replaces whatever logger the handler had. The transmitter
     * id comes from gwId, and the substitution panel serves as the logger's substitute-text
     * repository.
     */
    private void updateProductionLogger( SequenceOfSteps stepsData )
    {
        // With a sequence, its getNameExt value names the log. With null, which is the case from
        // setTransmitter, the field text is used, for example the default "XML Sequence" if the
        // user has not changed it.
        String seqName = stepsData!=null ? stepsData.getNameExt() : txtSeqName.getText();
        com.belrarix.amm.client.logging.ProductionLogger prodLogger
                                                 = new com.belrarix.amm.client.logging.ProductionLogger(gwId, seqName);
        prodLogger.setSubstituteTextRepos( mySubstitutionTextPanel );
        sequenceHandler.setExecutionLogger( prodLogger );
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSplitPane = new javax.swing.JSplitPane();
        jMainTabbedPane = new javax.swing.JTabbedPane();
        pnlExportImport = new javax.swing.JPanel();
        txtXMLFilePath = new javax.swing.JTextField();
        btnSetXMLFile = new javax.swing.JButton();
        btnExport = new javax.swing.JButton();
        btnImport = new javax.swing.JButton();
        lblSeqName = new javax.swing.JLabel();
        lblSeqDescription = new javax.swing.JLabel();
        txtSeqName = new javax.swing.JTextField();
        jScrollPane4 = new javax.swing.JScrollPane();
        txtAreaSeqDescription = new javax.swing.JTextArea();
        jPanel1 = new javax.swing.JPanel();
        lblSeqTimestamp = new javax.swing.JLabel();
        lblSeqAuthor = new javax.swing.JLabel();
        txtSeqTimestamp = new javax.swing.JLabel();
        txtSeqAuthor = new javax.swing.JLabel();
        pnlEditStep = new javax.swing.JPanel();
        xMLEditStepPanel = new XMLEditStepPanel();
        pnlTextSubstitutes = new javax.swing.JPanel();
        mySubstitutionTextPanel = new XMLSubstitutionTextPanel();
        // The handler created here is the shared object that the constructor wires the panels and
        // this frame to afterwards.
        sequenceHandler = new com.belrarix.amm.client.scripting.gui.SequenceHandler();
        jMenuBar = new javax.swing.JMenuBar();
        jMenuHideShowPanels = new javax.swing.JMenu();
        jCheckBoxMenuItemHideShow = new javax.swing.JCheckBoxMenuItem();

        // The frame never closes itself; the window listener below sends closing to
        // formWindowClosing, which decides whether to dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("XML Sequence Editor");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // The top part of the vertical split, the tabbed pane, starts 350 pixels high, with the
        // handler below it.
        jSplitPane.setDividerLocation(350);
        jSplitPane.setDividerSize(7);
        jSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane.setName("jSplitPane"); // NOI18N

        jMainTabbedPane.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        jMainTabbedPane.setName("jMainTabbedPane"); // NOI18N

        pnlExportImport.setBorder(javax.swing.BorderFactory.createTitledBorder("Sequence Export/Import"));
        pnlExportImport.setName("pnlExportImport"); // NOI18N
        pnlExportImport.setPreferredSize(new java.awt.Dimension(925, 260));

        txtXMLFilePath.setName("txtXMLFilePath"); // NOI18N

        // The browse button only fills the path field; import and export read that field when they
        // are clicked.
        btnSetXMLFile.setText("Browse XML scripts");
        btnSetXMLFile.setName("btnSetXMLFile"); // NOI18N
        btnSetXMLFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSetXMLFileActionPerformed(evt);
            }
        });

        btnExport.setText("Export Sequence to File");
        btnExport.setName("btnExport"); // NOI18N
        btnExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportActionPerformed(evt);
            }
        });

        btnImport.setText("Import Sequence from File");
        btnImport.setName("btnImport"); // NOI18N
        btnImport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnImportActionPerformed(evt);
            }
        });

        lblSeqName.setText("Sequence Name:");
        lblSeqName.setName("lblSeqName"); // NOI18N

        lblSeqDescription.setText("Sequence Description:");
        lblSeqDescription.setName("lblSeqDescription"); // NOI18N

        // Default name, used for the logger name when a transmitter is set before any import, and
        // exported unless changed.
        txtSeqName.setText("XML Sequence");
        txtSeqName.setName("txtSeqName"); // NOI18N

        jScrollPane4.setName("jScrollPane4"); // NOI18N

        txtAreaSeqDescription.setColumns(20);
        txtAreaSeqDescription.setFont(new java.awt.Font("Tahoma", 0, 11)); // NOI18N
        txtAreaSeqDescription.setLineWrap(true);
        txtAreaSeqDescription.setRows(3);
        txtAreaSeqDescription.setText("A serialized sequence");
        txtAreaSeqDescription.setName("ListSeqDescription"); // NOI18N
        jScrollPane4.setViewportView(txtAreaSeqDescription);

        jPanel1.setName("jPanel1"); // NOI18N

        lblSeqTimestamp.setText("Sequence Timestamp:");
        lblSeqTimestamp.setName("lblSeqTimestamp"); // NOI18N

        lblSeqAuthor.setText("Sequence Author:");
        lblSeqAuthor.setName("lblSeqAuthor"); // NOI18N

        // Placeholder shown until an import or export fills in the timestamp; the author field
        // below works the same way.
        txtSeqTimestamp.setText("--");
        txtSeqTimestamp.setName("txtSeqTimestamp"); // NOI18N

        txtSeqAuthor.setText("--");
        txtSeqAuthor.setName("txtSeqAuthor"); // NOI18N

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblSeqTimestamp)
                    .addComponent(lblSeqAuthor))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txtSeqTimestamp, javax.swing.GroupLayout.DEFAULT_SIZE, 164, Short.MAX_VALUE)
                    .addComponent(txtSeqAuthor, javax.swing.GroupLayout.DEFAULT_SIZE, 164, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtSeqAuthor, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblSeqAuthor))
                .addGap(1, 1, 1)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblSeqTimestamp, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(3, 3, 3)
                        .addComponent(txtSeqTimestamp))))
        );

        javax.swing.GroupLayout pnlExportImportLayout = new javax.swing.GroupLayout(pnlExportImport);
        pnlExportImport.setLayout(pnlExportImportLayout);
        pnlExportImportLayout.setHorizontalGroup(
            pnlExportImportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlExportImportLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(pnlExportImportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnlExportImportLayout.createSequentialGroup()
                        .addComponent(txtXMLFilePath, javax.swing.GroupLayout.PREFERRED_SIZE, 549, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(6, 6, 6)
                        .addComponent(btnSetXMLFile))
                    .addGroup(pnlExportImportLayout.createSequentialGroup()
                        .addComponent(btnExport)
                        .addGap(18, 18, 18)
                        .addComponent(btnImport))
                    .addGroup(pnlExportImportLayout.createSequentialGroup()
                        .addGroup(pnlExportImportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblSeqDescription)
                            .addComponent(lblSeqName))
                        .addGap(23, 23, 23)
                        .addGroup(pnlExportImportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(pnlExportImportLayout.createSequentialGroup()
                                .addComponent(txtSeqName, javax.swing.GroupLayout.PREFERRED_SIZE, 253, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(jScrollPane4, javax.swing.GroupLayout.PREFERRED_SIZE, 570, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(204, Short.MAX_VALUE))
        );
        pnlExportImportLayout.setVerticalGroup(
            pnlExportImportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlExportImportLayout.createSequentialGroup()
                .addGroup(pnlExportImportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnlExportImportLayout.createSequentialGroup()
                        .addGap(1, 1, 1)
                        .addComponent(txtXMLFilePath, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(btnSetXMLFile))
                .addGroup(pnlExportImportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnlExportImportLayout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addGroup(pnlExportImportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(btnExport)
                            .addComponent(btnImport))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnlExportImportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(txtSeqName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(lblSeqName)))
                    .addGroup(pnlExportImportLayout.createSequentialGroup()
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(7, 7, 7)
                .addGroup(pnlExportImportLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblSeqDescription)
                    .addComponent(jScrollPane4, javax.swing.GroupLayout.PREFERRED_SIZE, 58, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(88, 88, 88))
        );

        // Three tabs share the top area: Export/Import, Edit Step and Text Substitution.
        jMainTabbedPane.addTab("Export/Import", pnlExportImport);

        pnlEditStep.setBorder(javax.swing.BorderFactory.createTitledBorder("Add/Remove Steps from Sequence"));
        pnlEditStep.setName("pnlEditStep"); // NOI18N

        xMLEditStepPanel.setName("xMLEditStepPanel"); // NOI18N

        javax.swing.GroupLayout pnlEditStepLayout = new javax.swing.GroupLayout(pnlEditStep);
        pnlEditStep.setLayout(pnlEditStepLayout);
        pnlEditStepLayout.setHorizontalGroup(
            pnlEditStepLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(xMLEditStepPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 914, Short.MAX_VALUE)
        );
        pnlEditStepLayout.setVerticalGroup(
            pnlEditStepLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(xMLEditStepPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
        );

        jMainTabbedPane.addTab("Edit Step", pnlEditStep);
        pnlEditStep.getAccessibleContext().setAccessibleName("Edit Step");

        pnlTextSubstitutes.setBorder(javax.swing.BorderFactory.createTitledBorder("Replace Interpreted Text with IDs"));
        pnlTextSubstitutes.setName("pnlTextSubstitutes"); // NOI18N

        mySubstitutionTextPanel.setName("mySubstitutionTextPanel"); // NOI18N

        javax.swing.GroupLayout pnlTextSubstitutesLayout = new javax.swing.GroupLayout(pnlTextSubstitutes);
        pnlTextSubstitutes.setLayout(pnlTextSubstitutesLayout);
        pnlTextSubstitutesLayout.setHorizontalGroup(
            pnlTextSubstitutesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mySubstitutionTextPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 914, Short.MAX_VALUE)
        );
        pnlTextSubstitutesLayout.setVerticalGroup(
            pnlTextSubstitutesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mySubstitutionTextPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
        );

        jMainTabbedPane.addTab("Text Substitution", pnlTextSubstitutes);

        jSplitPane.setTopComponent(jMainTabbedPane);

        sequenceHandler.setName("sequenceHandler"); // NOI18N
        // In a vertical split the right component is placed at the bottom, so the handler sits
        // under the tabs.
        jSplitPane.setRightComponent(sequenceHandler);

        jMenuBar.setName("jMenuBar"); // NOI18N

        jMenuHideShowPanels.setText("Hide/Show Panels");
        jMenuHideShowPanels.setName("jMenuHideShowPanels"); // NOI18N

        // Starts selected, matching the visible tabbed pane, but its handler flips visibility
        // without reading this state.
        jCheckBoxMenuItemHideShow.setSelected(true);
        jCheckBoxMenuItemHideShow.setText("Hide/Show");
        jCheckBoxMenuItemHideShow.setName("jCheckBoxMenuItemHideShow"); // NOI18N
        jCheckBoxMenuItemHideShow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxMenuItemHideShowActionPerformed(evt);
            }
        });
        jMenuHideShowPanels.add(jCheckBoxMenuItemHideShow);

        jMenuBar.add(jMenuHideShowPanels);

        setJMenuBar(jMenuBar);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 953, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jSplitPane, javax.swing.GroupLayout.DEFAULT_SIZE, 759, Short.MAX_VALUE)
        );

        // Sizes the frame to the layout's preferred sizes, a content area of about 953 by 759.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnImportActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnImportActionPerformed
    {//GEN-HEADEREND:event_btnImportActionPerformed
        // The path is read on the click, before deferral; an empty field stops the import with a
        // message and changes nothing.
        final String xmlFilePath = txtXMLFilePath.getText();
        if ( xmlFilePath.isEmpty() )  {
            log.debug( "Attempting to import XML file, but no file set" );
            JOptionPane.showMessageDialog(this, "No file set. Cannot import");
            return;
        }

        // The import runs later on the event dispatch thread, after this click handler has
        // returned, so the UI updates inside it are made on the Swing thread.
        SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
                // The substitution list is emptied before importing, so the imported texts replace
                // the earlier ones. If the import throws, the earlier texts are put back beside
                // the sequence shown, which is left unchanged.
                List<SubstituteText> previousTexts = mySubstitutionTextPanel.getSubstituteTexts();
                mySubstitutionTextPanel.clearListOfSubstituteTexts();
                SequenceOfSteps stepsData;
                try {
                    stepsData = XMLSequenceSerializer.importFromXML(
                                 xmlFilePath, mySubstitutionTextPanel, true );
                    // On success the handler gets the new sequence, and the name, description,
                    // author and timestamp fields are all refreshed from it.
                    sequenceHandler.setSequence(stepsData);
                    txtSeqName.setText( stepsData.getName() );
                    txtAreaSeqDescription.setText( stepsData.getDescription() );
                    txtSeqAuthor.setText( stepsData.getAuthor() );
                    txtSeqTimestamp.setText( stepsData.getTimestamp() );
                    // Rebuilds the logger so it is named after the imported sequence instead of
                    // the previous name.
                    updateProductionLogger( stepsData );
                    // A freshly imported sequence counts as saved, so closing right after an
                    // import does not prompt.
                    hasUnsavedChanges = false;
                }
                catch (XMLSequenceSerializer.XMLSequenceSerializeException ex) {
                    log.warn("Import of XML sequence failed: ", ex);
                    // Puts back the texts captured before clearing, so a failed import keeps the
                    // previous substitution list.
                    mySubstitutionTextPanel.importSubstituteTexts(previousTexts);
                    JOptionPane.showMessageDialog( null, "Import failed: "
                                                         + ex.getMessage() );                    
                } 
            }
        } );
    }//GEN-LAST:event_btnImportActionPerformed

    private void btnExportActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnExportActionPerformed
    {//GEN-HEADEREND:event_btnExportActionPerformed
        // The missing-sequence check runs before the missing-path check, so with neither set the
        // user is told there are no steps.
        if ( sequenceHandler.getSequence()==null )  {
            log.debug( "Trying to export a blank list of sequence steps" );
            JOptionPane.showMessageDialog(this, "No steps to export");
            return;
        }
        final String xmlFilePath = txtXMLFilePath.getText();
        if ( xmlFilePath.isEmpty() )  {
            log.debug( "Attempting to export XML file, but no file set" );
            JOptionPane.showMessageDialog(this, "No file set. Cannot export");
            return;
        }

        // Name, description and substitution repository are copied from the UI into the sequence
        // now, at click time, so edits made before the deferred export runs are what gets written.
        final SequenceOfSteps stepsData = sequenceHandler.getSequence();
        stepsData.setDescription( txtAreaSeqDescription.getText() );
        stepsData.setName( txtSeqName.getText() );
        stepsData.setSubstituteTextRepos( mySubstitutionTextPanel );

        // Serialisation is deferred to the event thread; the unsaved flag below is cleared before
        // it runs.
        SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
                try {
                    XMLSequenceSerializer.exportToXML( stepsData, xmlFilePath );
                    // Author and timestamp are read back from the sequence only after a successful
                    // export; on failure the fields keep their previous values.
                    txtSeqAuthor.setText( stepsData.getAuthor() );
                    txtSeqTimestamp.setText( stepsData.getTimestamp() );
                }
                catch (XMLSequenceSerializer.XMLSequenceSerializeException ex) {
                    log.warn( "Export of XML sequence failed: ", ex );
                    JOptionPane.showMessageDialog( null, "Export failed: "
                                                         + ex.getMessage() );
                } 
            }
        } );
        // We have atleast tried;)
        hasUnsavedChanges = false;
    }//GEN-LAST:event_btnExportActionPerformed

    private void btnSetXMLFileActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_btnSetXMLFileActionPerformed
    {//GEN-HEADEREND:event_btnSetXMLFileActionPerformed
        // The chooser preselects the file in the path field; when the field is empty it falls back
        // to the serializer's last selected file, which may be null.
        JFileChooser jfc = new JFileChooser( );
        // If already set, take it;
        if ( txtXMLFilePath.getText().isEmpty() ) {
            // Serializer has log of previous selected;
            jfc.setSelectedFile( XMLSequenceSerializer.getLastSelectedFile() );
        }
        else {
            jfc.setSelectedFile( new File(txtXMLFilePath.getText()) );
        }
        // Only files can be chosen, not directories.
        jfc.setFileSelectionMode( JFileChooser.FILES_ONLY );

        int dRes = jfc.showDialog( jfc, "Select File" );
        // Only an approved choice updates the path field and the serializer's remembered file,
        // which the next editor's constructor reads; cancelling leaves both unchanged.
        if ( dRes==JFileChooser.APPROVE_OPTION ) {
            File f = jfc.getSelectedFile( );
            String filename = f.getAbsolutePath();
            txtXMLFilePath.setText( filename );
            XMLSequenceSerializer.setLastSelectedFile( f );
        }
    }//GEN-LAST:event_btnSetXMLFileActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing
    {//GEN-HEADEREND:event_formWindowClosing
        // Reasserts that the frame must not close by itself, so returning early on Cancel keeps
        // the window open.
        setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
        if ( hasUnsavedChanges )  {
            log.trace( "Prompting user whether he wants to export changes before closing" );
            // The question asks whether to exit without exporting: OK proceeds to close. Only
            // CANCEL_OPTION keeps the window, so dismissing the dialog without a button, which
            // returns CLOSED_OPTION, also closes.
            int result = JOptionPane.showConfirmDialog( this, "Do you wish to exit without exporting changed sequence?", "Unsaved changes",
                                                 JOptionPane.OK_CANCEL_OPTION );
            if ( result==JOptionPane.CANCEL_OPTION )  {
                log.trace( "Window not closed. User cancelled" );
                return;
            }
        }
        // The handler is killed before the frame is hidden and disposed, so it is stopped even
        // when changes are discarded.
        sequenceHandler.kill();
        setVisible( false );
        dispose();
    }//GEN-LAST:event_formWindowClosing

    private void jCheckBoxMenuItemHideShowActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCheckBoxMenuItemHideShowActionPerformed
    {//GEN-HEADEREND:event_jCheckBoxMenuItemHideShowActionPerformed
        // Flips the tabbed pane's current visibility, for example visible to hidden, regardless of
        // the checkbox state.
        jMainTabbedPane.setVisible( !jMainTabbedPane.isVisible() );
        // Recomputes the divider so the handler fills the space freed by hiding the tabs, or gives
        // it back when they are shown.
        jSplitPane.resetToPreferredSizes();
        log.debug( "Toggling visibility of the tabbed pane panels to {}", jMainTabbedPane.isVisible() );
    }//GEN-LAST:event_jCheckBoxMenuItemHideShowActionPerformed

    /**
     * Edit actions will result in the sequence steps containing data that is to be
     * exported to XML. Please handle these events on the current XMLSequenceEditor instance.
     *
     * @param event Event type triggerd during an edit run.
     * @param step Steps whose are fired on the event. Might be null!
     * @see com.belrarix.amm.client.scripting.ISequenceStep
     * @see IStepsEditor.StepEditorEvent
     */
    @Override
    public void notifyStepEditorEvent( IStepsEditor.StepEditorEvent event,
                                       ISequenceStep step )
    {
        // Edit-mode events toggle editing, selection updates the step form, and additions, updates
        // and removals mark the sequence as unsaved.
        switch ( event )  {
        case EditModeDisabled:
            setAllowEditing( false );
            break;

        // There is no break, so control falls through to StepSelected with the handler's selected
        // step replacing the passed one, which loads the current selection into the form when
        // editing starts.
        case EditModeEnabled:
            setAllowEditing( true );
            // Fall through to get selected step if any
            step = sequenceHandler.getSelectedStep();

        case StepSelected:
            XMLSequenceStep xmlStep = null;
            // Null steps and steps that are not XMLSequenceStep both reach the panel as null.
            if ( step!=null && step instanceof XMLSequenceStep )  {
                xmlStep = (XMLSequenceStep)step;
            }
            xMLEditStepPanel.updateCurrentStep( xmlStep );
            break;

        case StepUpdated:
        case StepAdded:
            // This case and StepRemoved dereference step, so they rely on the handler passing a
            // non-null step for these events.
            log.trace( "Adding/updating step [{}]", step.getStepName() );
            // New steps need to know about the substitution texts
            step.setSubstituteTextRepos( mySubstitutionTextPanel );
            // Make sure the substitution texts in XML are also updated
            mySubstitutionTextPanel.updateSubstituteTextInSequenceStep( step );
            // Both additions and updates mark the sequence as changed, so closing will ask before
            // discarding.
            hasUnsavedChanges = true;
            break;

        case StepRemoved:
            log.trace( "Removing step [{}]", step.getStepName() );
            // Turn off editing, cause a step was removed
            xMLEditStepPanel.updateCurrentStep( null );
            hasUnsavedChanges = true;
            break;

        // Clearing the list only logs; it leaves the unsaved flag and the step form as they were.
        case ListCleared:
            log.trace( "Clearing sequence list" );
            break;
        }
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnExport;
    private javax.swing.JButton btnImport;
    private javax.swing.JButton btnSetXMLFile;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemHideShow;
    private javax.swing.JTabbedPane jMainTabbedPane;
    private javax.swing.JMenuBar jMenuBar;
    private javax.swing.JMenu jMenuHideShowPanels;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane4;
    private javax.swing.JSplitPane jSplitPane;
    private javax.swing.JLabel lblSeqAuthor;
    private javax.swing.JLabel lblSeqDescription;
    private javax.swing.JLabel lblSeqName;
    private javax.swing.JLabel lblSeqTimestamp;
    /**
     * Also acts as the substitute-text repository given to steps, the sequence, the logger and the
     * serializer on import.
     */
    private com.belrarix.amm.client.scripting.gui.XMLSubstitutionTextPanel mySubstitutionTextPanel;
    private javax.swing.JPanel pnlEditStep;
    private javax.swing.JPanel pnlExportImport;
    private javax.swing.JPanel pnlTextSubstitutes;
    /**
     * The single handler holding the current sequence, shared with both panels and reporting edit
     * events to this frame.
     */
    private com.belrarix.amm.client.scripting.gui.SequenceHandler sequenceHandler;
    private javax.swing.JTextArea txtAreaSeqDescription;
    private javax.swing.JLabel txtSeqAuthor;
    private javax.swing.JTextField txtSeqName;
    private javax.swing.JLabel txtSeqTimestamp;
    private javax.swing.JTextField txtXMLFilePath;
    /**
     * Shows and edits the selected XMLSequenceStep, or is cleared with null when a step is
     * removed.
     */
    private com.belrarix.amm.client.scripting.gui.XMLEditStepPanel xMLEditStepPanel;
    // End of variables declaration//GEN-END:variables
}
