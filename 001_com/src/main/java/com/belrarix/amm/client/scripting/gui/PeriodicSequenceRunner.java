/*
 * A Swing panel that runs one XML script over and over at a fixed interval in seconds through an
 * embedded SequenceHandler with editing, looping, pausing, single-stepping and user skip turned
 * off. The user sets a script path, and selecting the toggle imports the script, installs a new
 * ProductionLogger and schedules a task on a static one-thread executor. That task fires at once
 * and then every interval seconds. Each tick sets runScheduled, aborts a running sequence through
 * stop and restarts the sequence. The panel listens for run events, and an Aborted event that
 * arrives while runScheduled is set also restarts the sequence. Deselecting the toggle stops the
 * sequence and cancels the schedule.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.logging.IExecutionLogger;
import com.belrarix.amm.client.logging.ProductionLogger;
import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.ISubstituteTextManager;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.SubstituteTextManager;
import com.belrarix.amm.client.scripting.XMLSequenceSerializer;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.amm.common.DaemonThreadFactory;
import com.belrarix.protocol.IProtocolPartTransmitter;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PeriodicSequenceRunner uses a SequenceHandler as a 
 * scheduled sequence runner for automated 
 * periodic tasks.
 */
public class PeriodicSequenceRunner extends JPanel implements ISequenceRunner.SequenceRunEventListener
{
	private static Logger log = LoggerFactory.getLogger(PeriodicSequenceRunner.class);


