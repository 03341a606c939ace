/*
 * Runs a step sequence through an ExtendedSequenceRunner and acts as that runner's operator
 * interface. It turns runner callbacks into panel changes and holds the runner's thread while it
 * waits for an answer. A sequence loaded by setSequence or setXMLscript first passes through
 * forceClose, gets a fresh ProductionLogger and then shows the Start button, which calls
 * restartSequence. The runner's run events then reshape the panel and the run button, and step
 * status changes redraw the step name and image. The prompt methods post their display work to the
 * event thread and poll the volatile pendingUserInput flag every 100 ms. The OK, Cancel and Next
 * handlers, the timeout path and interrupt clear that flag, and userConfirmationResult or the
 * input field carries the answer back.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.logging.ProductionLogger;
import com.belrarix.amm.client.scripting.ExtendedSequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.ISequenceStepUserInterface;
import com.belrarix.amm.client.scripting.ISubstituteTextManager;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.SubstituteTextManager;
import com.belrarix.amm.client.scripting.XMLSequenceSerializer;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.protocol.IProtocolPartTransmitter;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.slf4j.LoggerFactory;

/**
 * This class represents the <b>Step Sequence Runner Wizard</b> GUI. The overall
 * rule is that the GUI is not updated by this {@link ISequenceStepUserInterface}
 * implementation directly. Instead the events are queued into the Swing dispatch thread
 * for GUI updates to take place.
 * <p>
 * The details of the sequence to execute as well as the logic for executing the sequence
 * of steps is implemented in the {@link ExtendedSequenceRunner}. After the sequence has
 * been set by the {@link #setSequence(SequenceOfSteps)} method it can be started with the
 * Start button. The method {@link #setVisible(boolean)} can be used to display the GUI;
 * hiding the GUI aborts a running sequence.
 * <p>
 * Component-wise this class will look as follows:
 * <ul>
 *  <li> JPanel: pnlMainWizard
 *   <ul>
 *    <li> JLabel: lblSequenceTitle
 *    <li> JButton: btnAbortRunSequence
 *    <li> JPanel: pnlActiveSequence
 *    <ul>
 *     <li> JSplitPane: jSplitPaneStep
 *     <ul>
 *      <li> JPanel: pnlStepInfo
 *      <ul>
 *      <li> JTextPane: lblStepName
 *      <li> JLabel: lblStepImage
 *      </ul>
 *      <li> JPanel: pnlStepUserInteraction
 *      <ul>
 *       <li> JPanel: pnlUserInfo
 *       <ul>
 *       <li> JLabel: lblUserInfo
 *       <li> JTextPane: lblStepInfo
 *       <li> JLabel: lbInfoIcon
 *       </ul>
 *       <li> JPanel: pnlUserInput
 *       <ul>
 *       <li> JTextField: txtUserInput
 *       </ul>
 *       <li> JPanel: pnlConfirmationButtons
 *       <ul>
 *       <li> JButton: btnUserInfoOK
 *       <li> JButton: btnUserInfoCancel
 *       <li> JButton: btnUserInfoNext
 *       </ul>
 *      </ul>
 *     </ul>
 *     <li> SequenceProgressBar: sequenceProgressBar
 *    </ul>
 *   </ul>
 * </ul>
 * <P>
 * The {@link SequenceProgressBar} is notified when {@link ISequenceStep.StepStatus}
 * changes.
 */
