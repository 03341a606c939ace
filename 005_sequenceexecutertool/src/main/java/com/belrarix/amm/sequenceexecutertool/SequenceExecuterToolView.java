/*
 * Main window of the GUI variant: a failure banner at the top, the sequence runner wizard in the
 * centre, a colored connection status bar at the bottom, and menus for settings, the telegram
 * list, a gateway connection toggle and the about box. The constructor builds the UI, applies any
 * stored tool name to the frame, wizard and about box, routes one telegram list into the
 * connection wrapper, receiver and wizard, registers as the gateway listener and starts the
 * connection. Gateway callbacks hand the transmitter to the wizard at once and update the status
 * caption on the Swing event thread. UART callbacks show or hide the banner while the toggle is
 * selected.
 */
package com.belrarix.amm.sequenceexecutertool;

import com.belrarix.amm.client.GuiTools;
import com.belrarix.amm.client.TelegramReceiver;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.gui.SequenceRunnerWizard;
import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.resources.ConnectionAddressFormat;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's main frame.
 */
public class SequenceExecuterToolView extends JFrame implements GatewayConnectionManager.IGatewayConnectionListener
{
	private static Logger log = LoggerFactory.getLogger(SequenceExecuterToolView.class);

	private TelegramListFrame myTelegramList = new TelegramListFrame();
	private GatewayConnectionManager connectionManager = new GatewayConnectionManager();
	/**
	 * Built during field initialization, before the constructor body, with this frame as its modal
	 * parent.
	 */
	private SequenceExecuterToolAbout aboutBox = new SequenceExecuterToolAbout(this, true);
	private SettingsEditor settingsEditor = new SettingsEditor();
	private Image myIconImage = null;

	private JPanel connectionStatusPanel;
	private JMenuBar jMenuBar;
	private JMenuItem jMenuItemAbout;
	private JMenuItem jMenuItemEditSettings;
	private JMenuItem jMenuItemTelegramList;
	private JRadioButtonMenuItem jRadioButtonToogleGatewayConnection;
	private JLabel lblConnectionInfo;
	private JLabel lblFailureStatus;
	private JMenu menuAdvanced;
	private JMenu menuHelp;
	private JMenu menuSettings;
	private JPanel pnlFailureStatus;
	private SequenceRunnerWizard sequenceRunnerWizard;

	public SequenceExecuterToolView()
	{
		GuiTools.registerDefaultExceptionHandler(log);

		// Must come first; the fields used below (wizard, labels, toggle item) are created there.
		initComponents();

		// Unlike the other icons, this image is read from a file in the working directory rather
		// than from the classpath.
		myIconImage = new ImageIcon("toolIcon.png").getImage();
		setIconImage(myIconImage);
		GuiTools.setIconImage(myIconImage);

		// Check for tool title
		SequenceExecuterSkin toolConfig = UserSettings
				.get(SequenceExecuterSkin.class);
		// A non-empty stored tool name replaces the default title in three places; if no settings
		// exist, defaults are stored and the built-in title stays.
		if (toolConfig == null)
		{
			// Use default tool name
			toolConfig = new SequenceExecuterSkin();
			UserSettings.set(toolConfig);
		}
		else if (toolConfig.getToolName() != null && !toolConfig.getToolName().isEmpty())
		{
			log.debug("Using tool title: {}", toolConfig.getToolName());
			setTitle(toolConfig.getToolName());
			sequenceRunnerWizard.setTitle(toolConfig.getToolName());
			aboutBox.setTitle(toolConfig.getToolName());
		}

		ServerConnectionWrapper.getInstance().addTransportListener(
				myTelegramList.getTelegramList());
		TelegramReceiver.getInstance().setITelegramRepository(myTelegramList.getTelegramList());
		sequenceRunnerWizard.setTelegramRepos(myTelegramList.getTelegramList());

		connectionManager.setGatewayConnectionListener(this);
		// The wizard stays hidden until a gateway update with serverConnected true makes it
		// visible.
		if (startGatewayConnection())
		{
			sequenceRunnerWizard.setVisible(false);
		}
	}

