/*
 * Main window of the tool: it connects to a server, or plays the gateway named by
 * -simulatedGatewayId, and lists the remote hosts the server reports. Subscribing to a host leads
 * to remoteHostSubscriptionUpdated, which makes a gateway transmitter from the first connected
 * host and hands it to the sequence executor, the telegram tools window and every open gateway
 * window. A temporary transmitter, such as an open ZCL tunnel, takes precedence over the gateway
 * while it is set, and only its holder can revert it. Log imports and the telegram list share one
 * TelegramListViewer, which the sequence windows also use as their telegram repository.
 */
package com.belrarix.amm.client;

import com.belrarix.amm.client.diagnostics.DiagnosticsFrame;
import com.belrarix.amm.client.diagnostics.snapshot.NwkSnapshotFrame;
import com.belrarix.amm.client.gui.OTAupgrade.OTAUpgradeFrame;
import com.belrarix.amm.client.gui.Echelon.MEPTableRead;
import com.belrarix.amm.client.gui.Echelon.MEPTableWrite;
import com.belrarix.amm.client.gui.connect.ConnectionPanel;
import com.belrarix.amm.client.gui.connect.IConnectionManager;
import com.belrarix.amm.client.gui.demo.IPanelDemo;
import com.belrarix.amm.client.gui.demo.PanelDemoConfiguration;
import com.belrarix.amm.client.gui.demo.PanelDemoConfigurations;
import com.belrarix.amm.client.gui.demo.PanelDemoFrame;
import com.belrarix.amm.client.gui.demo.PanelDemoSerializer;
import com.belrarix.amm.client.gui.telegram.TelegramDecoderForm;
import com.belrarix.amm.client.gui.telegram.TelegramListViewer;
import com.belrarix.amm.client.gui.telegram.TransmitterControl;
import com.belrarix.amm.client.gui.telegram.repository.ITelegramEditor;
import com.belrarix.amm.client.gui.telegram.repository.TelegramRepositoryControl;
import com.belrarix.amm.client.gui.tools.configuration.GwConfigurationPanel;
import com.belrarix.amm.client.gui.tools.testAppSap.TestAppSapTransmitPanel;
import com.belrarix.amm.client.gui.tools.zcl.ZclTransmitPanel;
import com.belrarix.amm.client.protocol.ProtocolSessionOverview;
import com.belrarix.amm.client.protocol.ProtocolSessionReposGarbageCollector;
import com.belrarix.amm.client.scripting.XMLSequenceSerializer;
import com.belrarix.amm.client.scripting.gui.DebugLogSequence;
import com.belrarix.amm.client.scripting.gui.ExploreDeviceSequence;
import com.belrarix.amm.client.scripting.gui.SequencesExecutorPanel;
import com.belrarix.amm.client.scripting.gui.XMLSequenceEditor;
import com.belrarix.amm.client.scripting.gui.XMLSequenceMultiFrame;
import com.belrarix.amm.client.scripting.sequence.AbstractSequenceTask;
import com.belrarix.amm.client.serverAPI.IRemoteHostListener;
import com.belrarix.amm.client.serverAPI.IServerConnectionListener;
import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.client.serverAPI.ServerProxyException;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.client.telegram.DocklightLogImporter;
import com.belrarix.amm.client.telegram.FlonidanMbusToolLog;
import com.belrarix.amm.client.telegram.IProtocolPartProvider;
import com.belrarix.amm.client.telegram.TelegramImportSimulator;
import com.belrarix.amm.client.telegram.YogaLogImporter;
import com.belrarix.amm.client.telegram.echelon.NdtExportImporter;
import com.belrarix.amm.client.tunneling.TunnelingTransmitter;
import com.belrarix.amm.client.version.IVersionManager;
import com.belrarix.amm.client.version.UpgradeAndVersionTool;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.IProtocolPartTransmitter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.ProtocolPartSessionRepos;
import com.belrarix.protocol.amm.RemoteHostInfo;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.resources.RemoteHostStatus;
import com.belrarix.protocol.amm.resources.TelegramType;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TunnelingProtocolId;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.tools.dpproductiondatabasetool.gui.ProductionDatabaseMenu;
import com.belrarix.zigbee.asdu.ProfileIDs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SmartAMM Util tool's main window: connects to a SmartAMM server (or plays a simulated
 * gateway), lists the remote hosts and makes a transmitter for the chosen gateway, which it hands
 * to the tool windows it opens. It shows the telegram list, hosts the sequence executor, imports
 * logs into the list and opens and closes ZCL tunnels.
 */