public final class SequenceRunnerWizard extends javax.swing.JPanel 
	implements ISequenceStepUserInterface, 
               ISequenceStep.StepStatusChangeListener,
               ISequenceRunner.SequenceRunEventListener
{
    
    static private org.slf4j.Logger log = LoggerFactory.getLogger(SequenceRunnerWizard.class);
    // Resources
    private static final String iconPath = "/com/belrarix/amm/client/scripting/gui/resources/";
    /**
     * The run button's text doubles as its state: setTransmitter and the button handler compare
     * the current text against these exact strings, so changing a label here changes which branch
     * those methods take.
     */
    private static final String START_TEXT = "Start";
    private static final String RUN_AGAIN_TEXT = "Run Again";
    private static final String ABORT_TEXT = "Abort";
    private static final String RUN_DISABLED_TOOLTIP_TEXT = "Cannot run without connection to gateway";

    // SW Packages
    private ExtendedSequenceRunner sequenceRunner = new ExtendedSequenceRunner();
    /**
     * Stays null until a sequence is set, is replaced by each setSequence or setXMLscript call,
     * and is stopped by forceClose; setTransmitter only touches it when it is non-null.
     */
    private ProductionLogger prodLogger = null;
    /**
     * Gateway id used as the address of each new ProductionLogger; "-" stands for no transmitter
     * and is restored when setTransmitter receives null.
     */
    private String gwId = "-";
    /**
     * Raised by a prompting thread before it starts polling, and lowered by the button handlers
     * and timeout on the event thread or by interrupt; volatile so the polling loop sees a change
     * made on another thread without taking a lock.
     */
    private volatile boolean pendingUserInput = false;
    /**
     * Answer read by getUserConfirmation once the wait ends: true after OK or Next, false after
     * Cancel or interrupt.
     */
    private volatile boolean userConfirmationResult = false;
    
    // GUI
    private ImageIcon defaultProcessingIcon;
   
    /**
     * Creates new form SequenceRunnerWizard
     */
    public SequenceRunnerWizard()
    {
		// Must run before anything else, because every statement below uses components it creates,
		// including sequenceProgressBar, which is registered with the runner.
		initComponents();

	    // Loaded once and reused by updateStepGUI for Initializing and Paused steps, and for
	    // running steps that supply no instruction image.
	    defaultProcessingIcon = new ImageIcon( getClass().getResource(iconPath + "processing-large.gif"));

        // Setup all necessary base sequence runner dependencies
		sequenceRunner.setStepUserInterface(this);
		// The wizard listens both to run events and to step status changes; the progress bar is
		// registered separately so it gets status changes straight from the runner.
		sequenceRunner.addSequenceRunEventListener(this);
		sequenceRunner.addStepStatusChangeListener(this);
		// Looping is switched off, so a run is started again only through the run button.
		sequenceRunner.setDoLoop(false);
		sequenceRunner.addStepStatusChangeListener(sequenceProgressBar);

		// Initialise to default state
		pnlMainWizard.setVisible(false);
		// Nothing is shown until setSequence succeeds; the step area stays hidden until the first
		// Running event arrives.
		pnlActiveSequence.setVisible(false);
    }
   
	@Override
	public void setVisible(boolean visible) {
		// The superclass call comes first so the panel's own visibility changes before the runner
		// is touched.
		super.setVisible(visible);
		// Showing reattaches the progress bar, which forceClose sets to null; hiding asks the
		// runner to abort, which has no further effect here if nothing is running.
		if(visible) {
			// Connect the sequence progress bar when shown
			sequenceProgressBar.setSequenceRunner(sequenceRunner);
		}
		else {
			// Abort any running sequence when hidden
			sequenceRunner.abort();
		}

	}
	

	/**
	 * This method sets the reference to the telegram repository used by the sequence runner.
	 * @param telegramRepos the telegram repository for obtaining sent/received telegrams
	 */
	public void setTelegramRepos(ITelegramRepository telegramRepos) {
		// Passed straight to the runner; the wizard keeps no reference of its own.
		sequenceRunner.setTelegramRepos(telegramRepos);
	}


	/**
	 * This method sets the transmitter used for transmitting bytes to the gateway
	 * @param transmitter the transmitter used for communicating with the gateway
	 */
	public void setTransmitter(IProtocolPartTransmitter transmitter) {
		log.debug("Setting transmitter: {}", transmitter);
	    sequenceRunner.setTransmitter(transmitter);
		// The gateway id follows the transmitter, and the current logger gets the new address so
		// later records name the connection in use.
		if(transmitter != null)
			gwId = transmitter.getTransmitterId();
		else
			gwId = "-";
		if(prodLogger != null)
			prodLogger.setGatewayAddress(gwId);
		
		// The enabled state is recomputed only while the button offers a start (Start or Run
		// Again); while it shows Abort or "..." it is left alone so a running sequence keeps its
		// Abort control and the failure handling keeps its lock.
		if(btnAbortRunSequence.getText().equals(START_TEXT) 
				|| btnAbortRunSequence.getText().equals(RUN_AGAIN_TEXT)) {
			// The text check above runs on the caller's thread, while the button update is queued
			// for the event thread like every other change to the panel.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					log.debug("Allowing to start sequence? {}", sequenceRunner.isStartAllowed());
					// isStartAllowed is asked again for each property, and the tooltip explains
					// the disabled state; a null tooltip removes it once starting is allowed.
					btnAbortRunSequence.setEnabled(sequenceRunner.isStartAllowed());
					btnAbortRunSequence.setToolTipText(sequenceRunner.isStartAllowed() ? 
							null : RUN_DISABLED_TOOLTIP_TEXT);
					btnAbortRunSequence.requestFocusInWindow();
				}
			});
		}
	}
	

	

	/**
	 * This method sets the title of the Wizard GUI
	 * @param title the title of the Wizard GUI, i.e. the
	 * label of the encapsulating Panel
	 */
	public void setTitle(String title) {
		// The cast relies on the TitledBorder installed in initComponents and fails if that border
		// is ever replaced by another type.
		final TitledBorder border = (TitledBorder) pnlMainWizard.getBorder();
		border.setTitle(title);
	}


	/**
	 * This method sets the sequence of steps that should be runned by the wizard
	 * @param sequenceOfSteps the sequence of steps that should be runned by the wizard
	 * @return <code>true</code> if the set operation was successful. <br><code>
	 * false</code> otherwise
	 */
	public boolean setSequence(SequenceOfSteps sequenceOfSteps) {
		
		// The old run and logger are stopped before anything is checked, so even a null argument
		// ends the current sequence.
		forceClose();
		// A null sequence gives false, is logged, and creates no logger, which leaves the panel
		// hidden by the queued update below.
		boolean res = true;
		if(sequenceOfSteps == null) {
			log.warn("Cannot set null sequence");
			res = false;
		}
		else {
			lblSequenceTitle.setText(sequenceOfSteps.getName());
			// Each sequence gets its own logger, built from the current gateway id and the
			// sequence's extended name, and handed to the runner before the runner receives the
			// sequence.
			prodLogger = new ProductionLogger(gwId, sequenceOfSteps.getNameExt());
			prodLogger.setSubstituteTextRepos(sequenceOfSteps.getSubstituteTextRepos());
			sequenceRunner.setExecutionLogger(prodLogger);
		}
		
		// Set the sequence
		if(res)
			res = sequenceRunner.setSequence(sequenceOfSteps);
		if(!res)
			log.warn("Failed setting sequence");
		
		// The result is copied into a final local so the anonymous Runnable can capture it.
		final boolean success = res;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The step area is hidden again for the new sequence and reappears on its next
				// Running event.
				pnlActiveSequence.setVisible(false);
				// On failure the button and the whole main panel are hidden; on success both are
				// shown, with the button enabled only if the runner allows a start.
				btnAbortRunSequence.setVisible(success);
				btnAbortRunSequence.setEnabled(success && sequenceRunner.isStartAllowed());
				btnAbortRunSequence.setToolTipText(success && sequenceRunner.isStartAllowed() ? 
						null : RUN_DISABLED_TOOLTIP_TEXT);
				pnlMainWizard.setVisible(success);
				// Set the new sequence info
				if(success) {
					// Reattaches the progress bar that forceClose detached at the start of this
					// method.
					sequenceProgressBar.setSequenceRunner(sequenceRunner);
					// Resets the label to Start so that setTransmitter and the button handler
					// treat the button as a start control.
					btnAbortRunSequence.setText(START_TEXT);
					btnAbortRunSequence.requestFocusInWindow();
				}
			}
		});
		
		return res;		
	}
    

	/**
	 * This method imports the XML script from the XML based file location
	 * @param xmlFilePath the location of the XML script
	 * @return <ul>
	 * <li><code>true</code> if the import was successful</li>
	 * <li><code>false</code> if an error occurred during the importing</li>
	 * </ul>
	 */
	public boolean setXMLscript(String xmlFilePath){
		// Import comes first; forceClose and the new logger run only after it succeeds, so a
		// failed import leaves the current sequence untouched.
		try {
			ISubstituteTextManager  substituteTextManager = new SubstituteTextManager();
			SequenceOfSteps stepsData = XMLSequenceSerializer.importFromXML(xmlFilePath, substituteTextManager, true);
			// setSequence then repeats forceClose and builds its own logger from the sequence's
			// substitute repository; its result is not passed on, so true here reports that the
			// import succeeded.
			forceClose();
			prodLogger = new ProductionLogger(gwId, stepsData.getNameExt());
			prodLogger.setSubstituteTextRepos(substituteTextManager);
			sequenceRunner.setExecutionLogger(prodLogger);
			setSequence(stepsData);
			return true;
		} catch (XMLSequenceSerializer.XMLSequenceSerializeException ex) {
			// Only the serializer's own exception is caught and turned into false; any other
			// runtime exception reaches the caller.
			log.warn("Import of XML script failed: ", ex);
		}
		return false;
	}


	/**
	 * This method forcibly stops the sequence runner, detaches the progress bar
	 * and stops the production logger
	 */
	public void forceClose() {
		// Reset the Sequence runner
		if(sequenceRunner != null)
			sequenceRunner.kill();
		// The progress bar is detached here and reattached by setSequence or setVisible(true).
		if(sequenceProgressBar != null)
			sequenceProgressBar.setSequenceRunner(null);
		if(prodLogger != null)
			prodLogger.kill();
	}
	
    

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates every component before any layout is built, since the layout groups below refer
        // to them.
        jPanel1 = new javax.swing.JPanel();
        pnlMainWizard = new javax.swing.JPanel();
        lblSequenceTitle = new javax.swing.JLabel();
        btnAbortRunSequence = new javax.swing.JButton();
        pnlActiveSequence = new javax.swing.JPanel();
        jSplitPaneStep = new javax.swing.JSplitPane();
        pnlStepInfo = new javax.swing.JPanel();
        lblStepImage = new javax.swing.JLabel();
        lblStepName = new javax.swing.JTextPane();
        pnlStepUserInteraction = new javax.swing.JPanel();
        pnlUserInfo = new javax.swing.JPanel();
        lblUserInfo = new javax.swing.JLabel();
        lblStepInfo = new javax.swing.JTextPane();
        lbInfoIcon = new javax.swing.JLabel();
        pnlUserInput = new javax.swing.JPanel();
        txtUserInput = new javax.swing.JTextField();
        pnlConfirmationButtons = new javax.swing.JPanel();
        btnUserInfoOK = new javax.swing.JButton();
        btnUserInfoCancel = new javax.swing.JButton();
        btnUserInfoNext = new javax.swing.JButton();
        sequenceProgressBar = new com.belrarix.amm.client.scripting.gui.SequenceProgressBar();

        // jPanel1 gets a 100 by 100 layout of its own but is not placed in any of the layouts
        // below.
        jPanel1.setName("jPanel1"); // NOI18N

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        // Minimum size of the whole wizard is 300 by 300 pixels.
        setMinimumSize(new java.awt.Dimension(300, 300));

        // This TitledBorder is the one setTitle casts and retitles at run time.
        pnlMainWizard.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Sequence Wizard", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 14))); // NOI18N
        pnlMainWizard.setName("pnlMainWizard"); // NOI18N

        lblSequenceTitle.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblSequenceTitle.setText("<Sequence Title>");
        lblSequenceTitle.setName("lblSequenceTitle"); // NOI18N

        btnAbortRunSequence.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        btnAbortRunSequence.setText("Start");
        btnAbortRunSequence.setName("btnAbortRunSequence"); // NOI18N
        // The single run button handles Start, Run Again and Abort; the handler picks the action
        // from its current text.
        btnAbortRunSequence.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAbortRunSequenceActionPerformed(evt);
            }
        });

        pnlActiveSequence.setName("pnlActiveSequence"); // NOI18N
        // BorderLayout with 10 pixel gaps: the split pane takes the centre and the progress bar
        // the bottom edge.
        pnlActiveSequence.setLayout(new java.awt.BorderLayout(10, 10));

        jSplitPaneStep.setBorder(null);
        jSplitPaneStep.setName("jSplitPaneStep"); // NOI18N

        pnlStepInfo.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        pnlStepInfo.setName("pnlStepInfo"); // NOI18N

        lblStepImage.setFont(new java.awt.Font("Tahoma", 1, 13)); // NOI18N
        lblStepImage.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblStepImage.setName("lblStepImage"); // NOI18N

        // A non-editable, borderless text pane with the look-and-feel "control" background looks
        // like a label but can wrap long step names.
        lblStepName.setBackground(javax.swing.UIManager.getDefaults().getColor("control"));
        lblStepName.setBorder(null);
        lblStepName.setEditable(false);
        lblStepName.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblStepName.setText("<Step Name>");
        lblStepName.setName("lblStepName"); // NOI18N

        javax.swing.GroupLayout pnlStepInfoLayout = new javax.swing.GroupLayout(pnlStepInfo);
        pnlStepInfo.setLayout(pnlStepInfoLayout);
        pnlStepInfoLayout.setHorizontalGroup(
            pnlStepInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlStepInfoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlStepInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblStepImage, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 176, Short.MAX_VALUE)
                    .addComponent(lblStepName, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 176, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlStepInfoLayout.setVerticalGroup(
            pnlStepInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlStepInfoLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblStepName, javax.swing.GroupLayout.PREFERRED_SIZE, 74, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblStepImage, javax.swing.GroupLayout.DEFAULT_SIZE, 119, Short.MAX_VALUE))
        );

        jSplitPaneStep.setLeftComponent(pnlStepInfo);

        pnlStepUserInteraction.setName("pnlStepUserInteraction"); // NOI18N

        pnlUserInfo.setName("pnlUserInfo"); // NOI18N

        lblUserInfo.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblUserInfo.setName("lblUserInfo"); // NOI18N

        // Styled like lblStepName; this pane carries every prompt, result and failure text shown
        // by showUserMessage.
        lblStepInfo.setBackground(javax.swing.UIManager.getDefaults().getColor("control"));
        lblStepInfo.setBorder(null);
        lblStepInfo.setEditable(false);
        lblStepInfo.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblStepInfo.setText("<Step Info>");
        lblStepInfo.setName("lblStepInfo"); // NOI18N

        lbInfoIcon.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Design-time icon only; showUserMessage and disableUserInteraction replace or clear it at
        // run time.
        lbInfoIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/belrarix/amm/client/scripting/gui/resources/error.png"))); // NOI18N
        lbInfoIcon.setName("lbInfoIcon"); // NOI18N

        javax.swing.GroupLayout pnlUserInfoLayout = new javax.swing.GroupLayout(pnlUserInfo);
        pnlUserInfo.setLayout(pnlUserInfoLayout);
        pnlUserInfoLayout.setHorizontalGroup(
            pnlUserInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlUserInfoLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblUserInfo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblStepInfo, javax.swing.GroupLayout.DEFAULT_SIZE, 195, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lbInfoIcon, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        pnlUserInfoLayout.setVerticalGroup(
            pnlUserInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(lblStepInfo, javax.swing.GroupLayout.DEFAULT_SIZE, 99, Short.MAX_VALUE)
            .addGroup(pnlUserInfoLayout.createSequentialGroup()
                .addGroup(pnlUserInfoLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnlUserInfoLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(lblUserInfo))
                    .addComponent(lbInfoIcon, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(19, Short.MAX_VALUE))
        );

        pnlUserInput.setName("pnlUserInput"); // NOI18N

        txtUserInput.setFont(new java.awt.Font("Tahoma", 0, 13)); // NOI18N
        txtUserInput.setText("<Generic Input Box>");
        txtUserInput.setName("txtUserInput"); // NOI18N
        // Enter in the text field fires this action, which clicks Next.
        txtUserInput.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtUserInputActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnlUserInputLayout = new javax.swing.GroupLayout(pnlUserInput);
        pnlUserInput.setLayout(pnlUserInputLayout);
        pnlUserInputLayout.setHorizontalGroup(
            pnlUserInputLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlUserInputLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(txtUserInput, javax.swing.GroupLayout.DEFAULT_SIZE, 261, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlUserInputLayout.setVerticalGroup(
            pnlUserInputLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlUserInputLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(txtUserInput, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlConfirmationButtons.setName("pnlConfirmationButtons"); // NOI18N

        btnUserInfoOK.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        btnUserInfoOK.setText("OK");
        btnUserInfoOK.setName("btnUserInfoOK"); // NOI18N
        // OK, Cancel and Next each go to their own handler, though OK and Next record the same
        // answer.
        btnUserInfoOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUserInfoOKActionPerformed(evt);
            }
        });

        btnUserInfoCancel.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        btnUserInfoCancel.setText("Cancel");
        btnUserInfoCancel.setName("btnUserInfoCancel"); // NOI18N
        btnUserInfoCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUserInfoCancelActionPerformed(evt);
            }
        });

        btnUserInfoNext.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        btnUserInfoNext.setText("Next");
        btnUserInfoNext.setName("btnUserInfoNext"); // NOI18N
        btnUserInfoNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUserInfoNextActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnlConfirmationButtonsLayout = new javax.swing.GroupLayout(pnlConfirmationButtons);
        pnlConfirmationButtons.setLayout(pnlConfirmationButtonsLayout);
        // The three buttons are 83 pixels wide and pushed to the right by a stretching gap, so
        // hiding some of them keeps the rest right-aligned.
        pnlConfirmationButtonsLayout.setHorizontalGroup(
            pnlConfirmationButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlConfirmationButtonsLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnUserInfoOK, javax.swing.GroupLayout.PREFERRED_SIZE, 83, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnUserInfoCancel, javax.swing.GroupLayout.PREFERRED_SIZE, 83, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnUserInfoNext, javax.swing.GroupLayout.PREFERRED_SIZE, 83, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        pnlConfirmationButtonsLayout.setVerticalGroup(
            pnlConfirmationButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlConfirmationButtonsLayout.createSequentialGroup()
                .addGroup(pnlConfirmationButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnUserInfoNext)
                    .addComponent(btnUserInfoCancel)
                    .addComponent(btnUserInfoOK))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout pnlStepUserInteractionLayout = new javax.swing.GroupLayout(pnlStepUserInteraction);
        pnlStepUserInteraction.setLayout(pnlStepUserInteractionLayout);
        pnlStepUserInteractionLayout.setHorizontalGroup(
            pnlStepUserInteractionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pnlConfirmationButtons, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(pnlUserInput, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(pnlUserInfo, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Stacked top to bottom as message, input field and buttons; the message panel stretches
        // while the other two keep their preferred heights.
        pnlStepUserInteractionLayout.setVerticalGroup(
            pnlStepUserInteractionLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlStepUserInteractionLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlUserInfo, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlUserInput, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlConfirmationButtons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        jSplitPaneStep.setRightComponent(pnlStepUserInteraction);

        pnlActiveSequence.add(jSplitPaneStep, java.awt.BorderLayout.CENTER);

        sequenceProgressBar.setName("sequenceProgressBar"); // NOI18N
        pnlActiveSequence.add(sequenceProgressBar, java.awt.BorderLayout.PAGE_END);

        javax.swing.GroupLayout pnlMainWizardLayout = new javax.swing.GroupLayout(pnlMainWizard);
        pnlMainWizard.setLayout(pnlMainWizardLayout);
        // Title label on the left and a 112 pixel run button on the right, separated by a gap that
        // stretches from 254 pixels; the step area takes the full width below.
        pnlMainWizardLayout.setHorizontalGroup(
            pnlMainWizardLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlMainWizardLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlMainWizardLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(pnlActiveSequence, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, pnlMainWizardLayout.createSequentialGroup()
                        .addComponent(lblSequenceTitle)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 254, Short.MAX_VALUE)
                        .addComponent(btnAbortRunSequence, javax.swing.GroupLayout.PREFERRED_SIZE, 112, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        pnlMainWizardLayout.setVerticalGroup(
            pnlMainWizardLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlMainWizardLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlMainWizardLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSequenceTitle)
                    .addComponent(btnAbortRunSequence))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlActiveSequence, javax.swing.GroupLayout.DEFAULT_SIZE, 245, Short.MAX_VALUE))
        );

        // The component's only child is pnlMainWizard, filling it, so hiding that panel blanks the
        // whole wizard.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pnlMainWizard, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(pnlMainWizard, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs on the event thread. Abort asks the runner to stop; any other label starts the sequence
     * again. The label itself changes later, when the runner's Running or end events arrive.
     */
    private void btnAbortRunSequenceActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAbortRunSequenceActionPerformed
    	if(btnAbortRunSequence.getText().equals(ABORT_TEXT)) {
    		if(!sequenceRunner.abort()) {
    			log.warn("Failed aborting sequence");
    			// A refused abort or start is reported in a modal dialog on top of the wizard as
    			// well as in the log.
    			JOptionPane.showMessageDialog(this, "Could not abort sequence", 
    					"Failure", JOptionPane.ERROR_MESSAGE);
            }
    	}
    	else {
    		if(!sequenceRunner.restartSequence()) {
    			log.warn("Failed running sequence");
    			JOptionPane.showMessageDialog(this, "Could not start running sequence", 
            			"Failure", JOptionPane.ERROR_MESSAGE);
            }
    	}
    }//GEN-LAST:event_btnAbortRunSequenceActionPerformed

    /**
     * The answer is written before the pending flag is cleared, because the waiting thread returns
     * as soon as it sees the flag down and then reads the answer.
     */
    private void btnUserInfoOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUserInfoOKActionPerformed
    	setUserConfirmationResult(true);
    	setPendingUserInput(false);
    	disableUserInteraction();
    }//GEN-LAST:event_btnUserInfoOKActionPerformed

    /**
     * Same as OK: Next ends both confirmation and input waits, and getUserInput reads the field
     * after the flag drops.
     */
    private void btnUserInfoNextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUserInfoNextActionPerformed
    	setUserConfirmationResult(true);
    	setPendingUserInput(false);
    	disableUserInteraction();
    }//GEN-LAST:event_btnUserInfoNextActionPerformed

    /**
     * Records a refusal, then releases the waiting thread, so getUserConfirmation returns false.
     */
    private void btnUserInfoCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUserInfoCancelActionPerformed
    	setUserConfirmationResult(false);
    	setPendingUserInput(false);
    	disableUserInteraction();
    }//GEN-LAST:event_btnUserInfoCancelActionPerformed

    /**
     * doClick runs the Next button's listeners, so Enter in the field ends the wait exactly as a
     * click would.
     */
    private void txtUserInputActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtUserInputActionPerformed
    	btnUserInfoNext.doClick();
    }//GEN-LAST:event_txtUserInputActionPerformed


    
    // Private methods
    private void updateStepGUI(ISequenceStep step) {
        // Runs on the event thread and re-reads the step, so it shows the step's status at the
        // moment of drawing, not at the moment of notification.
        lblStepName.setText(step.getStepName());
        String description = step.getStepDescription();
		// An empty description becomes null so Swing shows no tooltip at all instead of an empty
		// one.
		if(description != null && description.isEmpty())
			description = null;
        pnlStepInfo.setToolTipText(description);
        lblStepName.setToolTipText(description);
        
        // Picks the step image by status. Running and WaitingForTelegram show the step's
        // instruction image when it has one; without one they fall through and, like Initializing
        // and Paused, show the processing animation. Every other status clears the image. Example:
        // a Running step with no image shows processing-large.gif.
        switch (step.getStepStatus()) {
			case Running:
			case WaitingForTelegram:
				if(step.getStepInstructionImage() != null) {
					lblStepImage.setIcon(step.getStepInstructionImage());
					break;
				}
				// Allow it to fall through if no instruction image is available
			case Initializing:
			case Paused:
				lblStepImage.setIcon(defaultProcessingIcon);
				break;
			default:
				lblStepImage.setIcon(null);
				break;
		}
	}
    
    /**
     * Clearing the text matters as well as hiding: the Completed branch and showInstruction decide
     * what to show by checking this text and the info panel's visibility.
     */
    private void disableUserInteraction() {
    	pnlUserInfo.setVisible(false);
    	pnlUserInput.setVisible(false);
    	pnlConfirmationButtons.setVisible(false);
    	lblStepInfo.setText("");
    	lbInfoIcon.setIcon(null);
    }

    /**
     * true turns the button into Run Again and gives it focus. false turns it into Abort and makes
     * it unfocusable, so keyboard focus stays with the prompt controls during a run.
     */
    private void updateRunButton(boolean setToRun) {
    	if(setToRun) {
    		btnAbortRunSequence.setText(RUN_AGAIN_TEXT);
    		btnAbortRunSequence.setFocusable(true);
    		btnAbortRunSequence.requestFocusInWindow();
    	}
    	else {
    		btnAbortRunSequence.setText(ABORT_TEXT);
    		btnAbortRunSequence.setFocusable(false);
    	}
    	// Both states enable the button, which undoes the disabled "..." state set by
    	// updateGUISequenceFailure.
    	btnAbortRunSequence.setEnabled(true);
    }

	
	// Methods for implementing the step status and sequence run listeners ---
	@Override
	public void notifyStepStatusChange(final ISequenceStep step, ISequenceStep.StepStatus status, SequenceException exception) {
		// Status and exception are not forwarded; the GUI update is queued on the event thread and
		// reads what it needs from the step.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateStepGUI(step);
			}
		});
	}


	@Override
	public void notifySequenceRunEvent(final ISequenceRunner.SequenceRunEvent event, final ISequenceStep step, final SequenceException ex) {
		// Every event is handled on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				log.trace("Processing SequenceRunEvent {}", event);
				switch(event) {
					// The step area first appears here, and the button becomes Abort for the rest
					// of the run.
					case Running:
						log.trace("Sequence started running - Set Run button text to {}", ABORT_TEXT);
						pnlActiveSequence.setVisible(true);
						updateRunButton(false);
						break;
					// A reset clears any prompt or message left from the previous run.
					case Reset:
						disableUserInteraction();
						break;
					// A message still on screen, such as a final message from the sequence, is
					// kept; otherwise a success text with done.png is shown. Either way the case
					// falls through to the end-of-run handling below.
					case Completed:
						if(pnlUserInfo.isVisible() && !lblStepInfo.getText().isEmpty()) {
				    		log.debug("Completed text already set: [{}]", lblStepInfo.getText());
						}
						else {
				    		log.debug("Completed text not already set. Set it to [Successfully completed]");
							showUserMessage( "Successfully completed", 
                                                         new ImageIcon( getClass().getResource(iconPath + "done.png")));
						}
						// Fall through to reset the run button
					case CompletedDoOnFailure:
					// The end of a run, including the end of its on-failure steps: the button
					// becomes Run Again and the input field and buttons are hidden, while the
					// message stays visible.
					case FailedDoOnFailure:
						updateRunButton(true);
						pnlConfirmationButtons.setVisible(false);
						pnlUserInput.setVisible(false);
						break;
					// A failure caused by the operator gets a fixed text without the exception
					// message; any other failure shows the exception message, or just "Error
					// occurred" when there is no exception.
					case Failed:{
						String errorMsg = ex == null ? null : ex.getMessage();
						if(ex != null && ex.isCausedByUser()) {
							updateGUISequenceFailure("User caused sequence to stop", null, step, "error.png");
						}
						else {
							updateGUISequenceFailure("Error occurred", errorMsg, step, "error.png");
						}
						break;
					}
					case Aborted:
						updateGUISequenceFailure("User aborted", null, step, "error.png");
						break;
					// A time-out uses its own icon but otherwise goes through the same failure
					// display.
					case TimedOut:
						updateGUISequenceFailure("Timed out", null, step, "timeout.png");
				}
			}
		});
	}


	/**
	 * Builds the failure text and decides the button state. Example: failureText "Timed out", step
	 * named "Connect" and no errorMsg give "Failure:\nTimed out when processing [Connect]"; an
	 * errorMsg "x" adds ".\n\nError Message: x".
	 */
	private void updateGUISequenceFailure(String failureText, String errorMsg, ISequenceStep step, String stdIconName) {
		ImageIcon icon = null;
		if(stdIconName != null)
			icon = new ImageIcon( getClass().getResource(iconPath + stdIconName));
		StringBuilder userInfo = new StringBuilder();
		userInfo.append("Failure:\n");
		userInfo.append(failureText);
		if(step != null) {
			userInfo.append(" when processing [");
			userInfo.append(step.getStepName());
			userInfo.append("]");
		}
		if(errorMsg != null) {
			userInfo.append(".\n\nError Message: ");
			userInfo.append(errorMsg);
		}
		log.debug("Sequence failed - set user info to: {}", userInfo);
		showUserMessage(userInfo.toString(), icon);
		pnlUserInput.setVisible(false);
		pnlConfirmationButtons.setVisible(false);
		// When the runner is still busy with on-failure steps, the button shows "..." and stays
		// disabled; the later CompletedDoOnFailure or FailedDoOnFailure event restores it through
		// updateRunButton(true).
		if(!sequenceRunner.isRunning()) {
			log.trace("Set Run button text to {}", RUN_AGAIN_TEXT);
			updateRunButton(true);
		}
		else {
			log.debug("Disable Run button until Do On Failure step has completed");
			btnAbortRunSequence.setText("...");
			btnAbortRunSequence.setEnabled(false);
		}
	}
	// -----------------------------------------------------------------------


	// Methods from ISequenceStepUserInterface (showUserMessage, showInstruction etc) --
	@Override
	public boolean showUserMessage(String title, String msg, boolean isError) {
		// Picks the icon from the error flag and waits with timeout 0, which holds the caller
		// until Next is pressed or interrupt clears the flag.
		String iconName = isError ? "error.png" : "done.png";
		ImageIcon icon = new ImageIcon( getClass().getResource(iconPath + iconName));
		return showUserMessage(title, msg, icon, 0);
	}

	@Override
	public  boolean showUserMessage(final String title, final String msg, final ImageIcon imgIcon, final int continueTimeout) {
		log.trace("Showing user message [{}] with timeout [{}]", msg, continueTimeout);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				pnlUserInput.setVisible(false);
				btnUserInfoOK.setVisible(false);
				btnUserInfoCancel.setVisible(false);
				btnUserInfoNext.setVisible(true);
				showUserMessage(msg, imgIcon);
				// Mirrors the branch below: buttons are offered only where the wait can also end
				// on a click.
				pnlConfirmationButtons.setVisible( continueTimeout <= 0 || continueTimeout > 100);
				// Give focus to the Next button when it is shown
				if(pnlConfirmationButtons.isVisible())
					btnUserInfoNext.requestFocusInWindow();
			}
		});

		// Short timeouts bypass the pending flag entirely, so button handlers and interrupt have
		// no effect on them.
		if(continueTimeout > 0 && continueTimeout < 100) {
			// Sleep only for the small timeouts
			try {
				Thread.sleep(continueTimeout);
			} catch (InterruptedException ex) {
				log.info("Interrupted while sleeping");
			}
		} else {
			// Example: a timeout of 2000 returns on a Next click, or at the first poll after the
			// 2000 ms deadline once the event thread has cleared the flag.
			long startTime = System.currentTimeMillis();
			setPendingUserInput(true);
			while(pendingUserInput) {
				// The flag is cleared on the event thread together with hiding the buttons; until
				// that runs, each 100 ms poll past the deadline queues another clear.
				if(continueTimeout > 0 && startTime + continueTimeout <= System.currentTimeMillis()) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run()  {
							setPendingUserInput(false);
							pnlConfirmationButtons.setVisible(false);
						}
					});
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					// An interrupted sleep is logged and the loop continues, since the flag is
					// still raised.
					log.info("Interrupted while sleeping");
				}
			}
		}
		// The result is true on every path, including short waits, timeouts and interrupts.
		return true;
	}


    /**
     * Runs on the event thread. The info panel shows when there is a non-empty message or an icon
     * (&& binds before ||), so a null message with a null icon hides it, which is how
     * hideInstruction clears it.
     */
    private void showUserMessage(String msg, ImageIcon imgIcon) {
    	lblStepInfo.setText(msg);
    	lbInfoIcon.setVisible(imgIcon != null);
    	lbInfoIcon.setIcon(imgIcon);
    	pnlUserInfo.setVisible(msg != null && !msg.isEmpty() || imgIcon != null);
    }
	
	
	@Override
	public boolean showInstruction(final String title, final String msg, ImageIcon imgIcon) {
		log.trace("Showing instruction [{}]", msg);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only show the instruction if there is nothing else of more importance shown
				if(!pnlUserInfo.isVisible()) {
					showUserMessage(msg, null);
				}
				else if(!lblStepInfo.getText().equals(msg)) {
					log.warn("Could not display the step instruction [{}], since " +
							"user info field already shows alternative text [{}]", msg, lblStepInfo.getText());
				}
			}
		});

		return true;
	}
	

	@Override
	public boolean hideInstruction() {
		// Clears any message on screen, not just an instruction, and also removes the step image.
		log.trace("Hiding instruction [{}]", lblStepInfo.getText());
		SwingUtilities.invokeLater(new Runnable() {
			public void run()  {
				showUserMessage(null, null);
				lblStepImage.setIcon(null);
			}
		});		
		return true;
	}
	
	
	/**
	 * This method shows the message together with OK and Cancel buttons and waits
	 * until the user has answered or the wait has been interrupted.
	 * @param msg the message that should be displayed to the user
	 * @param title not used
	 * @return <code>true</code> if the user clicked OK, <code>false</code> otherwise
	 * @throws SequenceException if the thread was interrupted while waiting
	 */
	@Override
	public boolean getUserConfirmation(final String msg, String title) throws SequenceException {
		// Blocks the calling runner thread; it must never be called on the event thread, whose
		// buttons are the only thing that can end the wait apart from interrupt.
		log.trace("Getting user confirmation for msg [{}]", msg);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Show the OK and Cancel buttons
				pnlUserInput.setVisible(false);
				btnUserInfoOK.setVisible(true);
				btnUserInfoCancel.setVisible(true);
				btnUserInfoNext.setVisible(false);
				pnlConfirmationButtons.setVisible(true);
				showUserMessage(msg, null);
				btnUserInfoOK.requestFocusInWindow();
			}
		});

		// The flag is raised after the display work has been queued; the loop then sleeps in 100
		// ms steps until a button handler or interrupt lowers it.
		setPendingUserInput(true);
		while(pendingUserInput) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				log.info("Interrupted while sleeping");
				// An interrupt of the waiting thread becomes a SequenceException rather than an
				// answer.
				throw new SequenceException("Failed getting user confirmation for message [" + msg + "]");
			}
		}
		// The user has answered or the wait was interrupted
		return userConfirmationResult;
	}

	/**
	 * This method gets user input from the GUI based on the message given.
	 * @param msg the message that should be displayed to the user
	 * @param title not used
	 * @param initialSelectionValue the message that should be displayed in the input field as selection.
	 * If <code>null</code> is given then no input should be filled in for the user.
	 * @return the text of the input field
	 * @throws SequenceException if the thread was interrupted while waiting
	 */
	@Override
	public String getUserInput(final String msg, String title, final String initialSelectionValue) throws SequenceException {
		// Blocks like getUserConfirmation, but only Next is offered, so the wait ends on Next,
		// Enter in the field or interrupt.
		log.trace("Getting user input with msg [{}] and initialValue [{}]", msg, initialSelectionValue);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Show the input field and the Next button
				pnlUserInput.setVisible(true);
				btnUserInfoOK.setVisible(false);
				btnUserInfoCancel.setVisible(false);
				btnUserInfoNext.setVisible(true);
				pnlConfirmationButtons.setVisible(true);
				showUserMessage(msg, null);
				// A null initial value leaves the field empty; otherwise the given text is shown
				// for the operator to edit.
				txtUserInput.setText(initialSelectionValue);
				txtUserInput.requestFocusInWindow();
			}
		});

		setPendingUserInput(true);
		while(pendingUserInput) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				log.info("Interrupted while sleeping");
				throw new SequenceException("Failed getting user confirmation for message [" + msg + "]");
			}
		}
		// The user has answered or the wait was interrupted
		return txtUserInput.getText();
	}
	

	@Override
	public void interrupt() {
		// The refusal is written before the flag drops so a pending confirmation returns false;
		// the panel cleanup is queued for the event thread.
		setUserConfirmationResult(false);
		setPendingUserInput(false);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				disableUserInteraction();
			}
		});
	}

	


	// Private attributes
    private javax.swing.JButton btnAbortRunSequence;
    private javax.swing.JButton btnUserInfoCancel;
    private javax.swing.JButton btnUserInfoNext;
    private javax.swing.JButton btnUserInfoOK;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JSplitPane jSplitPaneStep;
    private javax.swing.JLabel lbInfoIcon;
    private javax.swing.JLabel lblSequenceTitle;
    private javax.swing.JLabel lblStepImage;
    private javax.swing.JTextPane lblStepInfo;
    private javax.swing.JTextPane lblStepName;
    private javax.swing.JLabel lblUserInfo;
    private javax.swing.JPanel pnlActiveSequence;
    private javax.swing.JPanel pnlConfirmationButtons;
    private javax.swing.JPanel pnlMainWizard;
    private javax.swing.JPanel pnlStepInfo;
    private javax.swing.JPanel pnlStepUserInteraction;
    private javax.swing.JPanel pnlUserInfo;
    private javax.swing.JPanel pnlUserInput;
    /**
     * Also registered as a step-status listener in the constructor, and attached to the runner
     * only while a sequence is active.
     */
    private com.belrarix.amm.client.scripting.gui.SequenceProgressBar sequenceProgressBar;
    private javax.swing.JTextField txtUserInput;

    /**
     * Writers synchronize on this instance while the polling loops read the volatile field
     * directly; the lock only orders writes made from different threads.
     */
    private synchronized void setPendingUserInput(boolean isPending) {
    	this.pendingUserInput = isPending;
    }
    
    /**
     * Set by the button handlers and by interrupt just before the pending flag is cleared.
     */
    private synchronized void setUserConfirmationResult(boolean userConfirmationResult){
    	this.userConfirmationResult = userConfirmationResult;
    }
    
}