	private void initComponents()
	{
		pnlFailureStatus = new JPanel();
		lblFailureStatus = new JLabel();
		sequenceRunnerWizard = new SequenceRunnerWizard();
		connectionStatusPanel = new JPanel();
		lblConnectionInfo = new JLabel();
		jMenuBar = new JMenuBar();
		menuSettings = new JMenu();
		jMenuItemEditSettings = new JMenuItem();
		menuAdvanced = new JMenu();
		jMenuItemTelegramList = new JMenuItem();
		jRadioButtonToogleGatewayConnection = new JRadioButtonMenuItem();
		menuHelp = new JMenu();
		jMenuItemAbout = new JMenuItem();

		// The window listener below runs its shutdown steps on windowClosing, before the
		// application exits.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("Sequence Executor Tool");
		setMinimumSize(new Dimension(524, 380));
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent evt)
			{
				formWindowClosing(evt);
			}
		});

		pnlFailureStatus.setBorder(BorderFactory.createTitledBorder(""));

		lblFailureStatus.setFont(new Font("Tahoma", 1, 14));
		lblFailureStatus.setForeground(new Color(255, 0, 0));
		lblFailureStatus.setIcon(new ImageIcon(getClass().getResource(
				"/com/belrarix/amm/sequenceexecutertool/resources/error.png")));
		// The banner is hidden by startGatewayConnection, and this text is replaced by
		// updateUartConnection or by the server-failure message before it is shown again.
		lblFailureStatus.setText("  Please connect the USB Gateway to COM??");

		final GroupLayout pnlFailureStatusLayout = new GroupLayout(pnlFailureStatus);
		pnlFailureStatus.setLayout(pnlFailureStatusLayout);
		// The label sits 19 px from the left, with a stretchable trailing gap of at least 303 px.
		pnlFailureStatusLayout.setHorizontalGroup(pnlFailureStatusLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						pnlFailureStatusLayout
								.createSequentialGroup()
								.addGap(19, 19, 19)
								.addComponent(lblFailureStatus)
								.addContainerGap(303, Short.MAX_VALUE)));
		pnlFailureStatusLayout.setVerticalGroup(pnlFailureStatusLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						pnlFailureStatusLayout.createSequentialGroup().addContainerGap()
								.addComponent(lblFailureStatus).addContainerGap(-1, Short.MAX_VALUE)));

		// BorderLayout regions: banner at the top, wizard filling the centre, status bar at the
		// bottom.
		getContentPane().add(pnlFailureStatus, BorderLayout.PAGE_START);
		getContentPane().add(sequenceRunnerWizard, BorderLayout.CENTER);

		connectionStatusPanel.setBorder(new LineBorder(new Color(204, 204, 204), 1, true));
		connectionStatusPanel.setMinimumSize(new Dimension(12, 30));
		// Fixed 30 px height; the width comes from the BorderLayout bottom region.
		connectionStatusPanel.setPreferredSize(new Dimension(12, 30));
		connectionStatusPanel.add(lblConnectionInfo);

		getContentPane().add(connectionStatusPanel, BorderLayout.PAGE_END);

		menuSettings.setText("Settings");

		jMenuItemEditSettings.setText("Edit Settings");
		jMenuItemEditSettings.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent evt)
			{
				jMenuItemEditSettingsActionPerformed(evt);
			}
		});
		menuSettings.add(jMenuItemEditSettings);

		jMenuBar.add(menuSettings);

		menuAdvanced.setText("Advanced");

		jMenuItemTelegramList.setText("Telegram List");
		jMenuItemTelegramList.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent evt)
			{
				jMenuItemTelegramListActionPerformed(evt);
			}
		});
		menuAdvanced.add(jMenuItemTelegramList);

		// Starts selected to match the connection that the constructor starts automatically.
		jRadioButtonToogleGatewayConnection.setSelected(true);
		jRadioButtonToogleGatewayConnection.setText("Stop Gateway Connection");
		jRadioButtonToogleGatewayConnection.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent evt)
			{
				jRadioButtonToogleGatewayConnectionActionPerformed(evt);
			}
		});
		menuAdvanced.add(jRadioButtonToogleGatewayConnection);

		jMenuBar.add(menuAdvanced);

		menuHelp.setText("Help");

		jMenuItemAbout.setText("About");
		jMenuItemAbout.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent evt)
			{
				jMenuItemAboutActionPerformed(evt);
			}
		});
		menuHelp.add(jMenuItemAbout);

		jMenuBar.add(menuHelp);

		setJMenuBar(jMenuBar);

		pack();
	}

	private void jMenuItemTelegramListActionPerformed(final ActionEvent evt)
	{
		GuiTools.showFrame(myTelegramList);
	}

	private void jRadioButtonToogleGatewayConnectionActionPerformed(final ActionEvent evt)
	{
		// isSelected already holds the state after the click, so a selected item means the user
		// asked to start.
		if (jRadioButtonToogleGatewayConnection.isSelected())
		{
			startGatewayConnection();
		}
		else
		{
			stopGatewayConnection();
		}
	}

	private void formWindowClosing(final WindowEvent evt)
	{
		// The wizard is closed before the connection it transmits through is stopped; user
		// settings are shut down last.
		sequenceRunnerWizard.forceClose();
		stopGatewayConnection();
		UserSettings.shutdown();
		log.info("Stopping Sequence Executor Tool...\n");
	}

	private void jMenuItemAboutActionPerformed(final ActionEvent evt)
	{
		showAboutBox();
	}

	private void jMenuItemEditSettingsActionPerformed(final ActionEvent evt)
	{
		GuiTools.showFrame(settingsEditor);
	}

	/**
	 * Returns whatever the wizard returns.
	 */
	public boolean setSequence(final SequenceOfSteps sequenceOfSteps)
	{
		return sequenceRunnerWizard.setSequence(sequenceOfSteps);
	}

	public void showAboutBox()
	{
		// Centered over the main window.
		aboutBox.setLocationRelativeTo(this);
		aboutBox.setVisible(true);
		aboutBox.setIconImage(myIconImage);
	}

	/**
	 * Each start clears the failure banner. When the manager cannot start, the toggle is
	 * unselected and disabled, so the user cannot retry from the menu.
	 */
	private boolean startGatewayConnection()
	{
		pnlFailureStatus.setVisible(false);
		final boolean connectionStartedSuccess = connectionManager.startGatewayConnection();

		// Update menu item to reflect the gateway connection state
		if (connectionStartedSuccess)
		{
			jRadioButtonToogleGatewayConnection.setSelected(true);
			jRadioButtonToogleGatewayConnection.setText("Stop Gateway Connection");
		}
		else
		{
			jRadioButtonToogleGatewayConnection.setSelected(false);
			jRadioButtonToogleGatewayConnection.setEnabled(false);
			jRadioButtonToogleGatewayConnection.setText("No Gateway Connection");
		}

		return connectionStartedSuccess;
	}

	/**
	 * Resets the toggle to offer a restart and hides the wizard, but leaves the failure banner as
	 * it is.
	 */
	private void stopGatewayConnection()
	{
		jRadioButtonToogleGatewayConnection.setSelected(false);
		jRadioButtonToogleGatewayConnection.setText("Start Gateway Connection");

		connectionManager.stopGatewayConnection();
		sequenceRunnerWizard.setVisible(false);
	}

	@Override
	public void updateGatewayConnection(final boolean serverConnected,
			final RemoteHostInfo gatewayInfo, final IProtocolPartTransmitter transmitter)
	{
		log.debug("updateGatewayConnection: serverConnected: {}, gatewayInfo: {}", serverConnected,
				gatewayInfo);

		// Done on the calling thread, before the queued UI update below runs.
		sequenceRunnerWizard.setTransmitter(transmitter);
		// Labels, colors and visibility are changed only on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				StringBuilder connectCaption = new StringBuilder();
				// The wizard is usable only while the server connection is up.
				sequenceRunnerWizard.setVisible(serverConnected);

				if (!serverConnected)
				{
					// Tool failed starting up
					log.warn("Could not connect to server");
					connectionStatusPanel.setBackground(Color.red);
					connectCaption
							.append("Failed to start up gateway connection. Possibly another tool is open");
					lblFailureStatus.setText("  Tool failed to start up ");
					pnlFailureStatus.setVisible(true);
					// Besides stopping the manager, this unselects the toggle and hides the wizard
					// again.
					stopGatewayConnection();
				}
				else if (gatewayInfo != null)
				{
					// We got an gateway
					if (gatewayInfo.getRemoteHostStatus() == RemoteHostStatus.Connected)
					{
						// Connected gateway
						connectionStatusPanel.setBackground(Color.green);
						connectCaption.append("Connected to gateway: ");
					}
					else
					{
						// Colors: Connected is green; any other status is yellow for a TCP/IP
						// gateway and red otherwise; no gateway info yet is yellow "Connecting".
						if (gatewayInfo.getConnectionAddressFormat() == ConnectionAddressFormat.TCP_IP)
						{
							// Disconnected TCP/IP gateway
							connectionStatusPanel.setBackground(Color.yellow);
							connectCaption.append("Disconnected from gateway: ");
						}
						else
						{
							// Disconnected gateway on any other connection
							connectionStatusPanel.setBackground(Color.red);
							connectCaption.append("Disconnected from gateway: ");
						}
					}

					// The address is always appended in parentheses, e.g. "Disconnected from
					// gateway: <id> (<address>)".
					connectCaption.append(gatewayInfo.getRemoteHostId());
					connectCaption.append(" (");
					connectCaption.append(gatewayInfo.getConnectionAddress());
					connectCaption.append(")");
				}
				else
				{
					connectionStatusPanel.setBackground(Color.yellow);
					connectCaption.append("Connecting to gateway...");
				}
				log.debug(connectCaption.toString());
				lblConnectionInfo.setText(connectCaption.toString());
			}
		});
	}

	@Override
	public void updateUartConnection(final boolean uartConnected, final String comPort)
	{
		log.debug("updateUartConnection: UART Connected: {}, COM Port: {}", uartConnected, comPort);
		// While the toggle is unselected (connection stopped or never started), UART updates leave
		// the banner untouched.
		if (jRadioButtonToogleGatewayConnection.isSelected())
		{
			lblFailureStatus.setText("  Please connect the USB Gateway to " + comPort);
			pnlFailureStatus.setVisible(!uartConnected);
		}
	}
}