	/**
	 * Static, with a core pool of one thread, so the ticks of every PeriodicSequenceRunner
	 * instance run one after another on the same thread.
	 */
	private static ScheduledExecutorService executor = 
			new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory("periodic-sequence-runner"));

	/**
	 * Handle of the current periodic schedule; it is null whenever no periodic run is active.
	 */
	private ScheduledFuture<?> timeoutTimer = null;

	/**
	 * Taken from the transmitter in setTransmitter and passed to each new ProductionLogger, so
	 * setTransmitter has to be called before the first periodic run.
	 */
	private String gwId;

	/** Flag to signal whether restart is scheduled after sequence handler stop */ 
	private boolean runScheduled = false;

	private JButton btnSetPath;
	private JToggleButton jToggleButtonRunPeriodic;
	private JLabel lblRunWithInterval;
	private JLabel lblSecs;
	private JLabel lblSeqPath;
	private JPanel pnlImport;
	/**
	 * Created at field initialisation, before the constructor body, so initComponents can name it
	 * and place it in the layout.
	 */
	private SequenceHandler sequenceHandler = new SequenceHandler(true);
	private JTextField txtRunInterval;
	private JTextField txtSeqPath;

	/**
	 * Creates new form PeriodicSequenceRunner
	 */
	public PeriodicSequenceRunner() 
	{
		initComponents();
		sequenceHandler.useSimpleSequenceEventHandler();
		sequenceHandler.setAllowEditMode(false);
		sequenceHandler.setAllowEditingLogSettings(false);
		sequenceHandler.setAllowLooping(false);
		sequenceHandler.setAllowPausing(false);
		sequenceHandler.setAllowSingleStepping(false);
		sequenceHandler.setAllowUserSkip(false);
		// Registering here sends Aborted events to handleSequenceAbort.
		sequenceHandler.addSequenceRunEventListener(this);
	}

	public void setTransmitter(IProtocolPartTransmitter transmitter) 
	{
		sequenceHandler.setTransmitter(transmitter);
		// getTransmitterId is called on the argument, so a null transmitter throws
		// NullPointerException here.
		gwId = transmitter.getTransmitterId();		
	}

	public void setTelegramRepos(ITelegramRepository telegramRepos) 
	{
		sequenceHandler.setTelegramRepos(telegramRepos);		
	}

	/**
	 * Aborts only when a sequence is running, and returns false on every path, so a tick always
	 * goes on to call restartSequence itself.
	 */
	public boolean stop() 
	{
		if (sequenceHandler.isRunning())
			sequenceHandler.abort();
		return false;
	}

	/**
	 * Aborts any running sequence before killing the handler.
	 */
	public void kill() 
	{
		stop();
		sequenceHandler.kill();
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() 
	{
		pnlImport = new JPanel();
		btnSetPath = new JButton();
		lblSeqPath = new JLabel();
		txtSeqPath = new JTextField();
		txtRunInterval = new JTextField();
		lblRunWithInterval = new JLabel();
		lblSecs = new JLabel();
		jToggleButtonRunPeriodic = new JToggleButton();

		pnlImport.setBorder(BorderFactory.createTitledBorder("Script Setup"));
		pnlImport.setName("pnlImport"); // NOI18N
		pnlImport.setPreferredSize(new Dimension(925, 260));

		btnSetPath.setFont(new Font("Tahoma", 1, 12)); // NOI18N
		btnSetPath.setText("Set Script Path");
		btnSetPath.setName("btnSetPath"); // NOI18N
		btnSetPath.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent evt) 
			{
				btnSetPathActionPerformed(evt);
			}
		});

		lblSeqPath.setFont(new Font("Tahoma", 1, 12)); // NOI18N
		lblSeqPath.setText("Script Path:");
		lblSeqPath.setName("lblSeqPath"); // NOI18N

		txtSeqPath.setEditable(false);
		txtSeqPath.setName("txtSeqPath"); // NOI18N

		// The default interval is 60 seconds; the field takes free text, which is only parsed when
		// the timer starts.
		txtRunInterval.setText("60");
		txtRunInterval.setName("txtRunInterval"); // NOI18N

		lblRunWithInterval.setFont(new Font("Tahoma", 1, 12)); // NOI18N
		lblRunWithInterval.setText("Run with Interval:");
		lblRunWithInterval.setName("lblRunWithInterval"); // NOI18N

		lblSecs.setText("seconds");
		lblSecs.setName("lblSecs"); // NOI18N

		// Keeps the toggle's current style, adds bold and makes it one point larger than its
		// default font.
		jToggleButtonRunPeriodic.setFont(jToggleButtonRunPeriodic.getFont().deriveFont(jToggleButtonRunPeriodic.getFont().getStyle() | Font.BOLD, jToggleButtonRunPeriodic.getFont().getSize()+1));
		jToggleButtonRunPeriodic.setText("Run Periodically");
		jToggleButtonRunPeriodic.setName("jToggleButtonRunPeriodic"); // NOI18N
		jToggleButtonRunPeriodic.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent evt) 
			{
				jToggleButtonRunPeriodicActionPerformed(evt);
			}
		});

		GroupLayout pnlImportLayout = new GroupLayout(pnlImport);
		pnlImport.setLayout(pnlImportLayout);
		// Labels in the first column, an 18-pixel gap, then the path field (275 wide) or the
		// interval field (73 wide) with "seconds"; the toggle and Set Path share a non-resizable
		// column, so they stretch to the same width.
		pnlImportLayout.setHorizontalGroup(
				pnlImportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pnlImportLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(pnlImportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(lblRunWithInterval)
								.addComponent(lblSeqPath))
								.addGap(18, 18, 18)
								.addGroup(pnlImportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(txtSeqPath, GroupLayout.PREFERRED_SIZE, 275, GroupLayout.PREFERRED_SIZE)
										.addGroup(pnlImportLayout.createSequentialGroup()
												.addComponent(txtRunInterval, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(lblSecs)))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(pnlImportLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
														.addComponent(jToggleButtonRunPeriodic, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addComponent(btnSetPath, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
														.addContainerGap(152, Short.MAX_VALUE))
				);
		// The script path row, an unrelated-sized gap, then the interval row with the toggle.
		pnlImportLayout.setVerticalGroup(
				pnlImportLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(pnlImportLayout.createSequentialGroup()
						.addGroup(pnlImportLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(txtSeqPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblSeqPath)
								.addComponent(btnSetPath))
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(pnlImportLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(txtRunInterval, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(lblRunWithInterval)
										.addComponent(lblSecs)
										.addComponent(jToggleButtonRunPeriodic))
										.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);

		sequenceHandler.setName("sequenceHandler"); // NOI18N

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(pnlImport, GroupLayout.DEFAULT_SIZE, 715, Short.MAX_VALUE)
				.addComponent(sequenceHandler, GroupLayout.DEFAULT_SIZE, 715, Short.MAX_VALUE)
				);
		// The setup panel is fixed at 82 pixels high, and the sequence handler fills the rest,
		// preferring 492.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addComponent(pnlImport, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(sequenceHandler, GroupLayout.DEFAULT_SIZE, 492, Short.MAX_VALUE))
				);
	}


	/**
	 * Only records the path; the script is read when the toggle is selected, so a bad file shows
	 * up there.
	 */
	private void btnSetPathActionPerformed(ActionEvent evt) 
	{
		File selectedFile = XMLSequenceSerializer.getLastSelectedFile();

		JFileChooser jfc = new JFileChooser();
		if (selectedFile != null)
			jfc.setSelectedFile(selectedFile);
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int dRes = jfc.showDialog(jfc, "Import Script");

		if (dRes != JFileChooser.APPROVE_OPTION)
		{
			// On cancel the path field keeps its previous value.
			log.debug("Import cancelled");
			return;
		}

		selectedFile = jfc.getSelectedFile();
		XMLSequenceSerializer.setLastSelectedFile(selectedFile);
		// txtSeqPath is not editable, so this is the only way the path gets set.
		txtSeqPath.setText(selectedFile.getPath());
	}

	private void jToggleButtonRunPeriodicActionPerformed(ActionEvent evt) 
	{                                                         
		// loadInScript reports its own import errors and switches the toggle off when the import
		// fails, so the timer is started only after a successful import.
		if (jToggleButtonRunPeriodic.isSelected())
		{
			// Load sequence and start timer
			loadInScript();			
			if (jToggleButtonRunPeriodic.isSelected())
				restartTimer();
		}
		else
		{
			// Stop timer and stop running sequence
			stop();			
			// The sequence is aborted while runScheduled is false, so the Aborted event does not
			// restart it, and only then is the schedule cancelled.
			cancelTimer();
		}
	}

	private void restartTimer() 
	{
		// Cancelling first ensures this panel never has two schedules active at once.
		cancelTimer();
		startTimer();
	}

	private void startTimer() 
	{
		// Text such as "1.5" or an empty field makes parseInt throw NumberFormatException, and 0
		// or a negative value makes scheduleAtFixedRate throw IllegalArgumentException, so the
		// timer is not started.
		final int interval = Integer.parseInt(txtRunInterval.getText());
		// The initial delay is 0, so with 60 the sequence starts at 0, 60, 120 seconds and so on;
		// a tick that runs longer than the period delays the next one instead of overlapping it.
		timeoutTimer = executor.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run() 
			{
				// The logged value is the interval actually in use, even after the field is edited.
				log.debug("Periodic timer with interval {} has run out. Reset and run sequence again.", 
						interval);
				// Set before stop so that an Aborted event raised by the abort is seen as a
				// scheduled restart.
				runScheduled = true;
				if (!stop())
				{
					sequenceHandler.restartSequence();
					runScheduled = false;
				}
			}

		}, 0, interval, TimeUnit.SECONDS);
	}

	private void cancelTimer() 
	{
		if (timeoutTimer != null)
		{
			// Passing true interrupts the executor thread if a tick is running right now.
			timeoutTimer.cancel(true);
			timeoutTimer = null;
		}		
	}

	private void loadInScript() 
	{
		String xmlFilePath = txtSeqPath.getText();

		try 
		{
			ISubstituteTextManager substituteTextManager = new SubstituteTextManager();
			// A new SubstituteTextManager per load, which is also handed to the ProductionLogger
			// so both use the same substitutions of this script.
			SequenceOfSteps stepsData = XMLSequenceSerializer.importFromXML(xmlFilePath,
					substituteTextManager, true);
			sequenceHandler.setSequence(stepsData);
			// The old logger is fetched before it is replaced and killed only after the new one is
			// installed, so the handler is not left without a logger; a logger that is not a
			// ProductionLogger is not killed.
			IExecutionLogger oldLogger = sequenceHandler.getExecutionLogger();
			ProductionLogger prodLogger = new ProductionLogger(gwId, stepsData.getNameExt());
			prodLogger.setSubstituteTextRepos(substituteTextManager);
			sequenceHandler.setExecutionLogger(prodLogger);
			if (oldLogger instanceof ProductionLogger)
				((ProductionLogger) oldLogger).kill();

		}
		catch (XMLSequenceSerializer.XMLSequenceSerializeException ex)
		{
			log.warn("Import of XML script failed: ", ex);
			// The handler keeps its previously loaded sequence and logger, since setSequence was
			// not reached.
			jToggleButtonRunPeriodic.setSelected(false);
			JOptionPane.showMessageDialog(null, "Import of script failed: " + ex.getMessage());
		}
	}

	@Override
	public void notifySequenceRunEvent(ISequenceRunner.SequenceRunEvent event, ISequenceStep step, SequenceException ex) 
	{
		// Only Aborted is acted on; every other run event is ignored.
		switch (event)
		{
		case Aborted:
			handleSequenceAbort();
			break;
			
		default:
			break;
		}
	}
	
	private void handleSequenceAbort()
	{
		// True only when the abort came from a timer tick, so an abort started by deselecting the
		// toggle does not restart the sequence.
		if (runScheduled)
		{
			log.debug("Sequence has been aborted. Continue with restarting");
			sequenceHandler.restartSequence();
			runScheduled = false;
		}
	}
}
