/*
 * Drives the main window against a real single gateway server, with the gateway side on 61600 and
 * the client side on 61601, and a simulated gateway whose devices answer through answer. It covers
 * listing and choosing the gateway, the decoder, transmitter and repository, log import, script
 * editing and running, tunneling, switching servers, the EUI list and exploring a device. The
 * static helpers here, also used by SmartAMMUtilDiagnosticsTest, build and parse telegrams as hex,
 * run code on the event thread, read private fields by reflection and poll conditions. start
 * connects without choosing a gateway. Most tests first wait for a chosen main transmitter, which
 * connectsChoosesTheGatewayAndListsItsTraffic and connectMovesToAnotherServer set.
 */
package com.belrarix.amm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrarix.amm.client.gui.connect.ConnectionPanel;
import com.belrarix.amm.client.gui.telegram.TelegramDecoderForm;
import com.belrarix.amm.client.gui.telegram.TelegramDecoderForm.TelegramDecodeType;
import com.belrarix.amm.client.gui.telegram.repository.TelegramRepositoryControl;
import com.belrarix.amm.client.gui.explore.ExploreTree;
import com.belrarix.amm.client.gui.tools.EuiSelector;
import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.SubstituteTextManager;
import com.belrarix.amm.client.scripting.XMLSequenceSerializer;
import com.belrarix.amm.client.scripting.XMLSequenceStep;
import com.belrarix.amm.client.scripting.gui.DebugLogSequence;
import com.belrarix.amm.client.scripting.gui.ExploreDeviceSequence;
import com.belrarix.amm.client.scripting.gui.SequenceHandler;
import com.belrarix.amm.client.scripting.gui.SequencesExecutorPanel;
import com.belrarix.amm.client.scripting.sequence.AbstractSequenceTask;
import com.belrarix.amm.client.scripting.gui.SequenceRunnerWizard;
import com.belrarix.amm.client.scripting.gui.XMLSequenceEditor;
import com.belrarix.amm.client.scripting.gui.XMLSequenceMultiFrame;
import com.belrarix.amm.client.scripting.gui.XMLSubstitutionTextPanel;
import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.client.telegram.TelegramFieldNode;
import com.belrarix.amm.client.telegram.TelegramImportSimulator;
import com.belrarix.amm.client.tunneling.TunnelingTransmitter;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.singlegateway.TcpGatewayMain;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.tcpconnection.TcpConnectionManager;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.amm.test.IGatewaySimulatorStatusListener;
import com.belrarix.amm.test.resources.EUI64GwSimAddress;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetEntryRequest;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetExtEntryRequest;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TunnelingProtocolId;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * The SmartAMM Util main window against 006's single gateway server, with the project's gateway
 * simulator as the gateway; the test plays the devices behind it.
 */
public class SmartAMMUtilTest {
	/**
	 * Differs from the diagnostics test's id, and from otherId in connectMovesToAnotherServer, so
	 * the listed combo text tells the gateways apart.
	 */
	static final String GATEWAY_ID = "0015BC000D001360";
	static final File DIR = new File(System.getProperty("java.io.tmpdir"), "smartammutil-test");
	/**
	 * The user.home from before start, put back by closeWindow.
	 */
	private static String userHome;
	static TcpGatewayMain tcpGateway;
	static GatewaySimulator gateway;
	/** Telegrams the gateway received, as hex. */
	static final List<String> received = new CopyOnWriteArrayList<String>();
	static SmartAMMUtil util;

	/** A message from one SAP to another, as hex. */
	static String message(GatewaySapId from, GatewaySapId to, String payloadHex) {
		// Builds the telegram object and returns its bytes as hex; the helpers and answers pass
		// telegrams around as these strings.
		SmartAMMTelegram telegram = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		telegram.sourceSAP(from.valueInt());
		telegram.destinationSAP(to.valueInt());
		telegram.payload(Tools.hexStringToByteArray(payloadHex));
		return Tools.toHexString(telegram.getBytes());
	}

