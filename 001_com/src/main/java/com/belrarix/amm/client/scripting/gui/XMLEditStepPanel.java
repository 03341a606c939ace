/*
 * Swing form that edits one sequence step: its name, description, instruction, timeout, delay,
 * instruction image, transmit telegram, receive-filter texts, approval rows and a single generic
 * component. The owner injects the repository, decoder, fields provider and steps editor through
 * setters, and the buttons that use them need them set first. updateCurrentStep loads a step and
 * puts the form into update mode by setting currentStep. addUpdateStep writes the fields into a
 * new step or into currentStep and passes it to the steps editor, and clearStepFields returns to
 * add mode. The inner table model edits the shared approvalDataList, and loading and clearing both
 * run later on the Swing event thread through invokeLater.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.gui.telegram.ITelegramDecoder;
import com.belrarix.amm.client.scripting.IStepsEditor;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.XMLApprovalData;
import com.belrarix.amm.client.scripting.XMLApprovalDataGroup;
import com.belrarix.amm.client.scripting.XMLSequenceStep;
import com.belrarix.amm.client.scripting.component.SequenceStepComponent;
import com.belrarix.amm.client.scripting.component.SequenceStepComponentData;
import com.belrarix.amm.client.telegram.ITelegramFieldsProvider;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.amm.client.telegram.ITreeViewChangeListener;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartContext;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLEditStepPanel extends JPanel
    implements
	ITreeViewChangeListener
{
	private static Logger log = LoggerFactory.getLogger(XMLEditStepPanel.class);

	/**
	 * Null means add mode and a new step is built on Add. Non-null is the step loaded by
	 * updateCurrentStep, which addUpdateStep modifies in place and passes to updateStep.
	 * clearStepFields sets it back to null.
	 */
	private XMLSequenceStep currentStep;

	/**
	 * Collaborators stay null until their setters are called. The receive-filter and set-telegram
	 * handlers log and return on null, the preview handler shows an error dialog when the decoder
	 * is null, and addUpdateStep calls stepsEditor without a check.
	 */
	private ITelegramRepository telegramRepos = null;
	private ITelegramFieldsProvider telegramFieldsProvider = null;
	private IStepsEditor stepsEditor = null;
	/**
	 * Used only by the preview button, which registers this panel as the decoder's change listener
	 * so that edits come back through telegramChanged.
	 */
	private ITelegramDecoder myDecoder = null;
	/**
	 * Rows shown in the approval table, where null means no rows. ApprovalDataTableModel creates
	 * the list on the first typed value and sets it back to null when the last row is blanked.
	 * addUpdateStep passes it to a new AND group, and updateCurrentStep fills it from a flat AND
	 * group.
	 */
	private List<XMLApprovalData> approvalDataList = null;

	/**
	 * Raised only after ImageIO read a file. addUpdateStep consumes it and sets it back to false.
	 * clearStepFields also lowers it but keeps instructionImage, so an old image is applied again
	 * only if a new file is chosen.
	 */
	private boolean updateImage = false;
	private BufferedImage instructionImage = null;
	/**
	 * False when the loaded step reports its telegram as not editable. In that case the telegram
	 * and class are nulled, preview and the part combobox are refused, and addUpdateStep leaves
	 * the step's telegram alone. It is set back to true by Clear Telegram, Clear Fields and
	 * setting a telegram from the repository.
	 */
	private boolean isTransmitTelegramEditable = true;
	/**
	 * Holds the whole telegram. Cropping to a nested part happens only when it is read through
	 * getTelegramToTransmit, so the part list can always be rebuilt from the full telegram.
	 */
	private IProtocolPart telegramToTransmit = null;
	/**
	 * The payload class of the telegram taken from the repository or from the loaded step.
	 */
	private Class<? extends IProtocolPart> transmitProtocolPartClass = null;

	/**
	 * Creates new form XMLEditStepPanel
	 */
	public XMLEditStepPanel()
	{
		// initComponents must run first because it creates every component field. The client
		// property makes a cell edit in progress commit when the table loses focus, so a value
		// typed into a cell reaches setValueAt before Add/Update reads approvalDataList.
		initComponents();
		jTableApprovalData.putClientProperty("terminateEditOnFocusLost",
				Boolean.TRUE); //NOI18N
		// The ToolTipManager is shared by the whole application, so this raises the dismiss delay
		// to 30000 ms (30 s) for every tooltip, which keeps the multi-line HTML component help
		// readable.
		ToolTipManager.sharedInstance().setDismissDelay(30000);
	}

	public void setTelegramRepos(ITelegramRepository telegramRepos)
	{
		this.telegramRepos = telegramRepos;
	}

	public final void setTelegramDecoder(ITelegramDecoder myDecoder)
	{
		this.myDecoder = myDecoder;
	}

	public void setTelegramFieldsProvider(
		ITelegramFieldsProvider telegramFieldsProvider)
	{
		this.telegramFieldsProvider = telegramFieldsProvider;
	}

	public void setStepsEditor(IStepsEditor stepsEditor)
	{
		this.stepsEditor = stepsEditor;
	}

	/**
	 * Every call also schedules clearStepFields, whichever value is passed, so switching editing
	 * on or off drops any loaded step and returns to add mode.
	 */
	public void setAllowEditing(boolean allowEditing)
	{
		btnAddUpdateStep.setEnabled(allowEditing);
		btnClear.setEnabled(allowEditing);
		clearStepFields();
	}

	/**
	 * Changes only the Clear button and leaves the form contents as they are.
	 */
	public void setAllowClear(boolean allowClear)
	{
		btnClear.setEnabled(allowClear);
	}

	/**
	 * Builds the form with GroupLayout. Each listener only forwards to a handler method further
	 * down, and the numbers in the layout calls are pixel sizes and gaps.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	private void initComponents()
	{

		btnAddUpdateStep =
			new JButton();
		txtTimeoutInterval =
			new JTextField();
		lblTimeoutInterval =
			new JLabel();
		txtStepDescription =
			new JTextField();
		lblStepDelay =
			new JLabel();
		lblStepDescription =
			new JLabel();
		txtStepDelay =
			new JTextField();
		txtStepName =
			new JTextField();
		btnClear =
			new JButton();
		lblStepName =
			new JLabel();
		jScrollPane1 =
			new JScrollPane();
		listTextsForReceiveFilter =
			new JTextArea();
		btnSetReceiveFilter =
			new JButton();
		jPanelEditSubstitutionText =
			new JPanel();
		jScrollPane3 =
			new JScrollPane();
		jTableApprovalData =
			new JTable();
		jPanelGenericComponent =
			new JPanel();
		jComboBoxGenericComponents =
			new JComboBox();
		lblComponentInputParams =
			new JLabel();
		txtComponentInputParams =
			new JTextField();
		btnSetDefaultParams =
			new JButton();
		lblStepInstruction =
			new JLabel();
		txtStepInstruction =
			new JTextField();
		jPanel1 =
			new JPanel();
		btnSetTransmitTelegram =
			new JButton();
		btnClearTransmitTelegram =
			new JButton();
		btnPreviewTransmitTelegram =
			new JButton();
		jComboBoxTransmitProtocolPart =
			new JComboBox();
		btnSetInstructionImage =
			new JButton();
		jCheckBoxTransmitBeforeReceive =
			new JCheckBox();

		btnAddUpdateStep.setFont(new Font("Tahoma", 1, 11)); // NOI18N
		btnAddUpdateStep.setText("Add Step"); // NOI18N
		btnAddUpdateStep.setName("btnAddUpdateStep"); // NOI18N
		btnAddUpdateStep.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				btnAddUpdateStepActionPerformed(evt);
			}
		});

		// "10" and "100" are the same defaults that clearStepFields restores, so both places must
		// change together.
		txtTimeoutInterval.setText("10"); // NOI18N
		txtTimeoutInterval.setName("txtTimeoutInterval"); // NOI18N

		lblTimeoutInterval.setText("Timeout Interval (secs):"); // NOI18N
		lblTimeoutInterval.setName("lblTimeoutInterval"); // NOI18N

		txtStepDescription.setName("txtStepDescription"); // NOI18N

		lblStepDelay.setText("Step Delay (millis):"); // NOI18N
		lblStepDelay.setName("lblStepDelay"); // NOI18N

		lblStepDescription.setText("Step Description:"); // NOI18N
		lblStepDescription.setName("lblStepDescription"); // NOI18N

		txtStepDelay.setText("100"); // NOI18N
		txtStepDelay.setName("txtStepDelay"); // NOI18N

		txtStepName.setName("txtStepName"); // NOI18N

		btnClear.setFont(new Font("Tahoma", 1, 11)); // NOI18N
		btnClear.setText("Clear Fields"); // NOI18N
		btnClear.setName("btnClear"); // NOI18N
		btnClear.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				btnClearActionPerformed(evt);
			}
		});

		lblStepName.setText("Step Name:"); // NOI18N
		lblStepName.setName("lblStepName"); // NOI18N

		jScrollPane1.setName("jScrollPane1"); // NOI18N

		// Shows three rows of twenty columns. btnSetReceiveFilter fills it with one text per line,
		// and addUpdateStep passes the whole text to the step as one string.
		listTextsForReceiveFilter.setColumns(20);
		listTextsForReceiveFilter.setFont(new Font("Tahoma", 0, 11)); // NOI18N
		listTextsForReceiveFilter.setRows(3);
		listTextsForReceiveFilter.setName("listTextsForReceiveFilter"); // NOI18N

		jScrollPane1.setViewportView(listTextsForReceiveFilter);

		btnSetReceiveFilter.setText("Set Texts for Receive Filter"); // NOI18N
		btnSetReceiveFilter.setToolTipText("Select fields in telegram tree view"); // NOI18N
		btnSetReceiveFilter.setName("btnSetReceiveFilter"); // NOI18N
		btnSetReceiveFilter.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				btnSetReceiveFilterActionPerformed(evt);
			}
		});

		jPanelEditSubstitutionText
			.setBorder(BorderFactory
					.createTitledBorder("Set Comments and Auto/User Approval")); // NOI18N
		jPanelEditSubstitutionText.setName("jPanelEditSubstitutionText"); // NOI18N

		jScrollPane3.setName("jScrollPane3"); // NOI18N

		// The model reads approvalDataList on each call rather than copying it, so code that
		// replaces the list calls updateUI to make the table redraw.
		jTableApprovalData.setModel(new ApprovalDataTableModel());
		jTableApprovalData.setCellSelectionEnabled(true);
		jTableApprovalData.setName("jTableApprovalData"); // NOI18N
		jTableApprovalData.addFocusListener(new FocusAdapter()
		{

			@Override
			public void focusLost(FocusEvent evt)
			{
				jTableApprovalDataFocusLost(evt);
			}
		});
		jScrollPane3.setViewportView(jTableApprovalData);

		GroupLayout jPanelEditSubstitutionTextLayout =
			new GroupLayout(jPanelEditSubstitutionText);
		jPanelEditSubstitutionText.setLayout(jPanelEditSubstitutionTextLayout);
		jPanelEditSubstitutionTextLayout.setHorizontalGroup(jPanelEditSubstitutionTextLayout
			.createParallelGroup(Alignment.LEADING).addGroup(
				Alignment.TRAILING,
				jPanelEditSubstitutionTextLayout
					.createSequentialGroup().addContainerGap()
					.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 526,
							Short.MAX_VALUE)));
		jPanelEditSubstitutionTextLayout.setVerticalGroup(jPanelEditSubstitutionTextLayout
			.createParallelGroup(Alignment.LEADING).addComponent(jScrollPane3,
					GroupLayout.DEFAULT_SIZE, 65, Short.MAX_VALUE));

		jPanelGenericComponent
			.setBorder(BorderFactory
					.createTitledBorder("Add Generic Functionality Component to End of Step")); // NOI18N
		jPanelGenericComponent.setName("jPanelGenericComponent"); // NOI18N

		// The model is built once at construction with an empty entry at index 0, which stands for
		// no component.
		jComboBoxGenericComponents.setModel(getGenericComponentNames());
		jComboBoxGenericComponents.setName("jComboBoxGenericComponents"); // NOI18N
		jComboBoxGenericComponents.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				jComboBoxGenericComponentsActionPerformed(evt);
			}
		});

		lblComponentInputParams.setText("Input Params:"); // NOI18N
		lblComponentInputParams.setName("lblComponentInputParams"); // NOI18N

		txtComponentInputParams.setName("txtComponentInputParams"); // NOI18N

		btnSetDefaultParams.setText("Set Default Params"); // NOI18N
		btnSetDefaultParams.setName("btnSetDefaultParams"); // NOI18N
		btnSetDefaultParams.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				btnSetDefaultParamsActionPerformed(evt);
			}
		});

		GroupLayout jPanelGenericComponentLayout =
			new GroupLayout(jPanelGenericComponent);
		jPanelGenericComponent.setLayout(jPanelGenericComponentLayout);
		jPanelGenericComponentLayout.setHorizontalGroup(jPanelGenericComponentLayout
			.createParallelGroup(Alignment.LEADING).addGroup(
				jPanelGenericComponentLayout
					.createSequentialGroup()
					.addComponent(jComboBoxGenericComponents,
							GroupLayout.PREFERRED_SIZE, 233,
							GroupLayout.PREFERRED_SIZE).addGap(22, 22, 22)
					.addComponent(lblComponentInputParams)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(txtComponentInputParams,
							GroupLayout.DEFAULT_SIZE, 378, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(btnSetDefaultParams,
							GroupLayout.PREFERRED_SIZE, 140,
							GroupLayout.PREFERRED_SIZE).addContainerGap()));
		jPanelGenericComponentLayout.setVerticalGroup(jPanelGenericComponentLayout
			.createParallelGroup(Alignment.LEADING).addGroup(
				jPanelGenericComponentLayout
					.createParallelGroup(Alignment.BASELINE)
					.addComponent(jComboBoxGenericComponents,
							GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
					.addComponent(btnSetDefaultParams)
					.addComponent(txtComponentInputParams,
							GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
					.addComponent(lblComponentInputParams)));

		lblStepInstruction.setText("Instruction:"); // NOI18N
		lblStepInstruction.setName("lblStepInstruction"); // NOI18N

		txtStepInstruction.setName("txtStepInstruction"); // NOI18N

		jPanel1.setBorder(BorderFactory.createTitledBorder("Transmit Telegram")); // NOI18N
		jPanel1.setName("jPanel1"); // NOI18N

		btnSetTransmitTelegram.setText("Set Telegram"); // NOI18N
		btnSetTransmitTelegram
			.setToolTipText("Select telegram in telergrams list"); // NOI18N
		btnSetTransmitTelegram.setName("btnSetTransmitTelegram"); // NOI18N
		btnSetTransmitTelegram.setPreferredSize(new Dimension(100, 23));
		btnSetTransmitTelegram.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				btnSetTransmitTelegramActionPerformed(evt);
			}
		});

		btnClearTransmitTelegram.setText("Clear Telegram"); // NOI18N
		btnClearTransmitTelegram.setName("btnClearTransmitTelegram"); // NOI18N
		btnClearTransmitTelegram.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				btnClearTransmitTelegramActionPerformed(evt);
			}
		});

		btnPreviewTransmitTelegram.setText("Preview Telegram"); // NOI18N
		btnPreviewTransmitTelegram.setName("btnPreviewTransmitTelegram"); // NOI18N
		btnPreviewTransmitTelegram.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				btnPreviewTransmitTelegramActionPerformed(evt);
			}
		});

		// Starts disabled because the transmit-before-receive box starts checked, and
		// updateTransmitProtocolPartCombobox enables it only when that box is unchecked and the
		// telegram is editable.
		jComboBoxTransmitProtocolPart.setEnabled(false);
		jComboBoxTransmitProtocolPart.setName("jComboBoxTransmitProtocolPart"); // NOI18N

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout
			.createParallelGroup(Alignment.LEADING).addGroup(
				jPanel1Layout.createSequentialGroup()
					.addComponent(btnSetTransmitTelegram,
							GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnClearTransmitTelegram,
							GroupLayout.PREFERRED_SIZE, 114,
							GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnPreviewTransmitTelegram,
							GroupLayout.PREFERRED_SIZE, 143,
							GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18).addComponent(
							jComboBoxTransmitProtocolPart,
							GroupLayout.PREFERRED_SIZE, 234,
							GroupLayout.PREFERRED_SIZE).addContainerGap(27,
							Short.MAX_VALUE)));
		jPanel1Layout.setVerticalGroup(jPanel1Layout
			.createParallelGroup(Alignment.LEADING).addGroup(
				jPanel1Layout.createParallelGroup(Alignment.BASELINE)
					.addComponent(btnSetTransmitTelegram,
							GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
					.addComponent(btnClearTransmitTelegram)
					.addComponent(btnPreviewTransmitTelegram)
					.addComponent(jComboBoxTransmitProtocolPart,
							GroupLayout.PREFERRED_SIZE,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)));

		btnSetInstructionImage.setText("Set Instruction Image"); // NOI18N
		btnSetInstructionImage.setName("btnSetInstructionImage"); // NOI18N
		btnSetInstructionImage.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				btnSetInstructionImageActionPerformed(evt);
			}
		});

		// Checked means the whole telegram is stored and transmitted. Unchecked enables cropping
		// to the part chosen in the part combobox.
		jCheckBoxTransmitBeforeReceive.setSelected(true);
		jCheckBoxTransmitBeforeReceive.setText("Transmit before Receive"); // NOI18N
		jCheckBoxTransmitBeforeReceive.setName("jCheckBoxTransmitBeforeReceive"); // NOI18N
		jCheckBoxTransmitBeforeReceive.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				jCheckBoxTransmitBeforeReceiveActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
			.addGroup(
				layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(
							layout.createParallelGroup(Alignment.LEADING)
								.addGroup(
										layout.createSequentialGroup()
											.addGroup(
													layout.createParallelGroup(
															Alignment.LEADING,
															false)
														.addGroup(
																layout.createSequentialGroup()
																	.addComponent(
																			btnSetReceiveFilter)
																	.addGap(17,
																			17,
																			17)
																	.addComponent(
																			jCheckBoxTransmitBeforeReceive,
																			GroupLayout.DEFAULT_SIZE,
																			GroupLayout.DEFAULT_SIZE,
																			Short.MAX_VALUE))
														.addComponent(
																jScrollPane1,
																GroupLayout.PREFERRED_SIZE,
																333,
																GroupLayout.PREFERRED_SIZE))
											.addPreferredGap(
													ComponentPlacement.RELATED)
											.addComponent(
													jPanelEditSubstitutionText,
													GroupLayout.DEFAULT_SIZE,
													GroupLayout.DEFAULT_SIZE,
													Short.MAX_VALUE))
								.addGroup(
										Alignment.TRAILING,
										layout.createSequentialGroup()
											.addComponent(
													jPanelGenericComponent,
													GroupLayout.DEFAULT_SIZE,
													GroupLayout.DEFAULT_SIZE,
													Short.MAX_VALUE)
											.addContainerGap())
								.addGroup(
										layout.createSequentialGroup()
											.addGroup(
													layout.createParallelGroup(
															Alignment.LEADING,
															false)
														.addGroup(
																layout.createSequentialGroup()
																	.addComponent(
																			lblStepDescription)
																	.addGap(10,
																			10,
																			10)
																	.addComponent(
																			txtStepDescription,
																			GroupLayout.PREFERRED_SIZE,
																			568,
																			GroupLayout.PREFERRED_SIZE))
														.addComponent(
																jPanel1,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE))
											.addPreferredGap(
													ComponentPlacement.UNRELATED)
											.addGroup(
													layout.createParallelGroup(
															Alignment.LEADING,
															false)
														.addComponent(
																btnSetInstructionImage,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addGroup(
																layout.createSequentialGroup()
																	.addComponent(
																			lblStepDelay)
																	.addPreferredGap(
																			ComponentPlacement.RELATED,
																			GroupLayout.DEFAULT_SIZE,
																			Short.MAX_VALUE)
																	.addComponent(
																			txtStepDelay,
																			GroupLayout.PREFERRED_SIZE,
																			44,
																			GroupLayout.PREFERRED_SIZE))
														.addGroup(
																layout.createSequentialGroup()
																	.addComponent(
																			lblTimeoutInterval)
																	.addPreferredGap(
																			ComponentPlacement.RELATED)
																	.addComponent(
																			txtTimeoutInterval,
																			GroupLayout.PREFERRED_SIZE,
																			44,
																			GroupLayout.PREFERRED_SIZE)))
											.addGap(54, 54, 54))
								.addGroup(
										layout.createSequentialGroup()
											.addComponent(lblStepName)
											.addGap(36, 36, 36)
											.addComponent(txtStepName,
													GroupLayout.PREFERRED_SIZE,
													278,
													GroupLayout.PREFERRED_SIZE)
											.addGap(18, 18, 18)
											.addComponent(lblStepInstruction)
											.addPreferredGap(
													ComponentPlacement.UNRELATED)
											.addComponent(
													txtStepInstruction,
													GroupLayout.PREFERRED_SIZE,
													206,
													GroupLayout.PREFERRED_SIZE)
											.addPreferredGap(
													ComponentPlacement.UNRELATED)
											.addComponent(
													btnAddUpdateStep,
													GroupLayout.PREFERRED_SIZE,
													109,
													GroupLayout.PREFERRED_SIZE)
											.addGap(11, 11, 11)
											.addComponent(btnClear,
													GroupLayout.PREFERRED_SIZE,
													97,
													GroupLayout.PREFERRED_SIZE)))));
		layout
			.setVerticalGroup(layout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
							.addGroup(
									layout.createParallelGroup(Alignment.LEADING)
										.addGroup(
												layout.createSequentialGroup()
													.addGap(4, 4, 4)
													.addComponent(lblStepName))
										.addComponent(btnAddUpdateStep)
										.addComponent(btnClear)
										.addGroup(
												layout.createSequentialGroup()
													.addGap(1, 1, 1)
													.addGroup(
															layout.createParallelGroup(
																	Alignment.BASELINE)
																.addComponent(
																		txtStepName,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE)
																.addComponent(
																		txtStepInstruction,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE)
																.addComponent(
																		lblStepInstruction))))
							.addGap(7, 7, 7)
							.addGroup(
									layout.createParallelGroup(Alignment.LEADING)
										.addGroup(
												layout.createSequentialGroup()
													.addGap(3, 3, 3)
													.addComponent(
															lblStepDescription))
										.addGroup(
												layout.createParallelGroup(
														Alignment.BASELINE)
													.addComponent(
															txtStepDescription,
															GroupLayout.PREFERRED_SIZE,
															GroupLayout.DEFAULT_SIZE,
															GroupLayout.PREFERRED_SIZE)
													.addComponent(
															btnSetInstructionImage)))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(
									layout.createParallelGroup(Alignment.LEADING)
										.addComponent(jPanel1,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGroup(
												layout.createSequentialGroup()
													.addGroup(
															layout.createParallelGroup(
																	Alignment.BASELINE)
																.addComponent(
																		txtTimeoutInterval,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE)
																.addComponent(
																		lblTimeoutInterval))
													.addGap(9, 9, 9)
													.addGroup(
															layout.createParallelGroup(
																	Alignment.BASELINE)
																.addComponent(
																		lblStepDelay)
																.addComponent(
																		txtStepDelay,
																		GroupLayout.PREFERRED_SIZE,
																		GroupLayout.DEFAULT_SIZE,
																		GroupLayout.PREFERRED_SIZE))))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(
									layout.createParallelGroup(Alignment.TRAILING)
										.addGroup(
												Alignment.LEADING,
												layout.createSequentialGroup()
													.addGroup(
															layout.createParallelGroup(
																	Alignment.BASELINE)
																.addComponent(
																		btnSetReceiveFilter)
																.addComponent(
																		jCheckBoxTransmitBeforeReceive))
													.addPreferredGap(
															ComponentPlacement.RELATED)
													.addComponent(
															jScrollPane1,
															GroupLayout.DEFAULT_SIZE,
															59,
															Short.MAX_VALUE))
										.addComponent(
												jPanelEditSubstitutionText,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jPanelGenericComponent,
									GroupLayout.PREFERRED_SIZE,
									GroupLayout.DEFAULT_SIZE,
									GroupLayout.PREFERRED_SIZE)));
	}// </editor-fold>

	/**
	 * A SequenceException from the repository path becomes an information dialog, and the panel
	 * keeps whatever state was set before the failure.
	 */
	private void btnSetTransmitTelegramActionPerformed(ActionEvent evt)
	{
		try
		{
			setTransmitTelegramFromRepos();
		}
		catch (SequenceException ex)
		{
			log.warn("Failed setting transmit telegram: ", ex); //NOI18N
			JOptionPane.showMessageDialog(this,
					"Failed setting transmit telegram", "Transmit Telegram",
					JOptionPane.INFORMATION_MESSAGE); //NOI18N
		}
	}

	private void btnSetReceiveFilterActionPerformed(ActionEvent evt)
	{
		// Without a fields provider the current filter text stays unchanged.
		if (telegramFieldsProvider == null)
		{
			log.warn("telegramFieldsProvider is null"); //NOI18N
			return;
		}
		List<String> interpretedTexts =
			telegramFieldsProvider.getSelectedInterpretedTexts();
		// An empty selection keeps the existing filter rather than wiping it.
		if (interpretedTexts.isEmpty())
		{
			log
				.debug("No interpreted texts selected. Cannot set receive filter. Current filter not modified"); //NOI18N
			return;
		}
		// A non-empty selection replaces the filter completely. For example, the selected texts
		// "A" and "B" give the text "A\nB".
		listTextsForReceiveFilter.setText(""); //NOI18N
		for (String text : interpretedTexts)
		{
			// A text with an embedded newline is only logged and still appended, so it adds extra
			// lines to the filter.
			if (text.contains("\n"))
			{
				log.warn("Text is not supposed to contain more lines: {}", text); //NOI18N
			}
			// The separator depends on the current text, so an empty first text leaves the area
			// empty and the next text is written without a newline before it.
			if (!listTextsForReceiveFilter.getText().isEmpty())
				listTextsForReceiveFilter.append("\n"); //NOI18N
			log.trace("Appending text to receive filters: {}", text); //NOI18N
			listTextsForReceiveFilter.append(text);
		}
	}

	private void btnClearActionPerformed(ActionEvent evt)
	{
		clearStepFields();
	}

	private void btnAddUpdateStepActionPerformed(ActionEvent evt)
	{
		// On success the fields are cleared and the form returns to add mode. On failure they stay
		// so the user can correct them.
		if (addUpdateStep() == true)
			clearStepFields();
		else
		{
			JOptionPane.showMessageDialog(this, "Failed to add/update step",
					"Add/Update Step", JOptionPane.ERROR_MESSAGE); //NOI18N
		}
	}

	private void btnClearTransmitTelegramActionPerformed(ActionEvent evt)
	{
		// Also re-enables editing, so a step whose telegram was not editable can take a new one.
		// transmitProtocolPartClass is kept, and addUpdateStep falls back to it when no telegram
		// is set.
		telegramToTransmit = null;
		isTransmitTelegramEditable = true;
		updateTransmitProtocolPartCombobox();
	}

	private void jTableApprovalDataFocusLost(FocusEvent evt)
	{
		// Clearing the selection on focus loss keeps a stale highlighted cell from surviving into
		// the next step.
		if (jTableApprovalData.getSelectionModel() != null)
			jTableApprovalData.getSelectionModel().clearSelection();
	}

	private void btnSetDefaultParamsActionPerformed(ActionEvent evt)
	{
		// With the empty entry selected, the default params for "" are requested and written to
		// the field.
		String defaultParams =
			SequenceStepComponent
				.getDefaultParams((String) jComboBoxGenericComponents
					.getSelectedItem());
		txtComponentInputParams.setText(defaultParams);
		setComponentToolTipHelp();
	}

	private void btnPreviewTransmitTelegramActionPerformed(ActionEvent evt)
	{
		try
		{
			// Both a missing decoder and a non-editable telegram fall through to the error dialog
			// below, with the same log text.
			if (myDecoder == null || isTransmitTelegramEditable == false)
			{
				log.warn("Telegram decoder not set"); //NOI18N
				// Show dialog
			}
			else
			{
				// With the checkbox unchecked the preview shows the cropped part, not the whole
				// telegram. A failed crop throws and lands in the catch.
				IProtocolPart tg = getTelegramToTransmit();
				// The listener is registered on every preview, so edits made in the decoder come
				// back through telegramChanged and replace the stored telegram.
				myDecoder.setChangeListener(this);
				myDecoder.displayProtocolPart(tg);
				myDecoder.setEditable(true);
				return;
			}
		}
		catch (SequenceException | ProtocolPartException ex)
		{
			log.warn("Cannot preview telegram to transmit: ", ex);
		}
		JOptionPane.showMessageDialog(this, "Failed previewing telegram",
				"Preview telegram", JOptionPane.ERROR_MESSAGE); //NOI18N
	}

	/**
	 * updateImage is raised only after an image file was read. A cancel or read failure leaves
	 * instructionImage and updateImage as they were.
	 */
	private void btnSetInstructionImageActionPerformed(ActionEvent evt)
	{
		JFileChooser jfc = new JFileChooser();
		// By default use wildcard pattern - no filtering

		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int dRes = jfc.showDialog(jfc, "Select Image"); //NOI18N
		if (dRes == JFileChooser.APPROVE_OPTION)
		{
			File f = jfc.getSelectedFile();
			try
			{
				// ImageIO.read returns null when no installed reader accepts the file. updateImage
				// is still raised in that case, but addUpdateStep also checks instructionImage for
				// null, so the step's image is not replaced.
				instructionImage = ImageIO.read(f);
				updateImage = true;
				log.debug("Instruction image set from file: {}", f.getPath());
			}
			catch (IOException ex)
			{
				log.info("Failed reading image from file: " + f.getPath(), ex); //NOI18N
				JOptionPane.showMessageDialog(this, "Failed loading image",
						"Set Intruction Image", JOptionPane.ERROR_MESSAGE); //NOI18N
			}
		}
	}

	private void jComboBoxGenericComponentsActionPerformed(ActionEvent evt)
	{
		setComponentToolTipHelp();
	}

	private void jCheckBoxTransmitBeforeReceiveActionPerformed(ActionEvent evt)
	{
		updateTransmitProtocolPartCombobox();
	}

	private void setComponentToolTipHelp()
	{
		// The empty entry at index 0 means no component, and it clears both tooltips.
		String componentName = (String) jComboBoxGenericComponents.getSelectedItem();
		if (componentName.isEmpty())
		{
			txtComponentInputParams.setToolTipText(null);
			btnSetDefaultParams.setToolTipText(null);
			return;
		}
		String helpText = SequenceStepComponent.getHelpText(componentName);
		if (helpText == null || helpText.isEmpty())
		{
			txtComponentInputParams.setToolTipText(null);
			btnSetDefaultParams.setToolTipText(null);
		}
		else
		{
			// Newlines become HTML breaks under a bold name. For example, the help text "a\nb"
			// becomes "<html><b>name</b><br />a<br />b</html>".
			helpText =
				"<html><b>" + componentName + "</b><br />" +
					helpText.replaceAll("\n", "<br />") + "</html>"; //NOI18N
			txtComponentInputParams.setToolTipText(helpText);
			btnSetDefaultParams.setToolTipText(helpText);
			log.trace("Setting component help text to: " + helpText); //NOI18N
		}
	}

	private void updateTransmitProtocolPartCombobox()
	{
		// Enabled only when the checkbox is unchecked and the telegram is editable. For example, a
		// checked box or a non-editable telegram both give a disabled combobox.
		boolean enabled =
			(!jCheckBoxTransmitBeforeReceive.isSelected()) &&
				isTransmitTelegramEditable;
		jComboBoxTransmitProtocolPart.setEnabled(enabled);
		if (enabled)
			jComboBoxTransmitProtocolPart.setModel(setTransmitProtocolPartFields());
		else
			jComboBoxTransmitProtocolPart.setSelectedItem(null);
	}

	@SuppressWarnings("unchecked")
	private ComboBoxModel setTransmitProtocolPartFields()
	{
		// With no editable telegram the model stays empty.
		DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
		if (isTransmitTelegramEditable && telegramToTransmit != null)
		{
			List<IProtocolPart> resultList = new ArrayList<>();
			// The names come from the parts ProtocolPartTools collects for a null class argument.
			// getTransmitProtocolPart makes the same call, so a chosen name can be matched back to
			// its part.
			ProtocolPartTools.getAllProtocolPartMatchingClassType(
					telegramToTransmit, resultList, null);
			for (IProtocolPart protocolPart : resultList)
			{
				// Only names are stored. If two parts share a name, getTransmitProtocolPart
				// returns the first match, so the later part cannot be chosen.
				myCombo.addElement(protocolPart.getProtocolName());
			}
		}
		return myCombo;
	}

	@SuppressWarnings("unchecked")
	private void setTransmitTelegramFromRepos() throws SequenceException
	{
		if (telegramRepos == null)
		{
			log.warn("telegramRepos is null"); //NOI18N
			return;
		}
		// A negative row id means no row is selected. That case shows an information dialog and
		// does not throw.
		int rowNo = telegramRepos.getCurrentRowId();
		if (rowNo >= 0)
		{
			// Get transport class
			IGenericTelegramTransport transport =
				telegramRepos.getTransport(rowNo);
			if (transport == null || transport.getTelegramBytes() == null)
			{
				log.error("Transport or telegram is null! Cannot add/update/view step"); //NOI18N
				throw new SequenceException(
						"Transport or telegram is null! Cannot add/update/view step"); //NOI18N
			}
			// The transport must itself be a protocol part, and the runtime class of its single
			// payload becomes the class used to unmarshall the bytes.
			if (!(transport instanceof IProtocolPart))
			{
				log.error("Cannot set telegram class! Cannot add/update/view step"); //NOI18N
				throw new SequenceException(
						"Cannot set telegram class! Cannot add/update/view step"); //NOI18N
			}
			transmitProtocolPartClass =
				(Class<? extends IProtocolPart>) ((Object) ((IProtocolPart) transport)
					.getSinglePayload()).getClass();
			// Get telegram
			byte[] bytes = transport.getTelegramBytes();
			if (bytes == null)
			{
				log.error("Telegram bytes is null!  Cannot add/update/view step"); //NOI18N
				throw new SequenceException(
						"Telegram bytes is null! Cannot add/update/view step"); //NOI18N
			}
			// The flag and the class are set before unmarshalling. When the result is null,
			// telegramToTransmit is already null when the exception is thrown, so the panel then
			// holds no telegram.
			isTransmitTelegramEditable = true;
			// The context is built from the transport's remote host id, timestamp and payload
			// class, and that class is also passed to unmarshall.
			ProtocolPartContext context =
				ProtocolPartContext.getGatewayContext(
						transport.getRemoteHostId(),
						transport.getTimestampLong(), transmitProtocolPartClass);
			// The raw bytes are turned into hex text with Tools.toHexString before being given to
			// unmarshall.
			telegramToTransmit =
				ProtocolPartSerializer.unmarshall(
						Tools.toHexString(bytes),
						transmitProtocolPartClass,
						context, new Object[0]);
			if (telegramToTransmit == null)
			{
				log.error("Could not unmarshall telegram of class [" + //NOI18N
					transmitProtocolPartClass +
					"]! Cannot add/update/view step"); //NOI18N
				throw new SequenceException("Could not unmarshall telegram of class [" + //NOI18N
					transmitProtocolPartClass +
					"]! Cannot add/update/view step"); //NOI18N
			}
			// removeAuxHeaders is applied before the part list is built, so the combobox and any
			// stored step reflect the telegram after that call.
			if (telegramToTransmit instanceof SmartAMMTelegramProtocol)
			{
				((SmartAMMTelegramProtocol) telegramToTransmit).removeAuxHeaders();
			}
			// Refreshes the part list from the new telegram, which also resets the crop choice to
			// the first part.
			updateTransmitProtocolPartCombobox();
		}
		else
		{
			log.debug("Ignoring settting transmit telegram. No row selected in list"); //NOI18N
			JOptionPane.showMessageDialog(this,
					"Cannot set transmit telegram - no row selected",
					"Transmit Telegram", JOptionPane.INFORMATION_MESSAGE); //NOI18N
		}
	}

	public void clearStepFields()
	{
		// The reset runs later on the event thread. A caller that reads fields or currentStep
		// right after this call still sees the old values.
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				txtStepName.setText(""); //NOI18N
				txtStepDescription.setText(""); //NOI18N
				txtStepInstruction.setText(""); //NOI18N
				txtTimeoutInterval.setText("10"); //NOI18N
				txtStepDelay.setText("100"); //NOI18N
				// Telegram, class and editable flag are reset together. Because the checkbox is
				// checked before the combobox update, the combobox ends disabled with no
				// selection.
				telegramToTransmit = null;
				jCheckBoxTransmitBeforeReceive.setSelected(true);
				transmitProtocolPartClass = null;
				isTransmitTelegramEditable = true;
				updateTransmitProtocolPartCombobox();
				listTextsForReceiveFilter.setText(""); //NOI18N
				// Index 0 is the empty entry, which means no component.
				jComboBoxGenericComponents.setSelectedIndex(0);
				txtComponentInputParams.setText("");
				// With the list null, the table shows only its empty entry row. updateUI makes the
				// table read the model again.
				approvalDataList = null;
				jTableApprovalData.setEnabled(true);
				jTableApprovalData.setVisible(true);
				jTableApprovalData.updateUI();
				jTableApprovalData.clearSelection();
				txtComponentInputParams.setText("");
				setComponentToolTipHelp();
				btnAddUpdateStep.setText("Add Step"); //NOI18N
				currentStep = null;
				// Only the flag is cleared. instructionImage keeps the last loaded image, but it
				// is not applied unless a new file is chosen.
				updateImage = false;
				// Re-enables the component panel that updateCurrentStep may have disabled for a
				// step with several components.
				allowComponentEdit(true);
			}
		});
	}

	private IProtocolPart getTelegramToTransmit() throws SequenceException
	{
		// Callers that check isTransmitTelegramEditable first, as addUpdateStep and preview do,
		// never reach this throw.
		if (!isTransmitTelegramEditable)
		{
			throw new SequenceException(
					"Transmit telegram is not editable! Cannot update telegram"); //NOI18N
		}
		IProtocolPart res = telegramToTransmit;
		// No telegram is a valid state, and addUpdateStep then stores the class alone.
		if (res == null) return null;
		// A checked box returns the whole telegram. An unchecked box crops it, and a name that
		// matches no part throws. For example, "X" selected when the telegram has no part named
		// "X" ends in the exception.
		if (!jCheckBoxTransmitBeforeReceive.isSelected())
		{
			res = getTransmitProtocolPart(res);
			if (res == null)
				throw new SequenceException(
						"Could not crop telegram to protocol part [" +
							jComboBoxTransmitProtocolPart.getSelectedItem() +
							"]! Cannot add/update/view step");
		}
		return res;
	}

	/**
	 * Crops the telegram to the nested part whose protocol name is selected in the combobox. With
	 * no selection the whole telegram is returned. Returns null when no part has the name.
	 */
	private IProtocolPart getTransmitProtocolPart(IProtocolPart telegram)
	{
		// Reached from getTelegramToTransmit only with a non-null telegram, since that method
		// returns earlier on null.
		if (telegram == null)
		{
			log.warn("No telegram set. Cannot crop it");
			return null;
		}
		String protocolPartName =
			(String) jComboBoxTransmitProtocolPart.getSelectedItem();
		// With no part chosen, the whole telegram is used.
		if (protocolPartName == null)
		{
			log.trace("No protocolPartName selected. Cannot crop transmit telegram"); //NOI18N
			return telegram;
		}
		List<IProtocolPart> resultList = new ArrayList<>();
		ProtocolPartTools.getAllProtocolPartMatchingClassType(telegram,
				resultList, null);
		for (IProtocolPart protocolPart : resultList)
		{
			// Returns the first part whose name matches, in the order ProtocolPartTools collected
			// them.
			if (protocolPart.getProtocolName().equals(protocolPartName))
			{
				return protocolPart;
			}
		}
		log.warn("Failed cropping transmit telegram to protocolPartName: " + protocolPartName); //NOI18N
		return null;
	}

	/**
	 * Called by the decoder after the user edits the previewed telegram.
	 */
	@Override
	public void telegramChanged(IProtocolPart newTelegram,
			Object[] constructorParams, String changeText)
	{
		// A null telegram is ignored so that the stored telegram is never wiped from this path.
		if (newTelegram == null)
		{
			log.debug("Ignore telegram change since newTelegram is null"); //NOI18N
			return;
		}
		log.debug("Transmit telegram changes with changeText: {}", changeText); //NOI18N
		// The received telegram replaces the stored one outright. The part list is rebuilt from
		// it, which resets the crop choice.
		telegramToTransmit = newTelegram;
		updateTransmitProtocolPartCombobox();
	}

	/**
	 * Writes the form into a step and hands it to stepsEditor. Returns false, leaving the fields
	 * as they are, when the name is empty, a number is invalid, or a telegram or component step
	 * fails. In update mode
	 * currentStep is modified in place and reset before the fields are written back.
	 */
	private boolean addUpdateStep()
	{
		// Only an empty name is refused, so a name of spaces passes.
		if (txtStepName.getText().isEmpty())
		{
			log.info("Cannot add step with no name"); //NOI18N
			return false;
		}
		// Both numbers are parsed before the step is touched, so text such as "10s" or "1.5"
		// fails the add or update. Empty text gives 0.
		int timeoutInterval = 0;
		int stepDelayMillis = 0;
		try
		{
			// Integer.parseInt accepts a sign, so "-5" is stored as is. Surrounding spaces and
			// values beyond the int range throw and fail the add.
			if (!txtTimeoutInterval.getText().isEmpty())
				timeoutInterval = Integer.parseInt(txtTimeoutInterval.getText());
			if (!txtStepDelay.getText().isEmpty())
				stepDelayMillis = Integer.parseInt(txtStepDelay.getText());
		}
		catch (NumberFormatException ex)
		{
			log.info("Invalid timeout or step delay! Cannot add/update step", ex); //NOI18N
			return false;
		}
		boolean update;
		XMLSequenceStep newStep;
		// The mode depends only on currentStep: null builds a new step from name and description,
		// and otherwise the loaded step is rewritten.
		if (currentStep == null)
		{
			log.debug("Adding step to sequence"); //NOI18N
			update = false;
			newStep = new XMLSequenceStep(txtStepName.getText(),
					txtStepDescription.getText());
		}
		else
		{
			log.debug("Updating current step"); //NOI18N
			update = true;
			newStep = currentStep;
			newStep.setStepName(txtStepName.getText());
			newStep.setStepDescription(txtStepDescription.getText());
			newStep.reset();
		}
		// The parsed numbers are stored with no range check.
		newStep.setTimeoutInterval(timeoutInterval);
		newStep.setStepDelayMillis(stepDelayMillis);
		newStep.setStepInstruction(txtStepInstruction.getText());

		// The image is only replaced when one was actually loaded
		if (updateImage == true && instructionImage != null)
		{
			newStep.setStepInstructionImage(new ImageIcon(instructionImage));
			updateImage = false;
		}

		// A non-editable telegram keeps the step's existing telegram and class, because neither is
		// written here.
		if (isTransmitTelegramEditable)
		{
			try
			{
				// The stored class is that of the telegram stored, whole or cropped.
				IProtocolPart tg = getTelegramToTransmit();
				// For example, after Clear Telegram tg is null and the class kept by the
				// repository path is still stored. Otherwise the stored class is the runtime class
				// of the whole or cropped telegram.
				newStep.setTransmitProtocolPartClass(tg != null
					? tg.getClass() : transmitProtocolPartClass);
				newStep.setTelegramToTransmit(tg);
			}
			catch (SequenceException ex)
			{
				log.error("Failed setting telegram to transmit! Cannot add/update step", ex); //NOI18N
				return false;
			}
		}
		// The checkbox and the filter text are always written, whatever the telegram state.
		newStep.setTransmitBeforeReceive(jCheckBoxTransmitBeforeReceive
			.isSelected());
		newStep.setReceiveFilters(listTextsForReceiveFilter.getText());

		// Update Approval data
		jTableApprovalData.clearSelection();
		// A disabled table means the loaded step had nested groups or a non-AND condition, and its
		// approval data is then left unchanged. Otherwise a new AND group replaces it, holding
		// approvalDataList, which may be null.
		if (jTableApprovalData.isEnabled())
		{
			XMLApprovalDataGroup group = new XMLApprovalDataGroup();
			group.setEvalCondition(XMLApprovalDataGroup.EvalCondition.AND);
			group.setApprovalDataList(approvalDataList);
			newStep.setApprovalData(group);
		}
		// Update SequenceStepComponentData
		if (jPanelGenericComponent.isEnabled())
		{
			SequenceStepComponentData componentData =
				new SequenceStepComponentData();
			componentData.name =
				(String) jComboBoxGenericComponents.getSelectedItem();
			componentData.inputArgs = txtComponentInputParams.getText();
			try
			{
				// A name that is not valid, such as the empty entry, sets the component data to
				// null, which removes the component from the step.
				if (SequenceStepComponent.isValidComponentName(componentData.name))
					newStep.setComponentData(componentData);
				else
					newStep.setComponentData(null);
			}
			catch (SequenceException ex)
			{
				log.error("Failed setting component data! Cannot add/update step", ex); //NOI18N
				return false;
			}
		}
		// The steps editor is chosen by mode. In update mode it receives the same object as
		// currentStep.
		if (update == false)
			stepsEditor.addStep(newStep);
		else
			stepsEditor.updateStep(newStep);
		return true;
	}

	/**
	 * Update GUI and internal functions when setting new step
	 */

	public void updateCurrentStep(final XMLSequenceStep currentXmlStep)
	{
		final XMLSequenceStep myCurrentXmlStep = currentXmlStep;
		// A null step clears the form and returns it to add mode.
		if (myCurrentXmlStep == null)
			clearStepFields();
		else
			SwingUtilities.invokeLater(new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						// currentStep is set first, so after a SequenceException the form is
						// already in update mode with the fields loaded so far. The button keeps
						// its previous label, and an error dialog is shown.
						currentStep = myCurrentXmlStep;
						txtStepName.setText(currentStep.getStepName());
						txtStepDescription.setText(currentStep
							.getStepDescription());
						txtStepInstruction.setText(currentStep
							.getStepInstruction());
						txtTimeoutInterval.setText(Integer
							.toString(currentStep.getTimeoutInterval()));
						txtStepDelay.setText(Integer.toString(currentStep
							.getStepDelayMillis()));
						// The step's flag decides whether its telegram and class are shown. A
						// non-editable step leaves both null here, so preview and the part
						// combobox stay unavailable.
						isTransmitTelegramEditable =
							currentStep.isTransmitTelegramEditable();
						if (isTransmitTelegramEditable)
						{
							telegramToTransmit =
								currentStep.telegramToTransmit();
							transmitProtocolPartClass =
								currentStep.getTransmitProtocolPartClass();
						}
						else
						{
							telegramToTransmit = null;
							transmitProtocolPartClass = null;
						}
						// With this unchecked, the refresh at the end enables the part combobox,
						// whose selection starts at the first part.
						jCheckBoxTransmitBeforeReceive
							.setSelected(currentStep.doTransmitBeforeReceive());
						listTextsForReceiveFilter.setText(currentStep
							.getReceiveFilters());
						// Reset first, so a step without a flat AND group starts with an empty
						// table.
						approvalDataList = null;
						XMLApprovalDataGroup group =
							currentStep.getApprovalData();
						if (group != null)
						{
							// Only a group with no nested groups and an AND condition is editable
							// as a flat table, and the model then edits the list object the group
							// returns. For example, a group with an OR condition hides and
							// disables the table, and addUpdateStep leaves its approval data
							// alone.
							if (group.getApprovalDataGroupList() == null &&
								group.getEvalCondition() == XMLApprovalDataGroup.EvalCondition.AND)
							{
								approvalDataList = group.getApprovalDataList();
								jTableApprovalData.setEnabled(true);
								jTableApprovalData.setVisible(true);
							}
							else
							{
								jTableApprovalData.setEnabled(false);
								jTableApprovalData.setVisible(false);
							}
						}
						else
						{
							jTableApprovalData.setEnabled(true);
							jTableApprovalData.setVisible(true);
						}
						// The model reads approvalDataList live, so updateUI is needed to show the
						// newly loaded rows.
						jTableApprovalData.updateUI();
						jTableApprovalData.clearSelection();
						List<SequenceStepComponentData> componentDataList =
							currentStep.getComponentDataList();
						// No components means an empty selection and an editable panel, the same
						// as a new step.
						if (componentDataList == null ||
							componentDataList.isEmpty())
						{
							jComboBoxGenericComponents.setSelectedIndex(0);
							txtComponentInputParams.setText("");
							allowComponentEdit(true);
						}
						else
						{
							// Only the first component is shown. If its name is not valid, the
							// empty entry is shown and editing is not allowed.
							SequenceStepComponentData componentData =
								componentDataList.get(0);
							// A null entry counts as an invalid name.
							boolean validName = componentData != null &&
								SequenceStepComponent
									.isValidComponentName(componentData.name);
							if (validName)
							{
								jComboBoxGenericComponents
									.setSelectedItem(componentData.name);
								txtComponentInputParams
									.setText(componentData.inputArgs);
							}
							else
							{
								jComboBoxGenericComponents.setSelectedIndex(0);
								txtComponentInputParams.setText("");
							}
							// Editing is allowed only for exactly one component with a valid name.
							// For example, a step with two components gets a disabled panel.
							allowComponentEdit((componentDataList.size() == 1) && validName);
						}
						// Runs after all fields are loaded so that the tooltips and the part list
						// match the loaded component and telegram.
						setComponentToolTipHelp();
						updateTransmitProtocolPartCombobox();
						// The label changes only after a full load, marking update mode to the
						// user.
						btnAddUpdateStep.setText("Update Step"); //NOI18N
					}
					catch (SequenceException ex)
					{
						log.warn("Failed updating current step!", ex); //NOI18N
						JOptionPane.showMessageDialog(null,
								"Failed to setting current step",
								"Add/Update Step", JOptionPane.ERROR_MESSAGE); //NOI18N
					}
				}
			});
	}

	/**
	 * The empty first entry is what clearStepFields and updateCurrentStep select through index 0
	 * to mean no component.
	 */
	private ComboBoxModel getGenericComponentNames()
	{
		DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
		myCombo.addElement(""); //NOI18N
		for (String name : SequenceStepComponent.getComponentNames())
		{
			myCombo.addElement(name);
		}
		return myCombo;
	}

	/**
	 * addUpdateStep checks the panel's enabled state to decide whether to write component data.
	 * The tooltip set on disable explains why the controls are unavailable, and enabling clears
	 * it.
	 */
	private void allowComponentEdit(boolean enable)
	{
		String toolTipText = null;
		if (!enable)
		{
			toolTipText = "<html>GUI editing of components is not possible for this step.<br>Editing has to be done manually.<html>"; //NOI18N
		}
		jPanelGenericComponent.setEnabled(enable);
		jPanelGenericComponent.setToolTipText(toolTipText);
		jComboBoxGenericComponents.setEnabled(enable);
		jComboBoxGenericComponents.setToolTipText(toolTipText);
		lblComponentInputParams.setEnabled(enable);
		lblComponentInputParams.setToolTipText(toolTipText);
		txtComponentInputParams.setEnabled(enable);
		txtComponentInputParams.setToolTipText(toolTipText);
		btnSetDefaultParams.setEnabled(enable);
		btnSetDefaultParams.setToolTipText(toolTipText);
	}

	/*
	 * Table model editing the approval data list of the step. The last row is
	 * kept empty for adding new entries; blanked entries are removed.
	 */
	private class ApprovalDataTableModel extends DefaultTableModel
	{
		/**
		 * Column order of the table, shared by getColumnName, getColumnData and setColumnData.
		 */
		private static final int COMMENT_COLUMN = 0;
		private static final int FILTER_COLUMN = 1;
		private static final int FIELD_COLUMN = 2;
		private static final int VALUE_COLUMN = 3;

		/**
		 * A null list counts as zero rows, so the table needs no list until the first value is
		 * typed.
		 */
		private int getApprovalDataSize()
		{
			if (approvalDataList == null) return 0;
			return approvalDataList.size();
		}

		private void ensureApprovalDataList()
		{
			if (approvalDataList == null)
			{
				log.debug("Instantiated an XML Approval Data list");
				approvalDataList = new ArrayList<>(2);
			}
		}

		/**
		 * The extra row at index getApprovalDataSize() is the empty entry row where typing adds a
		 * new approval entry. For example, two entries give three rows.
		 */
		@Override
		public int getRowCount()
		{
			// Add Extra row for allowing adding rows
			return getApprovalDataSize() + 1;
		}

		@Override
		public int getColumnCount()
		{
			return 4;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// The entry row always shows an empty string.
			if (rowIndex == getApprovalDataSize()) return ""; //NOI18N
			if (approvalDataList != null)
			{
				return getColumnData(rowIndex, columnIndex);
			}
			return null;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			// A null value changes nothing. Values are stored as their toString text.
			if (aValue == null) return;
			String value = aValue.toString();
			// Typing in the entry row adds a new XMLApprovalData and then writes the column. Empty
			// text there is ignored, so no blank entry is created.
			if (approvalDataList == null ||
				rowIndex == getApprovalDataSize())
			{
				if (value.isEmpty()) return;
				ensureApprovalDataList();
				log.debug("Added XML Approval Data to the list");
				approvalDataList.add(new XMLApprovalData());
				setColumnData(value, rowIndex, columnIndex);
				// For example, with two entries, typing in row 2 adds a third entry. The new entry
				// row is now at index 3, which is the row reported as inserted.
				fireTableRowsInserted(rowIndex + 1, rowIndex + 1);
			}
			else
			{
				// Editing an existing row can remove it if the edit leaves it blank.
				setColumnData(value, rowIndex, columnIndex);
			}
		}

		@Override
		public String getColumnName(int column)
		{
			switch (column)

			{
			case COMMENT_COLUMN: {
				return "Comment";
			}
			case FILTER_COLUMN: {
				return "Filter";
			}
			case FIELD_COLUMN: {
				return "Approval Field";
			}
			case VALUE_COLUMN: {
				return "Value/Range";
			}
			default: {
				return "";
			}
			}
		}

		private String getColumnData(int rowIndex, int columnIndex)
		{
			// Only data rows reach this method, since getValueAt answers for the entry row itself.
			XMLApprovalData approvalData =
				approvalDataList.get(rowIndex);
			if (approvalData == null)
			{
				log.info("Could not extract approvalData"); //NOI18N
				return null;
			}

			switch (columnIndex)
			{
			case COMMENT_COLUMN: {
				return approvalData.getComment();
			}
			case FILTER_COLUMN: {
				return approvalData.getFieldFilter();
			}
			case FIELD_COLUMN: {
				return approvalData.getFieldToValidate();
			}
			case VALUE_COLUMN: {
				return approvalData.getAutomaticValidationValue();
			}
			default: {
				return null;
			}
			}
		}

		private boolean setColumnData(String data, int rowIndex,
			int columnIndex)
		{
			// The guard keeps writes within the list.
			if (approvalDataList == null ||
				rowIndex >= approvalDataList.size()) return false;
			XMLApprovalData approvalData =
				approvalDataList.get(rowIndex);
			if (approvalData == null)
			{
				log.info("Could not extract approvalData"); //NOI18N
				return false;
			}

			switch (columnIndex)
			{
			case COMMENT_COLUMN: {
				approvalData.setComment(data);
				break;
			}
			case FILTER_COLUMN: {
				approvalData.setFieldFilter(data);
				break;
			}
			case FIELD_COLUMN: {
				approvalData.setFieldToValidate(data);
				break;
			}
			case VALUE_COLUMN: {
				approvalData.setAutomaticValidationValue(data);
				break;
			}
			default: {
				break;
			}
			}
			boolean res = true;
			// A row whose fields are all blank after the edit is removed. For example, clearing
			// the only text of the single entry removes it and sets the list to null, so a
			// following Add stores a group with a null list.
			if (approvalData.isBlank())
			{
				res = approvalDataList.remove(approvalData);
				log.debug("Removed XML Approval Data from the list");
				if (approvalDataList.isEmpty())
				{
					log.debug("Removed the XML Approval Data list");
					approvalDataList = null;
				}
				// Removal is reported at the edited row index, so the table drops that row and
				// moves later rows up.
				fireTableRowsDeleted(rowIndex, rowIndex);
			}
			else
			{
				log.trace("Updated text in XML Approval Data: {}", approvalData);
				// Otherwise only the edited cell is reported as updated.
				fireTableCellUpdated(rowIndex, columnIndex);
			}
			return res;
		}
	}

	// Variables declaration - do not modify
	private JButton btnAddUpdateStep;
	/**
	 * Form components created in initComponents. None exists before the constructor has called it,
	 * so the handlers and the table model depend on that order.
	 */
	private JButton btnClear;
	private JButton btnClearTransmitTelegram;
	private JButton btnPreviewTransmitTelegram;
	private JButton btnSetDefaultParams;
	private JButton btnSetInstructionImage;
	private JButton btnSetReceiveFilter;
	private JButton btnSetTransmitTelegram;
	private JCheckBox jCheckBoxTransmitBeforeReceive;
	private JComboBox jComboBoxGenericComponents;
	private JComboBox jComboBoxTransmitProtocolPart;
	private JPanel jPanel1;
	private JPanel jPanelEditSubstitutionText;
	private JPanel jPanelGenericComponent;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane3;
	private JTable jTableApprovalData;
	private JLabel lblComponentInputParams;
	private JLabel lblStepDelay;
	private JLabel lblStepDescription;
	private JLabel lblStepInstruction;
	private JLabel lblStepName;
	private JLabel lblTimeoutInterval;
	private JTextArea listTextsForReceiveFilter;
	private JTextField txtComponentInputParams;
	private JTextField txtStepDelay;
	private JTextField txtStepDescription;
	private JTextField txtStepInstruction;
	private JTextField txtStepName;
	private JTextField txtTimeoutInterval;
	// End of variables declaration
}