@SuppressWarnings("serial")
public class SmartAMMUtil extends JFrame implements IConnectionManager, ITransmitterManager, TunnelingTransmitter.ITunnelListener,
		IServerConnectionListener, IRemoteHostListener {
	/**
	 * Used when -toolSettingsPath is not given; the last argument to setSettingsFileName is then
	 * true, where an explicit path passes false.
	 */
	private static final String defaultSettingsFileName = "smartAMMUtilSettings.xml";
	private static Logger log = LoggerFactory.getLogger(SmartAMMUtil.class);
	/** Set by -simulatedGatewayId: the tool then plays this gateway towards the server. */
	private static String simulatedGatewayId = null;

	/** The log formats the telegram list imports. */
	enum LogFormat {
		/**
		 * importLog(LogFormat, File) maps each constant to its importer; NdtExport falls to the
		 * switch's default branch.
		 */
		TelegramList, Docklight, Yoga, FlonidanMbusTool, NdtExport
	}

	private final ServerConnectionWrapper server;
	private final TelegramListViewer telegramList = new TelegramListViewer();
	private final SequencesExecutorPanel executorPanel = new SequencesExecutorPanel();
	private final TelegramDecoderForm decoder = new TelegramDecoderForm();
	private final TelegramToolsFrame telegramTools = new TelegramToolsFrame();
	private final ConnectionPanel connectionPanel = new ConnectionPanel();
	private final JComboBox<String> hostCombo = new JComboBox<String>();
	private final JLabel statusLabel = new JLabel("Not connected");
	/**
	 * Windows that follow the current transmitter, added by open and removed when they close. The
	 * copy-on-write list lets a window be removed while handOn is looping over the list, without a
	 * ConcurrentModificationException.
	 */
	private final List<IGatewayFrame> frames = new CopyOnWriteArrayList<IGatewayFrame>();
	/**
	 * Kept index-aligned with the entries of hostCombo, so the combo's selected index picks the
	 * host directly in chooseGateway. It is replaced only on the Swing thread.
	 */
	private List<RemoteHostInfo> hosts = new ArrayList<RemoteHostInfo>();
	/**
	 * Null until a subscription reports a connected host, and null again after a disconnect. It is
	 * volatile so getTransmitter sees the latest value without taking the lock.
	 */
	private volatile SmartAMMTelegramTransmitter mainTransmitter = null;
	/**
	 * Written only inside synchronized(this) in setTempTransmitter and revertTempTransmitter, and
	 * read without the lock through the volatile field.
	 */
	private volatile IProtocolPartTransmitter tempTransmitter = null;
	/**
	 * At most one tunnel exists at a time: openTunnel refuses while this is set, and the tunnel
	 * callbacks clear it when opening fails or the tunnel closes.
	 */
	private TunnelingTransmitter tunnel = null;
	/**
	 * Holds the last imported panel demo set; exportPanelDemo writes this set back out and refuses
	 * while it is null.
	 */
	private PanelDemoConfigurations panelDemoConfigurations = null;
	/**
	 * These three values pre-fill the dialog that importLog shows for the format asking for Rx/Tx
	 * texts, and are overwritten whenever that dialog is confirmed, so the next import starts from
	 * them.
	 */
	private TelegramType docklightType = TelegramType.SmartAMM_v3_v4;
	private String docklightRx = "Rx";
	private String docklightTx = "Tx";

	public static void main(String[] args) {
		UpgradeAndVersionTool.setToolName("SmartAMM Util");
		UpgradeAndVersionTool.getInstance().setLibVersionObjects(IVersionManager.VersionObject.Smi, IVersionManager.VersionObject.ProtocolLib,
				IVersionManager.VersionObject.SingleGateway, IVersionManager.VersionObject.RadiocraftsMbus, IVersionManager.VersionObject.ProdDB,
				IVersionManager.VersionObject.CommonDP);
		// Command-line parse errors print a reason and end main before any settings or window are
		// touched.
		Options options = initOptions();
		CommandLine line;
		try {
			line = new GnuParser().parse(options, args);
		} catch (ParseException e) {
			System.err.println("Parsing failed.  Reason: " + e.getMessage());
			return;
		}
		// -help prints usage plus the version info and exits without opening a window.
		if (line.hasOption("help")) {
			new HelpFormatter().printHelp(UpgradeAndVersionTool.getInstance().getVersionText(IVersionManager.VersionDataText.Name,
					IVersionManager.VersionObject.MainTool), options);
			System.out.println(UpgradeAndVersionTool.getInstance().getVersionInfo());
			return;
		}
		if (line.hasOption("toolSettingsPath")) {
			UserSettings.setSettingsFileName(null, line.getOptionValue("toolSettingsPath"), null, false);
		} else {
			UserSettings.setSettingsFileName(null, defaultSettingsFileName, null, true);
		}
		// The gateway id is only stored here; connectToServer copies it into each ConnectionInfo
		// before connecting.
		if (line.hasOption("simulatedGatewayId")) {
			simulatedGatewayId = line.getOptionValue("simulatedGatewayId");
			// Must come before the wrapper's first use, which registers the simulator's listeners.
			ServerConnectionWrapper.supportGatewaySimulator(true);
		}
		// The upgrade check and the version log run before the window is built; the window itself
		// is then created on the Swing event thread through invokeLater.
		UpgradeAndVersionTool.checkUpgrade();
		UpgradeAndVersionTool.getInstance().writeVersionToLog();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new SmartAMMUtil().setVisible(true);
			}
		});
	}

	/**
	 * Builds three options: -help with no value, -toolSettingsPath taking a path, and
	 * -simulatedGatewayId taking an EUI64.
	 */
	private static Options initOptions() {
		// OptionBuilder holds static state that each create() consumes.
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("File path for tool settings to applied instead of default settings");
		Option toolSettings = OptionBuilder.create("toolSettingsPath");
		OptionBuilder.withArgName("EUI64");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Play a gateway with this id towards the server instead of connecting as a client");
		Option simulatedGateway = OptionBuilder.create("simulatedGatewayId");
		Options options = new Options();
		options.addOption(new Option("help", "print this message"));
		options.addOption(toolSettings);
		options.addOption(simulatedGateway);
		return options;
	}

	public SmartAMMUtil() {
		super("SmartAMM Util");
		GuiTools.registerDefaultExceptionHandler(log);
		GuiTools.setEnableAddingGatewaysToTitle(true);
		XMLSequenceSerializer.setVersionManager(UpgradeAndVersionTool.getInstance());
		// The session repository and its garbage collector are both started before the server
		// wrapper is obtained and any listener is registered.
		ProtocolPartSessionRepos.enableRepos();
		ProtocolSessionReposGarbageCollector.start();

		// The wrapper is a process-wide instance; this window registers as its connection and
		// remote host listener, and the telegram list registers as its transport listener, so
		// received telegrams land in the list.
		server = ServerConnectionWrapper.getInstance();
		server.addConnectionListener(this);
		server.addRemoteHostListener(this);
		server.addTransportListener(telegramList);
		// The receiver, the executor panel and the sequence tasks all use the same telegram list
		// as their repository or executor, which is why the list is a field and built before the
		// constructor runs.
		TelegramReceiver.getInstance().setITelegramRepository(telegramList);
		executorPanel.setTelegramRepos(telegramList);
		AbstractSequenceTask.setSequenceExecuter(executorPanel);
		// Selecting a row copies its bytes as hex into the telegram tools window; setHex ignores
		// rows without bytes.
		telegramList.getList().addTelegramSelectionListener((transport, rowId) -> telegramTools.setHex(transport));

		JButton connect = new JButton("Connect");
		connect.addActionListener(e -> connect());
		JButton disconnect = new JButton("Disconnect");
		disconnect.addActionListener(e -> server.disconnect());
		JButton refresh = new JButton("Update host list");
		refresh.addActionListener(e -> server.requestRemoteHostIdList());
		JButton choose = new JButton("Choose gateway");
		// An empty combo yields index -1, which chooseGateway ignores.
		choose.addActionListener(e -> chooseGateway(hostCombo.getSelectedIndex()));
		JPanel buttons = new JPanel(new GridLayout(0, 1));
		buttons.add(connect);
		buttons.add(disconnect);
		buttons.add(refresh);
		JPanel hostPanel = new JPanel(new BorderLayout());
		hostPanel.add(new JLabel("Remote hosts:"), BorderLayout.LINE_START);
		hostPanel.add(hostCombo, BorderLayout.CENTER);
		hostPanel.add(choose, BorderLayout.LINE_END);
		JPanel top = new JPanel(new BorderLayout());
		top.add(connectionPanel, BorderLayout.CENTER);
		top.add(buttons, BorderLayout.LINE_END);
		top.add(hostPanel, BorderLayout.PAGE_END);
		telegramList.setPreferredSize(new Dimension(1000, 400));
		executorPanel.setPreferredSize(new Dimension(1000, 250));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, telegramList, executorPanel);
		// The split gives 70% of any extra height to the telegram list and 30% to the executor
		// panel.
		split.setResizeWeight(0.7);
		getContentPane().add(top, BorderLayout.PAGE_START);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(statusLabel, BorderLayout.PAGE_END);
		setJMenuBar(createMenuBar());
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// JFrame runs window listeners before its EXIT_ON_CLOSE exit, so the executor stops, the
		// server disconnects and the settings are shut down before the process ends.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				executorPanel.stop();
				server.disconnect();
				UserSettings.shutdown();
			}
		});
		pack();
	}

	private JMenuBar createMenuBar() {
		JMenu file = new JMenu("File");
		addItem(file, "Import telegram list (CSV)...", e -> importLog(LogFormat.TelegramList));
		addItem(file, "Import Docklight log...", e -> importLog(LogFormat.Docklight));
		addItem(file, "Import Yoga HUB log...", e -> importLog(LogFormat.Yoga));
		addItem(file, "Import Flonidan M-Bus tool log...", e -> importLog(LogFormat.FlonidanMbusTool));
		addItem(file, "Import Echelon NDT export...", e -> importLog(LogFormat.NdtExport));
		addItem(file, "Replay telegram list (CSV)...", e -> TelegramImportSimulator.runImportSimulator());
		addItem(file, "Import panel demo...", e -> importPanelDemo());
		addItem(file, "Export panel demo...", e -> exportPanelDemo());
		JMenu windows = new JMenu("Windows");
		addItem(windows, "XML Sequence Editor", e -> openXMLSequenceEditor());
		addItem(windows, "XML Sequence Runners", e -> openXMLSequenceMultiFrame());
		addItem(windows, "Debug Log", e -> openDebugLogSequence());
		addItem(windows, "Explore Device", e -> openExploreDeviceSequence());
		addItem(windows, "Telegram Decoder", e -> openDecoder());
		addItem(windows, "Telegram Transmitter and Repository", e -> GuiTools.showFrame(telegramTools));
		addItem(windows, "Protocol Sessions", e -> GuiTools.showFrame(new ProtocolSessionOverview()));
		addItem(windows, "OTA Upgrade", e -> open(new OTAUpgradeFrame()));
		addItem(windows, "Diagnostics", e -> open(new DiagnosticsFrame(executorPanel)));
		addItem(windows, "Network Snapshot", e -> open(new NwkSnapshotFrame()));
		JMenu gateway = new JMenu("Gateway");
		addItem(gateway, "Open ZCL tunnel...", e -> openTunnelDialog());
		addItem(gateway, "Close ZCL tunnel", e -> closeTunnel());
		gateway.addSeparator();
		// Each gateway tool panel gets a GatewayPanelFrame; the method reference is how that frame
		// later pushes each new transmitter into the panel.
		addItem(gateway, "Gateway Configuration", e -> openPanel("Gateway Configuration", new GwConfigurationPanel(), GwConfigurationPanel::setTransmitter));
		addItem(gateway, "ZCL Transmit", e -> openPanel("ZCL Transmit", new ZclTransmitPanel(), ZclTransmitPanel::setTransmitter));
		addItem(gateway, "Test App SAP Transmit", e -> openPanel("Test App SAP Transmit", new TestAppSapTransmitPanel(), TestAppSapTransmitPanel::setTransmitter));
		addItem(gateway, "MEP Table Read", e -> openPanel("MEP Table Read", new MEPTableRead(), MEPTableRead::setTransmitter));
		addItem(gateway, "MEP Table Write", e -> openPanel("MEP Table Write", new MEPTableWrite(), MEPTableWrite::setTransmitter));
		JMenuBar bar = new JMenuBar();
		bar.add(file);
		bar.add(windows);
		bar.add(gateway);
		bar.add(new ProductionDatabaseMenu(this));
		return bar;
	}

	/**
	 * Shared helper that appends one menu item with its action.
	 */
	private static void addItem(JMenu menu, String text, ActionListener action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(action);
		menu.add(item);
	}

	TelegramListViewer getTelegramList() {
		return telegramList;
	}

	TelegramDecoderForm getDecoder() {
		return decoder;
	}

	TelegramToolsFrame getTelegramTools() {
		return telegramTools;
	}

	/**
	 * The four open methods below wire the new window to the shared telegram list (and, for the
	 * two XML windows, to the decoder and the telegram fields provider) before open shows it, and
	 * return the window to the caller.
	 */
	XMLSequenceEditor openXMLSequenceEditor() {
		XMLSequenceEditor editor = new XMLSequenceEditor();
		editor.setTelegramRepos(telegramList);
		editor.setTelegramDecoder(decoder);
		editor.setTelegramFieldsProvider(telegramList);
		open(editor);
		return editor;
	}

	XMLSequenceMultiFrame openXMLSequenceMultiFrame() {
		XMLSequenceMultiFrame runners = new XMLSequenceMultiFrame();
		runners.setTelegramRepos(telegramList);
		runners.setTelegramDecoder(decoder);
		runners.setTelegramFieldsProvider(telegramList);
		open(runners);
		return runners;
	}

	DebugLogSequence openDebugLogSequence() {
		DebugLogSequence debugLog = new DebugLogSequence();
		debugLog.setTelegramRepos(telegramList);
		open(debugLog);
		return debugLog;
	}

	ExploreDeviceSequence openExploreDeviceSequence() {
		ExploreDeviceSequence explore = new ExploreDeviceSequence();
		explore.setTelegramRepos(telegramList);
		open(explore);
		return explore;
	}

	/** Opens the panel in a window of its own, which gets the chosen gateway as its transmitter. */
	private <P extends JPanel> void openPanel(String title, P panel, BiConsumer<P, IProtocolPartTransmitter> setTransmitter) {
		// The frame implements IGatewayFrame, so open registers it and immediately gives it the
		// current transmitter.
		open(new GatewayPanelFrame<P>(title, panel, setTransmitter));
	}

	/**
	 * Shows the frame and, for a gateway frame, hands it the current transmitter now and on each
	 * change until it is closed.
	 */
	private void open(final JFrame frame) {
		// The window is registered before handOn, so a transmitter change between the two steps
		// still reaches it. The closed listener fires only once the window is disposed.
		if (frame instanceof IGatewayFrame) {
			frames.add((IGatewayFrame) frame);
			handOn((IGatewayFrame) frame, getTransmitter());
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent evt) {
					frames.remove(frame);
				}
			});
		}
		GuiTools.showFrame(frame);
	}

	/**
	 * Shows the telegram in hand as SmartAMM, which also brings back the choice of decode type that
	 * a window showing its own part in the decoder hides.
	 */
	private void openDecoder() {
		// The decoder shows whatever hex the telegram tools window currently holds, with spaces
		// already stripped by getTelegramString.
		decoder.displayTelegram(telegramTools.getTelegramString(), TelegramDecoderForm.TelegramDecodeType.SmartAMM);
		decoder.setEditable(true);
	}

	private void importPanelDemo() {
		try {
			// A null result means nothing was imported, and the previous configurations stay in
			// place for export.
			PanelDemoConfigurations configurations = PanelDemoSerializer.importFromXML(null, true);
			if (configurations == null) {
				return;
			}
			panelDemoConfigurations = configurations;
			// Each configuration gets its own demo window. It is opened (and handed the current
			// transmitter if it is a gateway frame) before it is configured and started.
			for (PanelDemoConfiguration configuration : configurations.getPanelConfigurations()) {
				PanelDemoFrame demo = new PanelDemoFrame();
				open(demo);
				demo.setConfiguration(configuration);
				demo.start();
			}
		} catch (PanelDemoSerializer.PanelDemoSerializeException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Import panel demo", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void exportPanelDemo() {
		if (panelDemoConfigurations == null) {
			JOptionPane.showMessageDialog(this, "No panel demo imported", "Export panel demo", JOptionPane.ERROR_MESSAGE);
			return;
		}
		JFileChooser chooser = new JFileChooser();
		// The save dialog starts at the file the serializer last used.
		chooser.setSelectedFile(PanelDemoSerializer.getLastSelectedFile());
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				PanelDemoSerializer.exportToXML(panelDemoConfigurations, chooser.getSelectedFile().getPath());
			} catch (PanelDemoSerializer.PanelDemoSerializeException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "Export panel demo", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void importLog(LogFormat format) {
		JFileChooser chooser = new JFileChooser();
		// Cancelling the file dialog ends the import before any format-specific questions are
		// asked.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		if (format == LogFormat.Docklight) {
			JComboBox<TelegramType> type = new JComboBox<TelegramType>(TelegramType.values());
			type.setSelectedItem(docklightType);
			JTextField rx = new JTextField(docklightRx);
			JTextField tx = new JTextField(docklightTx);
			Object[] fields = {"Telegram type:", type, "Text in [] of received lines:", rx, "Text in [] of transmitted lines:", tx};
			// Cancelling this dialog aborts the import even though a file was chosen, and leaves
			// the remembered type and texts unchanged.
			if (JOptionPane.showConfirmDialog(this, fields, "Docklight log", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
				return;
			}
			docklightType = (TelegramType) type.getSelectedItem();
			docklightRx = rx.getText();
			docklightTx = tx.getText();
		}
		// Any false result from the format importer is shown as one error dialog naming the file
		// and the format.
		if (!importLog(format, chooser.getSelectedFile())) {
			JOptionPane.showMessageDialog(this, "Failed to import " + chooser.getSelectedFile().getName() + " as " + format, "Import log",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * @return false when the file could not be imported
	 */
	boolean importLog(LogFormat format, File file) {
		// Importers that return a boolean pass it through unchanged; the importer that throws
		// instead has its exception logged and turned into false.
		switch (format) {
		case TelegramList:
			return telegramList.getList().importTelegramList(file, false);
		case Docklight:
			return DocklightLogImporter.importLog(file, telegramList, docklightType, docklightRx, docklightTx);
		case Yoga:
			return YogaLogImporter.importYogaHubLog(file, telegramList);
		case FlonidanMbusTool:
			try {
				FlonidanMbusToolLog.importLog(file, telegramList);
				return true;
			} catch (FlonidanMbusToolLog.MBusToolLogException e) {
				log.warn("Flonidan M-Bus tool log import failed: {}", e.toString());
				return false;
			}
		default:
			return NdtExportImporter.importNdtExportLog(file, telegramList);
		}
	}

	// Connection

	/** Connects to the server of the connection fields; a port that is no number is refused. */
	private void connect() {
		try {
			// getServer can throw NumberFormatException, for example for a port of "80a"; the
			// message then lands in the status line.
			connectToServer(connectionPanel.getServer());
		} catch (NumberFormatException e) {
			showStatus("Invalid port: " + e.getMessage());
		}
	}

	@Override
	public void connectToServer(final ConnectionInfo info) {
		// In simulated gateway mode every connection attempt carries the id, whichever connection
		// info is passed in.
		if (simulatedGatewayId != null) {
			info.setSimulatedGatewayId(simulatedGatewayId);
		}
		// The label is set directly here, while the worker thread below reports through
		// showStatus, which moves the update onto the Swing thread.
		statusLabel.setText("Connecting to " + info.getAddress());
		// The connection runs on its own thread so the window stays responsive while it waits. An
		// existing connection is closed first, and a false setConnectionInfo skips connect because
		// of short-circuit evaluation.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (server.isConnected()) {
					server.disconnect();
				}
				if (!server.setConnectionInfo(info) || !server.connect()) {
					showStatus("Failed to connect to " + info.getAddress());
				}
			}
		}, "SmartAMM Util connect").start();
	}

	/**
	 * Posting through invokeLater lets server callbacks and the connect thread update the label
	 * from any thread.
	 */
	private void showStatus(final String text) {
		log.debug(text);
		SwingUtilities.invokeLater(() -> statusLabel.setText(text));
	}

	void chooseGateway(int index) {
		// The bounds check also covers the -1 of an empty selection and an index left over from a
		// host list that has since been replaced.
		if (index >= 0 && index < hosts.size()) {
			server.requestRemoteHostSubscribe(hosts.get(index));
		}
	}

	@Override
	public void serverConnectionInfoChanged(ConnectionInfo oldServer, ConnectionInfo newServer) {
	}

	@Override
	public void connectedToServer(ConnectionInfo connectionInfo) {
		showStatus("Connected to " + connectionInfo.getAddress());
		// Asks for the host list right after connecting, so the combo fills without pressing
		// "Update host list".
		server.requestRemoteHostIdList();
	}

	@Override
	public void disconnectedFromServer(ConnectionInfo connectionInfo) {
		showStatus("Disconnected from " + (connectionInfo == null ? "server" : connectionInfo.getAddress()));
		// Clears the gateway; setMainTransmitter hands a null transmitter to no one, so the open
		// windows keep the transmitter they were last given.
		setMainTransmitter(null);
	}

	@Override
	public void connectToServerFailed(ConnectionInfo connectionInfo, ServerProxyException ex) {
		showStatus("Failed to connect to " + (connectionInfo == null ? "server" : connectionInfo.getAddress()));
	}

	@Override
	public void serverOffline(ConnectionInfo connectionInfo) {
		showStatus("Server offline");
	}

	@Override
	public void serverOnline(ConnectionInfo connectionInfo) {
		showStatus("Server online");
	}

	@Override
	public void receiveRemoteHostList(final List<RemoteHostInfo> remoteHostList) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// An empty list arrives as null
				hosts = remoteHostList == null ? new ArrayList<RemoteHostInfo>() : remoteHostList;
				DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
				for (RemoteHostInfo host : hosts) {
					model.addElement(host.getRemoteHostId() + " (" + host.getRemoteHostStatus() + ")");
				}
				hostCombo.setModel(model);
			}
		});
	}

	/**
	 * The first connected host of the subscription is the gateway; without one there is none.
	 */
	@Override
	public void remoteHostSubscriptionUpdated(List<RemoteHostInfo> remoteHostList) {
		String gatewayId = null;
		// Example: for hosts A Disconnected, B Connected and C Connected, the id becomes B; later
		// connected hosts do not override it.
		for (RemoteHostInfo host : remoteHostList == null ? new ArrayList<RemoteHostInfo>() : remoteHostList) {
			if (gatewayId == null && host.getRemoteHostStatus() == RemoteHostStatus.Connected) {
				gatewayId = host.getRemoteHostId();
			}
		}
		if (gatewayId == null) {
			setMainTransmitter(null);
		} else if (mainTransmitter == null || !gatewayId.equals(mainTransmitter.getTransmitterId())) {
			setMainTransmitter(new SmartAMMTelegramTransmitter(gatewayId));
		}
		showStatus(gatewayId == null ? "No gateway connected" : "Gateway: " + gatewayId);
	}

	// Transmitters

	private void setMainTransmitter(SmartAMMTelegramTransmitter transmitter) {
		mainTransmitter = transmitter;
		// Only a non-null gateway reaches the executor panel; handOn runs either way so the
		// windows and the tools window see the change.
		if (transmitter != null) {
			executorPanel.setGateway(transmitter);
		}
		handOn();
	}

	/**
	 * @return the transmitter of the open windows: the temporary one while set, else the gateway's
	 */
	IProtocolPartTransmitter getTransmitter() {
		// The volatile field is read once into a local, so the null check and the return use the
		// same value even if another thread reverts it in between.
		IProtocolPartTransmitter temp = tempTransmitter;
		return temp != null ? temp : mainTransmitter;
	}

	@Override
	public IProtocolPartTransmitter getMainTransmitter() {
		return mainTransmitter;
	}

	@Override
	public boolean setTempTransmitter(IProtocolPartTransmitter transmitter) {
		synchronized (this) {
			// Only one temporary transmitter at a time: setting the same one again succeeds, while
			// a different one is refused until the holder reverts.
			if (tempTransmitter != null && tempTransmitter != transmitter) {
				return false;
			}
			tempTransmitter = transmitter;
		}
		// The windows are updated outside the lock, so slow window setters do not hold up other
		// callers of the lock.
		handOn();
		return true;
	}

	@Override
	public boolean revertTempTransmitter(IProtocolPartTransmitter transmitter) {
		synchronized (this) {
			// Only the current holder can revert; a stale or foreign transmitter gets false and
			// changes nothing.
			if (tempTransmitter == null || tempTransmitter != transmitter) {
				return false;
			}
			tempTransmitter = null;
		}
		handOn();
		return true;
	}

	private void handOn() {
		IProtocolPartTransmitter transmitter = getTransmitter();
		// Every registered window is given the result of getTransmitter, so while a temporary
		// transmitter is set it is what the windows receive, not the gateway.
		for (IGatewayFrame frame : frames) {
			handOn(frame, transmitter);
		}
		if (transmitter != null) {
			telegramTools.transmitterControl.setTelegramTransmitter(transmitter);
		}
	}

	/**
	 * A gateway goes to every frame; a temporary transmitter only to those that take any
	 * transmitter. Null is never handed on: the frames do not take it.
	 */
	private static void handOn(IGatewayFrame frame, IProtocolPartTransmitter transmitter) {
		if (transmitter == null) {
			return;
		}
		// A gateway goes through setGateway to any frame. Any other transmitter reaches only the
		// two sequence windows and panel demos; other gateway frames keep their previous one,
		// though their title still changes below.
		if (transmitter instanceof ISmartAMMTelegramTransmitter) {
			frame.setGateway((ISmartAMMTelegramTransmitter) transmitter);
		} else if (frame instanceof XMLSequenceEditor) {
			((XMLSequenceEditor) frame).setTransmitter(transmitter);
		} else if (frame instanceof XMLSequenceMultiFrame) {
			((XMLSequenceMultiFrame) frame).setTransmitter(transmitter);
		} else if (frame instanceof IPanelDemo) {
			((IPanelDemo) frame).setTransmitter(transmitter);
		}
		if (frame instanceof JFrame) {
			GuiTools.addGatewayToFrameTitle((JFrame) frame, transmitter);
		}
	}

	// ZCL tunnel

	private void openTunnelDialog() {
		JTextField eui = new JTextField(16);
		JComboBox<TunnelingProtocolId> protocol = new JComboBox<TunnelingProtocolId>(TunnelingProtocolId.values());
		// Both end points start at 1; the profile is fixed to SmartEnergy in openTunnel.
		JTextField srcEndPoint = new JTextField("1");
		JTextField destEndPoint = new JTextField("1");
		Object[] fields = {"Device EUI64:", eui, "Protocol:", protocol, "Source end point:", srcEndPoint, "Destination end point:", destEndPoint};
		if (JOptionPane.showConfirmDialog(this, fields, "Open ZCL tunnel", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			try {
				// A NumberFormatException here comes from parseEndPoint, for text that is no
				// number or falls outside -128 to 255, and aborts the request.
				openTunnel(EUI64Address.unmarshall(eui.getText().trim(), true), (TunnelingProtocolId) protocol.getSelectedItem(),
						parseEndPoint(srcEndPoint.getText()), parseEndPoint(destEndPoint.getText()));
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(this, "Invalid end point", "Open ZCL tunnel", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/** End points are unsigned bytes; the signed range is still taken as before. */
	private static byte parseEndPoint(String text) {
		// Example: "200" is within range and casts to the byte 0xC8, while "-1" gives 0xFF, the
		// same byte as "255"; "256" throws.
		int value = Integer.parseInt(text.trim());
		if (value < Byte.MIN_VALUE || value > 0xFF) {
			throw new NumberFormatException(text);
		}
		return (byte) value;
	}

	/**
	 * Sends the tunnel request through the gateway; once the device accepts, the tunnel is the
	 * transmitter of the open windows until it closes.
	 */
	void openTunnel(EUI64Address eui, TunnelingProtocolId protocol, byte srcEndPoint, byte destEndPoint) {
		if (tunnel != null) {
			showStatus("A ZCL tunnel is already open");
			return;
		}
		// This window is passed twice to the tunnel, as it implements both the transmitter manager
		// and the tunnel listener interfaces. The field is set before the request goes out, which
		// blocks a second open while the first is pending.
		tunnel = new TunnelingTransmitter(this, this);
		tunnel.openTunnel(eui, ProfileIDs.SmartEnergy, srcEndPoint, destEndPoint, protocol);
	}

	void closeTunnel() {
		if (tunnel != null) {
			// With no tunnel open this does nothing, and no status is shown.
			tunnel.closeTunnel();
		}
	}

	@Override
	public void tunnelOpenStatus(boolean status) {
		// On success the tunnel object is kept so closeTunnel can reach it; on failure it is
		// dropped so a new tunnel can be opened.
		showStatus(status ? "ZCL tunnel open: " + tunnel : "Failed to open ZCL tunnel");
		if (!status) {
			tunnel = null;
		}
	}

	@Override
	public void tunnelCloseStatus(boolean status, TunnelingTransmitter.CloseReason reason) {
		// Each tunnel is used once: a closing transmitter cannot be opened again.
		showStatus("ZCL tunnel " + (status ? "closed: " : "close failed: ") + reason);
		tunnel = null;
	}

	/**
	 * Window of the telegram in hand (set from the row selected in the telegram list, or typed in):
	 * transmits it N times and keeps it by name in the telegram repository.
	 */
	static class TelegramToolsFrame extends JFrame implements ITelegramEditor, IProtocolPartProvider {
		/**
		 * The fields are package-visible so that the main window's handOn can give
		 * transmitterControl the current transmitter.
		 */
		final JTextField hex = new JTextField(40);
		final TransmitterControl transmitterControl = new TransmitterControl();
		final TelegramRepositoryControl repositoryControl = new TelegramRepositoryControl();

		TelegramToolsFrame() {
			super("Telegram Transmitter and Repository");
			// The transmitter control pulls its telegram from this frame as provider, and the
			// repository control reads and writes the hex field through it as editor.
			transmitterControl.setTelegramProvider(this);
			repositoryControl.setEditor(this);
			JPanel top = new JPanel(new BorderLayout());
			top.add(new JLabel("Telegram:"), BorderLayout.LINE_START);
			top.add(hex, BorderLayout.CENTER);
			getContentPane().add(top, BorderLayout.PAGE_START);
			getContentPane().add(repositoryControl, BorderLayout.CENTER);
			getContentPane().add(transmitterControl, BorderLayout.PAGE_END);
			pack();
		}

		void setHex(IGenericTelegramTransport transport) {
			// A null transport or one without bytes leaves the field showing its previous
			// telegram.
			if (transport != null && transport.getTelegramBytes() != null) {
				hex.setText(Tools.toHexString(transport.getTelegramBytes()));
			}
		}

		@Override
		public IProtocolPart getProtocolPart() {
			// The spaces are stripped from the hex text, which is then parsed as a SmartAMM
			// protocol part.
			return ProtocolPartSerializer.unmarshall(getTelegramString(), SmartAMMTelegramProtocol.class);
		}

		@Override
		public SmartAMMTelegram getTelegram() {
			SmartAMMTelegram telegram = new SmartAMMTelegram();
			// The bytes are read starting at offset 0 of the parsed hex array.
			telegram.setFromBytes(Tools.hexStringToByteArray(getTelegramString()), 0);
			return telegram;
		}

		@Override
		public String getTelegramString() {
			// Example: "01 0A FF" becomes "010AFF"; only spaces are removed, so other separators
			// stay in the string.
			return hex.getText().replaceAll(" ", "");
		}

		@Override
		public void setValuesFromTelegram(SmartAMMTelegram telegram) {
			hex.setText(Tools.toHexString(telegram.getBytes()));
		}

		@Override
		public void setValuesFromTelegramString(String telegramString) {
			hex.setText(telegramString);
		}
	}
}