	/**
	 * Parses the hex back from offset 0, reversing message's getBytes.
	 */
	static SmartAMMTelegram telegram(String hex) {
		SmartAMMTelegram telegram = new SmartAMMTelegram();
		telegram.setFromBytes(Tools.hexStringToByteArray(hex), 0);
		return telegram;
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s, stopping once the condition holds, then calls
	 * it once more for the assertion. Conditions must therefore be safe to repeat; one that sends
	 * a telegram sends once per poll.
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, condition.call());
	}

	/**
	 * invokeAndWait blocks the caller until call is done, and the one-element array carries its
	 * result out of the lambda. A checked exception is wrapped in a RuntimeException, which
	 * invokeAndWait reports as an InvocationTargetException.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	static final EUI64Address DEVICE = EUI64Address.unmarshall("0015BC0012345678", true);
	static final EUI64Address TRUST_CENTER = EUI64Address.unmarshall("0015BC0000000001", true);

	/** A GenericDataIn from the device's end point on the profile and cluster, from the modem. */
	static String fromDevice(int endPoint, int profile, int cluster, String frame) {
		return message(GatewaySapId.ZigBeeModem, GatewaySapId.IpSysAdmin, "40" + "02" + "0000" + "FF" + "03" + wire(DEVICE)
				+ Tools.toHexByte(endPoint) + Tools.toHexString(profile, 2, false) + Tools.toHexString(cluster, 2, false) + "AF" + "00" + "00"
				+ Tools.toHexByte(frame.length() / 2) + frame);
	}

	/**
	 * The bytes in toByteArray(false) order as hex, the form in which EUIs appear inside the
	 * telegrams that the patterns match.
	 */
	static String wire(EUI64Address address) {
		return Tools.toHexString(address.toByteArray(false));
	}

	/**
	 * The devices behind the gateway: the trust center answers its IEEE address and table, the
	 * device accepts a SmartAMM tunnel.
	 */
	static String answer(String telegram) throws Exception {
		String payload = Tools.toHexString(telegram(telegram).payload());
		TrustCenterGetEntryRequest entries = new TrustCenterGetEntryRequest();
		entries.setNumberOfEntries(4);
		entries.setEntryNumber(0);
		TrustCenterGetExtEntryRequest extEntry = new TrustCenterGetExtEntryRequest();
		extEntry.setMacAddress(DEVICE);
		// Group 1 is the request's sequence number, echoed in the answer.
		Matcher tunnel = Pattern.compile("11(..)00C8FFFF005000$").matcher(payload);
		// Group 1 (4 or 5) gives the answer's cluster as 0x8000 plus it, group 2 is echoed at the
		// start of the answer, and a trailing 01 in group 3 selects the simple descriptor answer.
		Matcher zdp = Pattern.compile("0([45])00....0[34](..)3412(01)?$").matcher(payload);
		// Group 1 is 00, or 04 with four more hex characters, taken as a manufacturer code; group
		// 2 is the echoed sequence number; group 3 starting with 0C marks a discovery request, any
		// other a read.
		Matcher zcl = Pattern.compile("(00|04....)(..)(0C000010|000000)$").matcher(payload);
		// Matches the whole payload; group 1 is the log index asked for.
		Matcher debugLog = Pattern.compile("^0203(..)00$").matcher(payload);
		if (payload.endsWith("052A00000000")) {
			return fromDevice(0, 0, ZDPMessageTypes.IEEE_addr_rsp.intValue(), "2A00" + wire(TRUST_CENTER) + "0000");
		} else if (payload.equals(entries.getToHexString())) {
			return message(GatewaySapId.ZigBeeModem, GatewaySapId.IpSysAdmin, "83" + "01" + "0000" + "0100" + wire(DEVICE) + "3412");
		} else if (tunnel.find()) {
			return fromDevice(1, ProfileIDs.SmartEnergy.value(), 0x0704, "19" + tunnel.group(1) + "00" + "0700" + "00" + "5000");
		} else if (payload.equals(extEntry.getToHexString())) {
			// one entry: number, network and IEEE address, keys, certificate and the rest zero
			return message(GatewaySapId.ZigBeeModem, GatewaySapId.IpSysAdmin, "89" + "01" + "0000" + "3412" + wire(DEVICE)
					+ "00".repeat(16 + 16 + 48 + 4 + 4 + 1 + 4 + 4 + 2 + 1));
		} else if (zdp.find()) {
			// active end points: end point 1; its simple descriptor: Smart Energy, the Basic cluster in
			return fromDevice(0, 0, 0x8000 + Integer.parseInt(zdp.group(1)), zdp.group(2) + "00" + "3412"
					+ (zdp.group(3) == null ? "0101" : "0A" + "01" + "0901" + "0005" + "00" + "01" + "0000" + "00"));
		} else if (zcl.find()) {
			// discovered: attribute 0x0000 of type uint8, none of a manufacturer; read: its value 3
			boolean manufacturer = zcl.group(1).length() > 2;
			// A manufacturer request gets 1C with its code echoed, others 18. Discovery lists
			// attribute 0000 of type 20 only for the plain case; a read answers status 00, type 20
			// and value 03.
			return fromDevice(1, ProfileIDs.SmartEnergy.value(), 0, (manufacturer ? "1C" + zcl.group(1).substring(2) : "18") + zcl.group(2)
					+ (zcl.group(3).startsWith("0C") ? "0D" + "01" + (manufacturer ? "" : "0000" + "20") : "01" + "0000" + "00" + "20" + "03"));
		} else if (debugLog.find()) {
			// entries 0 and 1, then none
			String index = debugLog.group(1);
			return message(GatewaySapId.GwApp, GatewaySapId.IpServer, "0283" + "00" + index + "00"
					+ (index.equals("02") ? "" : "78563412" + "0012" + "00" + "AABB"));
		}
		return null;
	}

	/**
	 * The telegram list's transport count; tests compare it with a count taken before an action.
	 */
	static int rows() {
		return util.getTelegramList().getAllTransports().size();
	}

	@BeforeClass
	public static void start() throws Exception {
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		userHome = useHome(DIR);
		// The simulator connects to 61600 and the window to 61601.
		SingleGatewayServer server = new SingleGatewayServer(61601, 0);
		tcpGateway = new TcpGatewayMain(new TcpConnectionManager(61600, server), server);
		tcpGateway.start();
		// The request goes to answer as hex, and a non-null reply is parsed back into a telegram.
		gateway = startGateway(GATEWAY_ID, 61600, received, request -> {
			String answer = answer(Tools.toHexString(request.getBytes()));
			return answer == null ? null : telegram(answer);
		});
		util = onEdt(() -> new SmartAMMUtil());
		SwingUtilities.invokeAndWait(() -> util.setVisible(true));
		ConnectionPanel panel = field(util, "connectionPanel");
		ConnectionInfo info = new ConnectionInfo();
		info.setName("Single gateway");
		info.setHost("localhost");
		info.setPort(61601);
		info.setQueue("");
		// The server info is set on the panel first, and connectToServer then takes it back
		// through getServer; no gateway is chosen here.
		SwingUtilities.invokeAndWait(() -> panel.setServer(info));
		SwingUtilities.invokeAndWait(() -> util.connectToServer(panel.getServer()));
	}

	@AfterClass
	public static void stop() throws Exception {
		closeWindow(util, gateway, tcpGateway, userHome);
	}

	/** What the devices behind the simulated gateway answer to a telegram it got; null for nothing. */
	interface Devices {
		SmartAMMTelegram answer(SmartAMMTelegram request) throws Exception;
	}

	/**
	 * Starts a simulated gateway towards the server's gateway port; it notes what it receives and
	 * sends back what the devices answer.
	 */
	static GatewaySimulator startGateway(String id, int port, List<String> received, Devices devices) throws Exception {
		// Connects to the server's gateway port on the loopback address.
		GatewaySimulator simulator = new GatewaySimulator(EUI64GwSimAddress.unmarshall(id, true), InetAddress.getLoopbackAddress(), port);
		// Only rxTelegram does anything: it records each telegram, then sends back whatever the
		// devices answer.
		simulator.setStatusListener(new IGatewaySimulatorStatusListener() {
			public void txTelegram(SmartAMMTelegram telegram, boolean success) {
			}

			public void rxTelegram(SmartAMMTelegram telegram) {
				received.add(Tools.toHexString(telegram.getBytes()));
				try {
					SmartAMMTelegram answer = devices.answer(telegram);
					if (answer != null) {
						simulator.send(answer, true);
					}
				} catch (Exception e) {
					// Wrapped because the listener method can't throw checked exceptions.
					throw new IllegalStateException(e);
				}
			}

			public void connectedToServer(InetAddress serverIp, int serverPort) {
			}

			public void disconnectedFromServer(InetAddress serverIp, int serverPort) {
			}
		});
		// start is called again on every poll until online() is true, within waitFor's limit of
		// about 10 s.
		waitFor("gateway online", () -> {
			simulator.start();
			return simulator.online();
		});
		return simulator;
	}

	/**
	 * Makes the folder, emptied, the user's home with the tool's default settings file; gives the
	 * home it replaces, which closeWindow sets back.
	 */
	static String useHome(File dir) throws Exception {
		// Reverse order puts children before their folders, so each folder is already empty when
		// it is deleted.
		if (dir.exists()) {
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		dir.mkdirs();
		// setProperty returns the previous value, which is the home given back.
		String home = System.setProperty("user.home", dir.getPath());
		// Runs after user.home has changed; each start method creates the window only after this.
		UserSettings.setSettingsFileName(null, "smartAMMUtilSettings.xml", null, true);
		return home;
	}

	/** Closes the window, then stops the gateway and the server. */
	static void closeWindow(SmartAMMUtil util, GatewaySimulator gateway, TcpGatewayMain tcpGateway, String userHome) throws Exception {
		// Everything depends on util; when start ended before the window was made, nothing here
		// runs.
		if (util != null) {
			((SequencesExecutorPanel) field(util, "executorPanel")).stop();
			AbstractSequenceTask.setSequenceExecuter(null);
			Thread.setDefaultUncaughtExceptionHandler(null);
			util.dispose();
			ServerConnectionWrapper.getInstance().disconnect();
			gateway.kill();
			tcpGateway.stop();
			System.setProperty("user.home", userHome);
		}
	}

	/** The gateway is listed, chosen, and its traffic fills the telegram list. */
	@Test
	public void connectsChoosesTheGatewayAndListsItsTraffic() throws Exception {
		JComboBox<String> hosts = field(util, "hostCombo");
		// Exactly one gateway must be listed, its combo text starting with the id.
		waitFor("gateway listed", () -> hosts.getItemCount() == 1 && hosts.getItemAt(0).startsWith(GATEWAY_ID));
		SwingUtilities.invokeAndWait(() -> util.chooseGateway(0));
		waitFor("gateway chosen", () -> util.getMainTransmitter() != null);
		assertEquals(GATEWAY_ID, util.getMainTransmitter().getTransmitterId());
		int before = rows();
		// Sent from the gateway application to the server; any new row means the traffic reached
		// the list.
		gateway.send(telegram(message(GatewaySapId.GwApp, GatewaySapId.IpServer, "0102")), true);
		waitFor("traffic listed", () -> rows() > before);
	}

	/** The decoder, the transmitter and the telegram repository. */
	@Test
	public void decodesTransmitsAndKeepsTelegrams() throws Exception {
		waitFor("gateway chosen", () -> util.getMainTransmitter() != null);
		TelegramDecoderForm decoder = util.getDecoder();
		// Each pair is a decode type's name, turned into the enum by valueOf, and hex that must
		// decode as that type.
		String[][] samples = { { "SmartAMM", message(GatewaySapId.IpSysAdmin, GatewaySapId.GwApp, "0102") }, { "ZCL", "0001000000" },
				{ "MBusPhyLayer", "680F0F68080572785634128F1901032A00000069" + "16" }, { "KmpPhy", "803F1002001BE4001BF2EF5C0D" } };
		for (String[] sample : samples) {
			assertTrue(sample[0], onEdt(() -> {
				decoder.displayTelegram(sample[1], TelegramDecodeType.valueOf(sample[0]));
				return decoder.isTelegramDecoded();
			}));
		}
		// Two bytes must not decode as that type.
		assertFalse(onEdt(() -> {
			decoder.displayTelegram("0102", TelegramDecodeType.MBusPhyLayer);
			return decoder.isTelegramDecoded();
		}));
		// an edit of the ZCL frame's sequence number in the tree changes the hex
		onEdt(() -> {
			decoder.setEditable(true);
			decoder.displayTelegram("0001000000", TelegramDecodeType.ZCL);
			JTree tree = field(field(decoder, "telegramTreeControl"), "jTree");
			// One pass is enough: getRowCount grows as rows open, so nested rows are reached too.
			for (int row = 0; row < tree.getRowCount(); row++) {
				tree.expandRow(row);
			}
			for (int row = 0; row < tree.getRowCount(); row++) {
				TreePath path = tree.getPathForRow(row);
				TelegramFieldNode node = (TelegramFieldNode) path.getLastPathComponent();
				// The first node whose raw hex is 01, the second byte of 0001000000.
				if (node.hasHexText() && node.getRawHexText().equals("01")) {
					String text = node.getInterpretedText();
					// Keeps the text up to and including its last colon and adds 42; decimal 42 is
					// 2A, which turns 0001000000 into 002A000000.
					tree.getModel().valueForPathChanged(path, text.substring(0, text.lastIndexOf(':') + 1) + " 42");
					break;
				}
			}
			return null;
		});
		assertEquals("002A000000", onEdt(() -> ((JTextField) field(decoder, "telegramText")).getText()));

		// transmitted 3 times through the gateway
		SmartAMMUtil.TelegramToolsFrame tools = util.getTelegramTools();
		String telegram = message(GatewaySapId.IpSysAdmin, GatewaySapId.GwApp, "A5A5");
		int before = received.size();
		SwingUtilities.invokeAndWait(() -> tools.hex.setText(telegram));
		setText(tools.transmitterControl, "textRepetitionCount", "3");
		setText(tools.transmitterControl, "textIntervalMillis", "50");
		click(tools.transmitterControl, "btnTransmit");
		// Exactly three telegrams ending in A5A5 after the noted size: the repetition count of 3,
		// sent 50 ms apart.
		waitFor("3 transmissions", () -> received.subList(before, received.size()).stream().filter(tg -> tg.endsWith("A5A5")).count() == 3);

		// kept by name, and back in another repository loaded from the file
		setText(tools.repositoryControl, "textTelegramName", "A5 message");
		click(tools.repositoryControl, "btnSave");
		SwingUtilities.invokeAndWait(() -> tools.hex.setText(""));
		// A new control loads from the file the save wrote; a count of 1 relies on DIR having been
		// emptied by useHome.
		TelegramRepositoryControl reloaded = onEdt(() -> new TelegramRepositoryControl());
		assertEquals(1, reloaded.getCount());
		JList<?> list = field(reloaded, "jList1");
		SwingUtilities.invokeAndWait(() -> {
			reloaded.setEditor(tools);
			list.setSelectedIndex(0);
			// A single click event on the selected row must put the saved telegram back into the
			// tools' editor.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		});
		assertEquals(telegram, tools.getTelegramString());
	}

	/** Each log format gives telegram-list rows; a bad file is refused. */
	@Test
	public void importsLogs() throws Exception {
		String tg = message(GatewaySapId.ZigBeeModem, GatewaySapId.IpSysAdmin, "0102");
		String mbus = "680F0F68080572785634128F1901032A0000006916";
		String ndt = "<NESDiagnosticsExport><TreeNode><Name>meters</Name><XmlData><RESULT><COMMANDID>Uplink</COMMANDID>"
				+ "<ENTITYNAME>meter 1</ENTITYNAME><DATA><MEPDATA><DATETIME>2018-03-08 09:00:14:477</DATETIME><RAWDATA>" + tg + tg
				+ "</RAWDATA></MEPDATA></DATA></RESULT></XmlData></TreeNode></NESDiagnosticsExport>";
		Object[][] logs = { { SmartAMMUtil.LogFormat.Docklight, "log.txt", "08-03-2018 09:00:14.477 [Rx] - " + tg + "\n09:00:15.000 [Tx] - " + tg, 2 },
				{ SmartAMMUtil.LogFormat.Yoga, "yoga.log", "2018-03-08 09:00:14,477 INFO ZIGBEE READ: " + tg + "\nZIGBEE comment\nnoise", 1 },
				{ SmartAMMUtil.LogFormat.FlonidanMbusTool, "gsx.log", "09:00:14.477; Tx: 107B058016\n09:00:15.000; Rx: " + mbus.substring(0, 20)
						+ "\n09:00:15.100; Rx: " + mbus.substring(20), 2 },
				{ SmartAMMUtil.LogFormat.NdtExport, "ndt.xml", ndt, 2 } };
		for (Object[] log : logs) {
			File file = new File(DIR, (String) log[1]);
			Files.write(file.toPath(), ((String) log[2]).getBytes());
			int before = rows();
			assertTrue(log[0].toString(), onEdt(() -> util.importLog((SmartAMMUtil.LogFormat) log[0], file)));
			// Exactly that many new rows, no more.
			waitFor(log[0] + " rows", () -> rows() == before + (Integer) log[3]);
		}
		File bad = new File(DIR, "bad.xml");
		Files.write(bad.toPath(), "<no".getBytes());
		for (SmartAMMUtil.LogFormat format : SmartAMMUtil.LogFormat.values()) {
			// the line-based formats read any text, so theirs is a missing file
			File file = format == SmartAMMUtil.LogFormat.NdtExport || format == SmartAMMUtil.LogFormat.TelegramList ? bad : new File(DIR, "missing");
			// Every format must refuse its file and return false.
			assertFalse(format.toString(), onEdt(() -> util.importLog(format, file)));
		}

		// the list's own CSV export imports again, and replays through the server connection
		File csv = new File(DIR, "list.csv");
		assertTrue(util.getTelegramList().exportRepository(csv));
		int all = rows();
		assertTrue(onEdt(() -> util.importLog(SmartAMMUtil.LogFormat.TelegramList, csv)));
		// The import adds a row for each exported one, doubling the count.
		waitFor("CSV rows", () -> rows() == 2 * all);
		SwingUtilities.invokeAndWait(() -> util.getTelegramList().emptyRepository());
		// replayed transports of the same id share a row
		new TelegramImportSimulator(csv, false).run();
		waitFor("replayed rows", () -> rows() > 0);
	}

	/** A script of one step that sends a telegram with the payload to the gateway. */
	static File script(String name, String payloadHex) throws Exception {
		// Writes the sequence with the serializer, so tests load it the way a user's file is
		// loaded; the same name overwrites DIR/name.xml.
		SequenceOfSteps sequence = new SequenceOfSteps();
		sequence.setName(name);
		XMLSequenceStep step = new XMLSequenceStep("Send", "to the gateway");
		step.setTransmitProtocolPartClass(SmartAMMTelegramProtocol.class);
		step.setTelegramToTransmit(ProtocolPartSerializer.unmarshall(message(GatewaySapId.IpSysAdmin, GatewaySapId.GwApp, payloadHex),
				SmartAMMTelegramProtocol.class));
		sequence.add(step);
		File file = new File(DIR, name + ".xml");
		XMLSequenceSerializer.exportToXML(sequence, file.getPath());
		return file;
	}

	/**
	 * Looks up a JTextField declared by the owner's class, by field name, and sets its text on the
	 * event thread.
	 */
	static void setText(Object owner, String name, String text) throws Exception {
		JTextField field = field(owner, name);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	/**
	 * doClick runs the button's listeners inside invokeAndWait, so a modal dialog opened there
	 * would block; tests that expect a dialog click with invokeLater.
	 */
	static void click(Object owner, String button) throws Exception {
		AbstractButton b = field(owner, button);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	/**
	 * Counts every telegram received so far, not only those since the test began, and needs at
	 * least count; distinct payloads (D1D1, D2D2, ...) keep the scripts' counts apart.
	 */
	static void waitReceived(String payloadHex, int count) throws Exception {
		waitFor(payloadHex + " x" + count, () -> received.stream().filter(tg -> tg.endsWith(payloadHex)).count() >= count);
	}

	/** A step's telegram is set from the list and its filter from the tree; the export loads again. */
	@Test
	public void editsAScript() throws Exception {
		waitFor("gateway chosen", () -> util.getMainTransmitter() != null);
		File file = script("edited", "B1B1");
		XMLSequenceEditor editor = onEdt(() -> util.openXMLSequenceEditor());
		SequenceHandler handler = field(editor, "sequenceHandler");
		setText(editor, "txtXMLFilePath", file.getPath());
		click(editor, "btnImport");
		waitFor("imported", () -> handler.getSequence() != null);
		// a failed import leaves the sequence its substitution texts
		XMLSubstitutionTextPanel texts = field(editor, "mySubstitutionTextPanel");
		// The substitution texts after the good import, compared after the failed one.
		String imported = texts.getSubstituteTexts().toString();
		setText(editor, "txtXMLFilePath", new File(DIR, "missing.xml").getPath());
		click(editor, "btnImport");
		// The failed import shows a dialog, which is disposed so later dialog lookups don't find
		// it.
		waitFor("import failed", () -> TransmitWindowsTest.dialog() != null);
		SwingUtilities.invokeAndWait(TransmitWindowsTest.dialog()::dispose);
		assertEquals(imported, texts.getSubstituteTexts().toString());
		assertTrue(imported, imported.contains("BASE_PATH"));
		setText(editor, "txtXMLFilePath", file.getPath());
		// the gateway's telegram, selected in the list, and its last field in the tree
		int before = rows();
		// The gateway application's C3C3 telegram becomes the last row of the list.
		gateway.send(telegram(message(GatewaySapId.GwApp, GatewaySapId.IpSysAdmin, "C3C3")), true);
		waitFor("listed", () -> rows() > before);
		JTable table = field(util.getTelegramList().getList(), "jTable");
		SwingUtilities.invokeAndWait(() -> {
			// Selects the last row and calls the selection listeners directly, so the tree shows
			// that telegram.
			table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
			util.getTelegramList().getList().callSelectionListeners();
		});
		String filterText = onEdt(() -> {
			JTree tree = field(util.getTelegramList().getTree(), "jTree");
			for (int row = 0; row < tree.getRowCount(); row++) {
				tree.expandRow(row);
			}
			// The last row of the fully expanded tree, the telegram's last field, gives the
			// expected filter text.
			tree.setSelectionRow(tree.getRowCount() - 1);
			return util.getTelegramList().getSelectedInterpretedTexts().get(0);
		});
		// entering edit mode resets the runner, which reloads the list from its event thread
		CountDownLatch reset = new CountDownLatch(1);
		ISequenceRunner.SequenceRunEventListener onReset = (event, step, ex) -> {
			if (event == ISequenceRunner.SequenceRunEvent.Reset) {
				reset.countDown();
			}
		};
		handler.addSequenceRunEventListener(onReset);
		click(handler, "chkEditMode");
		// Waits for Reset before the steps list is used, since the runner reloads that list.
		assertTrue(reset.await(5, TimeUnit.SECONDS));
		handler.removeSequenceRunEventListener(onReset);
		JList<?> steps = field(field(handler, "stepsListPanel"), "sequenceList");
		SwingUtilities.invokeAndWait(() -> steps.setSelectedIndex(0));
		// the panel shows the step in a later event
		SwingUtilities.invokeAndWait(() -> {
		});
		Object panel = field(editor, "xMLEditStepPanel");
		// The two set buttons take the telegram selected in the list and the field selected in the
		// tree, and Add/Update writes them into step 0.
		click(panel, "btnSetTransmitTelegram");
		click(panel, "btnSetReceiveFilter");
		click(panel, "btnAddUpdateStep");
		// Leaves edit mode before the export.
		click(handler, "chkEditMode");
		click(editor, "btnExport");
		// exported in a later event
		SwingUtilities.invokeAndWait(() -> {
		});
		// Reimported with a fresh substitute text manager; step 0 must send C3C3 and filter with
		// filterText.
		XMLSequenceStep step = (XMLSequenceStep) XMLSequenceSerializer.importFromXML(file.getPath(), new SubstituteTextManager(), false)
				.getListOfSteps().get(0);
		assertTrue(step.telegramToTransmit().getToHexString().endsWith("C3C3"));
		assertEquals(filterText, step.getReceiveFilters());
	}

	/** Each runner of the runner window sends its script to the gateway. */
	@Test
	public void runnersRunScripts() throws Exception {
		waitFor("gateway chosen", () -> util.getMainTransmitter() != null);
		XMLSequenceMultiFrame runners = onEdt(() -> util.openXMLSequenceMultiFrame());
		SequenceHandler simple = field(field(runners, "simpleXMLSequenceRunner"), "sequenceHandler");
		SequenceOfSteps simpleScript = XMLSequenceSerializer.importFromXML(script("simple", "D1D1").getPath(), new SubstituteTextManager(), false);
		SwingUtilities.invokeAndWait(() -> {
			// Sets the sequence and restarts it within one event.
			simple.setSequence(simpleScript);
			simple.restartSequence();
		});
		waitReceived("D1D1", 1);

		Object wizard = field(field(runners, "xMLSequenceWizard"), "sequenceWizard");
		// setXMLscript must return true; after the click on btnAbortRunSequence, the wizard's D2D2
		// must reach the gateway.
		assertTrue(onEdt(() -> ((SequenceRunnerWizard) wizard).setXMLscript(script("wizard", "D2D2").getPath())));
		click(wizard, "btnAbortRunSequence");
		waitReceived("D2D2", 1);

		Object periodic = field(runners, "periodicSequenceRunner");
		setText(periodic, "txtSeqPath", script("periodic", "D3D3").getPath());
		// With an interval of 1, a second D3D3 shows the script ran again; the second toggle click
		// stops it.
		setText(periodic, "txtRunInterval", "1");
		click(periodic, "jToggleButtonRunPeriodic");
		waitReceived("D3D3", 2);
		click(periodic, "jToggleButtonRunPeriodic");

		Object parallel = field(runners, "parallelSequenceRunner");
		// importSequence is private; each call adds one script, and Run all must send both
		// payloads.
		Method importSequence = parallel.getClass().getDeclaredMethod("importSequence", File.class);
		importSequence.setAccessible(true);
		File first = script("parallel1", "D4D4");
		File second = script("parallel2", "D5D5");
		onEdt(() -> importSequence.invoke(parallel, first));
		onEdt(() -> importSequence.invoke(parallel, second));
		click(parallel, "btnRunAll");
		waitReceived("D4D4", 1);
		waitReceived("D5D5", 1);
	}

	/** A tunnel opened from the Gateway menu is the transmitter of the open windows until it is closed. */
	@Test
	public void tunnelReplacesTheGatewayUntilClosed() throws Exception {
		waitFor("gateway chosen", () -> util.getMainTransmitter() != null);
		XMLSequenceEditor editor = onEdt(() -> util.openXMLSequenceEditor());
		// Open windows end their title with the id of the transmitter they use.
		assertTrue(editor.getTitle().endsWith("GW:" + GATEWAY_ID));
		// the device's EUI typed in the Gateway menu's dialog as the tool shows it
		SwingUtilities.invokeLater(() -> util.getJMenuBar().getMenu(2).getItem(0).doClick());
		waitFor("tunnel dialog", () -> TransmitWindowsTest.dialog() != null);
		JDialog dialog = TransmitWindowsTest.dialog();
		SwingUtilities.invokeAndWait(() -> {
			// The dialog's message is an array of components: index 1 is the EUI text field and
			// index 3 the protocol combo.
			Object[] fields = (Object[]) ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage();
			((JTextField) fields[1]).setText(DEVICE.toString());
			((JComboBox<?>) fields[3]).setSelectedItem(TunnelingProtocolId.SmartAMM);
			TransmitWindowsTest.<AbstractButton>find(dialog, "OK").doClick();
		});
		waitFor("tunnel open", () -> util.getTransmitter() instanceof TunnelingTransmitter);
		assertEquals(DEVICE.toString(), util.getTransmitter().getTransmitterId());
		waitFor("editor tunnels", () -> editor.getTitle().endsWith("GW:" + DEVICE));
		// Closing the tunnel sends a telegram ending in 010700; after that the main transmitter is
		// the current one again and the editor's title shows the gateway.
		SwingUtilities.invokeAndWait(() -> util.closeTunnel());
		waitReceived("010700", 1);
		assertEquals(util.getMainTransmitter(), util.getTransmitter());
		assertTrue(editor.getTitle().endsWith("GW:" + GATEWAY_ID));
	}

	/** One press of Connect moves the window to another server and its gateway, and back. */
	@Test
	public void connectMovesToAnotherServer() throws Exception {
		String otherId = "0015BC000D001361";
		// A second server on 61602/61603 whose simulated gateway's devices never answer.
		SingleGatewayServer otherServer = new SingleGatewayServer(61603, 0);
		TcpGatewayMain otherTcpGateway = new TcpGatewayMain(new TcpConnectionManager(61602, otherServer), otherServer);
		otherTcpGateway.start();
		GatewaySimulator other = startGateway(otherId, 61602, new CopyOnWriteArrayList<String>(), request -> null);
		JComboBox<String> hosts = field(util, "hostCombo");
		try {
			waitFor("gateway chosen", () -> util.getMainTransmitter() != null);
			// the old connection's end races the new one: three times there and back
			for (String[] server : new String[][] { { "61603", otherId }, { "61601", GATEWAY_ID }, { "61603", otherId }, { "61601", GATEWAY_ID },
					{ "61603", otherId }, { "61601", GATEWAY_ID } }) {
				// Only the port changes, and the host stays localhost.
				setText(field(util, "connectionPanel"), "textHostPort", server[0]);
				TransmitWindowsTest.click(util.getContentPane(), "Connect");
				waitFor(server[1] + " listed", () -> hosts.getItemCount() == 1 && hosts.getItemAt(0).startsWith(server[1]));
				SwingUtilities.invokeAndWait(() -> util.chooseGateway(0));
				// Waits until the chosen transmitter is this server's gateway, not merely any
				// transmitter.
				waitFor(server[1] + " chosen", () -> util.getMainTransmitter() != null && server[1].equals(util.getMainTransmitter().getTransmitterId()));
				int before = rows();
				(server[1].equals(otherId) ? other : gateway).send(telegram(message(GatewaySapId.GwApp, GatewaySapId.IpServer, "0103")), true);
				waitFor("traffic listed", () -> rows() > before);
			}
		} finally {
			// The second server stops even when the test fails; the loop ends on 61601, so later
			// tests find their gateway.
			other.kill();
			otherTcpGateway.stop();
		}
	}

	/** The EUI list fills from the trust center through the registered executor. */
	@Test
	public void euiListFillsFromTheTrustCenter() throws Exception {
		waitFor("gateway chosen", () -> util.getMainTransmitter() != null);
		EuiSelector selector = onEdt(() -> new EuiSelector());
		JComboBox<?> euis = field(selector, "cmbEui");
		click(selector, "btnUpdateList");
		// Two entries, one of which must be DEVICE.
		waitFor("EUIs listed", () -> euis.getItemCount() == 2);
		assertTrue(onEdt(() -> euis.getItemAt(0) + " " + euis.getItemAt(1)).contains(DEVICE.toString()));
	}

	/** The explore tree fills with the device's end point, cluster and attribute; the debug log goes to a CSV file. */
	@Test
	public void exploresADeviceAndReadsADebugLog() throws Exception {
		waitFor("gateway chosen", () -> util.getMainTransmitter() != null);
		ExploreDeviceSequence explore = onEdt(() -> util.openExploreDeviceSequence());
		SequenceHandler exploring = field(explore, "sequenceHandler");
		// the device chosen from the trust center's list
		EuiSelector device = field(explore, "deviceAddress");
		click(device, "btnUpdateList");
		// Polled, since setEui can succeed only once the list update has brought the device in.
		waitFor("device listed", () -> onEdt(() -> device.setEui(DEVICE)));
		SwingUtilities.invokeAndWait(() -> exploring.restartSequence());
		ExploreTree tree = field(explore, "exploreTree");
		// Depth 4 and at least 3 leaves once the end point, cluster and attribute are in the tree.
		waitFor("explored", () -> tree.getRoot() != null && tree.getRoot().getDepth() == 4 && tree.getRoot().getLeafCount() >= 3);

		DebugLogSequence debugLog = onEdt(() -> util.openDebugLogSequence());
		File csv = new File(DIR, "debuglog.csv");
		// as the file chooser sets it
		setText(debugLog, "txtCSVLogFile", csv.getPath());
		// updateCSVLogger is private and called by reflection after the path is set.
		Method updateCSVLogger = DebugLogSequence.class.getDeclaredMethod("updateCSVLogger");
		updateCSVLogger.setAccessible(true);
		onEdt(() -> updateCSVLogger.invoke(debugLog));
		click(debugLog, "jCheckBoxGwTestAppReq");
		click(debugLog, "jCheckBoxReadLogFromIndexZero");
		SequenceHandler reading = field(debugLog, "sequenceHandler");
		SwingUtilities.invokeAndWait(() -> reading.restartSequence());
		// A split with limit -1 keeps a trailing empty part, so 3 parts mean exactly two Log Index
		// entries, those for indices 00 and 01.
		waitFor("2 entries in the CSV file", () -> csv.exists() && new String(Files.readAllBytes(csv.toPath())).split("Log Index:", -1).length == 3);
	}
}
