/*
 * Runs three tool windows opened from the main window's menus: OTA upgrade, diagnostics and
 * network snapshot. Each runs against a real single gateway server, with the gateway side on port
 * 61950 and the client side on 61951, and a simulated gateway. The simulated gateway's replies
 * come from answer here, or from SmartAMMUtilTest.answer when nothing here matches. start connects
 * the hidden window and chooses the only listed gateway once for the whole class, and stop tears
 * everything down through closeWindow. The tests reach private fields by reflection and find
 * buttons by their text. Traffic is checked by scanning the shared received list, usually only the
 * part after a size noted before the action.
 */
package com.belrarix.amm.client;

import static com.belrarix.amm.client.SmartAMMUtilTest.DEVICE;
import static com.belrarix.amm.client.SmartAMMUtilTest.closeWindow;
import static com.belrarix.amm.client.SmartAMMUtilTest.field;
import static com.belrarix.amm.client.SmartAMMUtilTest.message;
import static com.belrarix.amm.client.SmartAMMUtilTest.onEdt;
import static com.belrarix.amm.client.SmartAMMUtilTest.setText;
import static com.belrarix.amm.client.SmartAMMUtilTest.startGateway;
import static com.belrarix.amm.client.SmartAMMUtilTest.telegram;
import static com.belrarix.amm.client.SmartAMMUtilTest.useHome;
import static com.belrarix.amm.client.SmartAMMUtilTest.waitFor;
import static com.belrarix.amm.client.SmartAMMUtilTest.wire;
import static com.belrarix.amm.client.TransmitWindowsTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import com.belrarix.amm.client.diagnostics.DiagnosticsFrame;
import com.belrarix.amm.client.diagnostics.datapoint.LogicalDeviceSerializer;
import com.belrarix.amm.client.diagnostics.eventprocessors.DuplicateMonitor;
import com.belrarix.amm.client.diagnostics.eventprocessors.MonitorEvent;
import com.belrarix.amm.client.diagnostics.snapshot.NwkSnapshot;
import com.belrarix.amm.client.diagnostics.snapshot.NwkSnapshotFrame;
import com.belrarix.amm.client.gui.OTAupgrade.OTAUpgradeFrame;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.gui.SequenceHandler;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.singlegateway.TcpGatewayMain;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.tcpconnection.TcpConnectionManager;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.zigbee.EUI64Address;

/**
 * The OTA, diagnostics and network snapshot windows of the SmartAMM Util main window, against
 * 006's single gateway server with the project's gateway simulator; the test plays the devices.
 */
public class SmartAMMUtilDiagnosticsTest {
	/**
	 * Differs from the id in SmartAMMUtilTest, and the snapshot test expects the saved file's name
	 * to start with this text.
	 */
	static final String GATEWAY_ID = "0015BC000D001370";
	/**
	 * answer sends these bytes as the Id telegram's payload and wires them as the gateway's source
	 * address in the snapshot answers.
	 */
	static final EUI64Address GATEWAY = EUI64Address.unmarshall(GATEWAY_ID, true);
	/**
	 * Serves both as user.home and as the folder for every file the tests write; useHome empties
	 * it in start, so the test that expects exactly one snapshot file sees only this run's files.
	 */
	static final File DIR = new File(System.getProperty("java.io.tmpdir"), "smartammutil-diagnostics-test");
	/** Manufacturer 0x0112, image type 0x0054, file version 1.2.3.4 of the OTA file. */
	static final String IMAGE = "1201" + "5400" + "04030201";
	/** A debug log request to the device. */
	static final Pattern DEBUG_LOG_LAST = Pattern.compile("0411(..)0002$");
	/**
	 * The user.home value from before start, which useHome gives back and stop restores.
	 */
	private static String userHome;
	static TcpGatewayMain tcpGateway;
	static GatewaySimulator gateway;
	/**
	 * Hex of every telegram the simulated gateway received, appended as they arrive; the
	 * copy-on-write list lets tests take subList views and stream it while new telegrams are still
	 * being added.
	 */
	static final List<String> received = new CopyOnWriteArrayList<String>();
	static SmartAMMUtil util;

	/** A GenericDataIn from end point 1 of the device, from the modem. */
	static SmartAMMTelegram from(String eui, int profile, int cluster, String frame) {
		// The ASDU length byte is the frame's hex length halved: a 14-character frame gives 07;
		// the end point is always 01 and the source is the given eui, not only DEVICE.
		return telegram(message(GatewaySapId.ZigBeeModem, GatewaySapId.IpSysAdmin, "40" + "02" + "0000" + "FF" + "03" + eui + "01"
				+ Tools.toHexString(profile, 2, false) + Tools.toHexString(cluster, 2, false) + "AF" + "00" + "00" + Tools.toHexByte(frame.length() / 2) + frame));
	}

	/** The gateway tells its id; its modem and the device send their neighbours and routes and their debug log; else as in SmartAMMUtilTest. */
	static SmartAMMTelegram answer(SmartAMMTelegram request) throws Exception {
		// A telegram without payload becomes the empty string, so none of the patterns can match
		// and only the Id check or the fallback can answer it.
		String payload = request.payload() == null ? "" : Tools.toHexString(request.payload());
		// Group 1 picks the node that answers, 0000 for the gateway and either other value for the
		// device; group 2 is the sequence number, which the answer echoes.
		Matcher snapshot = Pattern.compile("(FFFC|FCFF|0000).*01(..)0001000100$").matcher(payload);
		Matcher debugLogLast = DEBUG_LOG_LAST.matcher(payload);
		// Checked before any payload pattern: an Id telegram gets the gateway's EUI from GwApp to
		// IpServer, whatever its payload.
		if (request.type() == SmartAMMTelegram.TelegramType.Id) {
			SmartAMMTelegram id = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Id);
			id.sourceSAP(GatewaySapId.GwApp.valueInt());
			id.destinationSAP(GatewaySapId.IpServer.valueInt());
			id.payload(GATEWAY.toByteArray(false));
			return id;
		} else if (snapshot.find()) {
			// one neighbour, and a route to it through it
			boolean device = !snapshot.group(1).equals("0000");
			String neighbour = device ? "0000" : "3412";
			return from(device ? wire(DEVICE) : wire(GATEWAY), 0xC0C9, 0x0005,
					"09" + snapshot.group(2) + "00" + "01" + "01" + "01" + "01" + neighbour + "AF" + "01" + "03" + neighbour + neighbour);
		} else if (debugLogLast.find()) {
			// entry 5
			return from(wire(DEVICE), 0xC0C9, 0x0002, "19" + debugLogLast.group(1) + "00" + "82" + "00" + "0500" + "78563412" + "0012" + "00");
		}
		// Only Message telegrams fall through to SmartAMMUtilTest.answer; other types with no
		// match above get no answer.
		String answer = request.type() == SmartAMMTelegram.TelegramType.Message ? SmartAMMUtilTest.answer(Tools.toHexString(request.getBytes())) : null;
		return answer == null ? null : telegram(answer);
	}

	@BeforeClass
	public static void start() throws Exception {
		// Skips the whole class instead of failing where no display exists, because the windows
		// need one.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		userHome = useHome(DIR);
		// Own ports, apart from SmartAMMUtilTest's 61600/61601: the simulator connects to 61950
		// and the window to 61951.
		SingleGatewayServer server = new SingleGatewayServer(61951, 0);
		tcpGateway = new TcpGatewayMain(new TcpConnectionManager(61950, server), server);
		tcpGateway.start();
		gateway = startGateway(GATEWAY_ID, 61950, received, SmartAMMUtilDiagnosticsTest::answer);
		// The window is built on the event thread and never made visible here; open looks for the
		// tool windows it opens, not for this one.
		util = onEdt(() -> new SmartAMMUtil());
		ConnectionInfo info = new ConnectionInfo();
		info.setHost("localhost");
		info.setPort(61951);
		info.setQueue("");
		SwingUtilities.invokeAndWait(() -> util.connectToServer(info));
		// chooseGateway(0) needs an entry at index 0, so the wait first lasts until the server
		// lists exactly one gateway.
		waitFor("gateway listed", () -> ((javax.swing.JComboBox<?>) field(util, "hostCombo")).getItemCount() == 1);
		SwingUtilities.invokeAndWait(() -> util.chooseGateway(0));
		// A non-null main transmitter marks the choice as done; the tests send through it.
		waitFor("gateway chosen", () -> util.getMainTransmitter() != null);
	}

	@AfterClass
	public static void stop() throws Exception {
		closeWindow(util, gateway, tcpGateway, userHome);
	}

	/** Opens the window through its menu entry. */
	static <T extends JFrame> T open(String entry, Class<T> type) throws Exception {
		// Clicks every item, in every menu, whose text equals entry, all on the event thread. It
		// then returns the last showing window of the type in Window.getWindows order, or null
		// when none is showing.
		return onEdt(() -> {
			for (int m = 0; m < util.getJMenuBar().getMenuCount(); m++) {
				JMenu menu = util.getJMenuBar().getMenu(m);
				for (int i = 0; i < menu.getItemCount(); i++) {
					if (menu.getItem(i) != null && entry.equals(menu.getItem(i).getText())) {
						menu.getItem(i).doClick();
					}
				}
			}
			T frame = null;
			for (Window window : Window.getWindows()) {
				frame = type.isInstance(window) && window.isShowing() ? type.cast(window) : frame;
			}
			return frame;
		});
	}

	/**
	 * Waits for an option dialog, returns its message as text and disposes it, so the next call
	 * sees the next dialog. Buttons that raise a dialog are clicked with invokeLater, because a
	 * modal dialog would block invokeAndWait.
	 */
	static String dialog() throws Exception {
		waitFor("dialog", () -> TransmitWindowsTest.dialog() != null);
		JDialog shown = TransmitWindowsTest.dialog();
		// The JOptionPane is taken as the first component of the dialog's content pane.
		String text = String.valueOf(((JOptionPane) shown.getContentPane().getComponent(0)).getMessage());
		SwingUtilities.invokeAndWait(shown::dispose);
		return text;
	}

	/** The device sends the OTA command; returns the payload of the step's answer of the command. */
	static String ota(int seqNo, String command, String payload, String answerCommand) throws Exception {
		// Only telegrams received after this index are searched, so an earlier answer with a
		// matching sequence number isn't taken for this one.
		int before = received.size();
		// Profile 0x0109, cluster 0x0019 from the device; the frame is 01, the sequence number,
		// the command byte and its payload.
		gateway.send(from(wire(DEVICE), 0x0109, 0x0019, "01" + Tools.toHexByte(seqNo) + command + payload), true);
		// Example: seqNo 0x21 and answerCommand 02 give 1921 02(.*)$, and group 1 takes everything
		// after it to the end of the telegram's hex.
		Pattern answer = Pattern.compile("19" + Tools.toHexByte(seqNo) + answerCommand + "(.*)$");
		String[] found = new String[1];
		waitFor("answer " + answerCommand, () -> {
			for (String tg : received.subList(before, received.size())) {
				Matcher m = answer.matcher(tg);
				// Keeps the last matching telegram among the new ones, and keeps an earlier hit
				// when later telegrams don't match.
				found[0] = m.find() ? m.group(1) : found[0];
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The Initiate OTA Upgrade request, the .zbf converter and the OTA server. */
	@Test
	public void upgradesOverTheAir() throws Exception {
		OTAUpgradeFrame ota = open("OTA Upgrade", OTAUpgradeFrame.class);
		Object initiate = field(ota, "initiatePanel");
		setText(initiate, "txtOtaIeeeAddr", DEVICE.toString());
		click((Container) initiate, "Add device");
		setText(initiate, "txtPrimaryFile", "0102");
		click(ota, "Send to gateway");
		// Both the destination SAP and the whole payload must match; the typed file text 0102
		// shows up byte-swapped as 0201, and the payload ends with the device's EUI in wire order.
		waitFor("Initiate OTA Upgrade sent to the gateway application", () -> received.stream().anyMatch(tg -> telegram(tg).destinationSAP()
				== GatewaySapId.GwApp.valueInt() && Tools.toHexString(telegram(tg).payload()).equals("03" + "0201" + "FFFF" + "00" + "01" + wire(DEVICE))));

		// a file gets its descriptor and CRC and loses them again; a changed byte is reported; over 1 MB is refused
		Container converter = field(ota, "fileConverter");
		String convert = "Convert to/from ZBF file";
		File file = new File(DIR, "image.bin");
		AbstractButton isBinFile = field(converter, "jCheckBoxIsBinFile");
		SwingUtilities.invokeAndWait(() -> isBinFile.setSelected(false));
		byte[] zbf = null;
		// the checksum read whole, or split over the last two chunks of 1024 bytes
		for (int size : new int[] { 1000, 1023, 2047 }) {
			byte[] content = new byte[size];
			Arrays.fill(content, (byte) 0x5A);
			Files.write(file.toPath(), content);
			setText(converter, "jTxtFilePath", file.getPath());
			setText(converter, "txtFileIDHex", "4142");
			setText(converter, "txtTimestamp", "600000");
			click(converter, convert);
			// The converter writes the .zbf next to its input file.
			zbf = Files.readAllBytes(new File(DIR, "image.bin.zbf").toPath());
			// The first 12 bytes are the file id 4142, two zero bytes, the timestamp 600000 as
			// 000927C0, and the content size; size 1000, for example, ends in 000003E8.
			assertEquals("4142" + "0000" + "000927C0" + String.format("%08X", size), Tools.toHexString(zbf, 0, 12));
			// The content plus 14 bytes: the 12 checked above and 2 more.
			assertEquals(size + 14, zbf.length);
			// The input is deleted so the reverse conversion has to rebuild it from the .zbf
			// alone.
			file.delete();
			setText(converter, "jTxtFilePath", file.getPath() + ".zbf");
			click(converter, convert);
			assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		}
		// Changes one content byte of the last .zbf, from the 2047-byte round, so its checksum no
		// longer matches.
		zbf[500]++;
		Files.write(new File(DIR, "image.bin.zbf").toPath(), zbf);
		// invokeLater rather than invokeAndWait, because the error dialog is modal and would block
		// here until dialog() disposes it.
		SwingUtilities.invokeLater(TransmitWindowsTest.<AbstractButton>find(converter, convert)::doClick);
		assertTrue(dialog().startsWith("Invalid checksum"));
		File large = new File(DIR, "large.bin");
		// One byte over 1024 * 1024, the smallest size the converter must refuse.
		Files.write(large.toPath(), new byte[1024 * 1024 + 1]);
		setText(converter, "jTxtFilePath", large.getPath());
		SwingUtilities.invokeLater(TransmitWindowsTest.<AbstractButton>find(converter, convert)::doClick);
		// Two dialogs come in turn, first the size message and then the failure to append, and no
		// .zbf is left behind.
		assertTrue(dialog().contains("too large (> 1 MB)"));
		assertTrue(dialog().startsWith("Failed to append"));
		assertFalse(new File(DIR, "large.bin.zbf").exists());
		// so is a timestamp that is not a number
		File stamped = new File(DIR, "stamp.bin");
		Files.write(stamped.toPath(), new byte[10]);
		setText(converter, "jTxtFilePath", stamped.getPath());
		// An empty timestamp with a small file that would otherwise convert.
		setText(converter, "txtTimestamp", "");
		SwingUtilities.invokeLater(TransmitWindowsTest.<AbstractButton>find(converter, convert)::doClick);
		assertTrue(dialog().startsWith("Failed to append"));
		assertFalse(new File(DIR, "stamp.bin.zbf").exists());

		// the OTA file: header, then an upgrade image of 100 bytes
		byte[] image = new byte[100];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i + 1);
		}
		// Counting the hex: 56 header bytes (4+2+2+2+8+2+32+4) come before A2000000, then 2+4
		// bytes of element header and 100 image bytes, 162 = 0xA2 in all. That is the
		// little-endian value of A2000000, and 3800 is likewise 56 = 0x38.
		byte[] otaFile = Tools.hexStringToByteArray("1EF1EE0B" + "0001" + "3800" + "0000" + IMAGE + "0200"
				+ Tools.toHexString(Arrays.copyOf("test image".getBytes(), 32)) + "A2000000" + "0000" + "64000000" + Tools.toHexString(image));
		File otaPath = new File(DIR, "image.ota");
		Files.write(otaPath.toPath(), otaFile);
		setText(ota, "txtOtaFile", otaPath.getPath());
		setText(ota, "txtDevice", DEVICE.toString());
		click(ota, "Set up server");
		SequenceHandler server = field(ota, "sequenceHandler");
		// restartSequence on the event thread starts the server sequence; its first step reaching
		// Running means it now answers the device.
		SwingUtilities.invokeAndWait(() -> server.restartSequence());
		ISequenceStep step = server.getSequence().getListOfSteps().get(0);
		waitFor("server runs", () -> step.getStepStatus() == ISequenceStep.StepStatus.Running);
		// the device, at version 1.2.3.3, is offered 1.2.3.4, fetches it in blocks and ends
		assertEquals("00" + IMAGE + "A2000000", ota(0x21, "01", "00" + "1201" + "5400" + "03030201", "02"));
		StringBuilder fetched = new StringBuilder();
		// Asks at offsets 0, 56 and 112 with sequence numbers 0x22 to 0x24; the 162 bytes come
		// back as 56 + 56 + 50, and the joined data must equal the whole file.
		for (int offset = 0; offset < otaFile.length; offset += 56) {
			String block = ota(0x22 + offset / 56, "03", "00" + IMAGE + Tools.toHexString(offset, 4, false) + "40", "05");
			assertTrue(block.startsWith("00" + IMAGE + Tools.toHexString(offset, 4, false)));
			// Skips 28 hex characters: the 26 checked by startsWith plus one byte after them,
			// which leaves the block's data.
			fetched.append(block.substring(28));
		}
		assertEquals(Tools.toHexString(otaFile), fetched.toString());
		// The upgrade end uses sequence 0x30, past the block numbers; its answer starts with the
		// image identity.
		assertTrue(ota(0x30, "06", "00" + IMAGE, "07").startsWith(IMAGE));
		waitFor("server done", () -> step.getStepStatus() == ISequenceStep.StepStatus.Done);
	}

	/** Missed, repeated and early reports of a logical device show in the tables and logs. */
	@Test
	public void monitorsALogicalDevice() throws Exception {
		File xml = new File(DIR, "meter.xml");
		File logs = new File(DIR, "logs");
		logs.mkdirs();
		// The data point expects a report every 2 s with no jitter and names six event processors,
		// which the round trip below counts.
		Files.write(xml.toPath(), ("<configuration><logicalDevice name=\"meter\"><substituteText id=\"EUI\" text=\"" + DEVICE + "\"/>"
				+ "<dataPoint name=\"temperature\"><minInterval>2</minInterval><maxInterval>2</maxInterval><maxJitter>0</maxJitter>"
				+ "<receiveFilter>Source address: ##EUI##\nCluster: 0402\nCommand: ReportAttributes (0x0A)</receiveFilter><uniqueField>Telegram no</uniqueField>"
				+ "<value name=\"celsius\"><filter>Attribute id: 0000</filter><field>Value</field><multiplier>0.01</multiplier>"
				+ "<formatPattern>0.00</formatPattern><logTrigger>Always</logTrigger></value>"
				+ "<eventProcessor>LossMonitor</eventProcessor><eventProcessor>DuplicateMonitor</eventProcessor><eventProcessor>PrematureMonitor</eventProcessor>"
				+ "<eventProcessor>DebugLogMonitor</eventProcessor><eventProcessor>DataEventLogger</eventProcessor><eventProcessor>SystemEventLogger</eventProcessor>"
				+ "</dataPoint></logicalDevice></configuration>").getBytes());
		// the XML round trip of LogicalDeviceSerializer.main
		File out = new File(DIR, "meter_out.xml");
		// Export, then import again, must keep the EUI substitute text and all six processors.
		LogicalDeviceSerializer.exportToXML(LogicalDeviceSerializer.importFromXML(xml.getPath()), out.getPath());
		var again = LogicalDeviceSerializer.importFromXML(out.getPath()).get(0);
		assertEquals(DEVICE.toString(), again.getSubstituteText("EUI"));
		assertEquals(6, again.getEventProcessors().size());
		// a file without devices holds none
		File empty = new File(DIR, "empty.xml");
		Files.write(empty.toPath(), "<configuration></configuration>".getBytes());
		assertTrue(LogicalDeviceSerializer.importFromXML(empty.getPath()).isEmpty());
		// a repeat that comes first after a reset gives a rate of 0, not an infinite one
		DuplicateMonitor duplicates = new DuplicateMonitor(null);
		duplicates.parseEvent(new MonitorEvent(MonitorEvent.Type.RX, 1000L, null));
		duplicates.reset();
		duplicates.parseEvent(new MonitorEvent(MonitorEvent.Type.DUPLICATE, 2000L, null));
		assertEquals(0.0, duplicates.getPDR(), 0.0);

		DiagnosticsFrame diagnostics = open("Diagnostics", DiagnosticsFrame.class);
		setText(diagnostics, "txtXmlFile", xml.getPath());
		setText(diagnostics, "txtLogDir", logs.getPath());
		// Load reads the XML and the log folder, and Start begins monitoring, both before any
		// report is sent.
		click(diagnostics, "Load");
		click(diagnostics, "Start");
		// Value 3412 read little-endian is 0x1234 = 4660, which the 0.01 multiplier and format
		// 0.00 turn into the 46.60 the CSV must hold.
		SmartAMMTelegram report = from(wire(DEVICE), 0x0104, 0x0402, "18" + "05" + "0A" + "0000" + "21" + "3412");
		// The same report twice, the second with false as send's flag, then sequence 06 right
		// after, well inside the 2 s minInterval.
		gateway.send(report, true);
		gateway.send(report, false);
		gateway.send(from(wire(DEVICE), 0x0104, 0x0402, "18" + "06" + "0A" + "0000" + "21" + "3512"), true);
		JTabbedPane tables = field(diagnostics, "tables");
		// Each row holds a tab title, a column and the value expected in row 0 of that tab's
		// table; Loss Monitor is checked at two columns.
		Object[][] expected = { { "Loss Monitor", 2, 1 }, { "Duplicates", 4, 1 }, { "Premature", 2, 1 }, { "Loss Monitor", 4, 1 } };
		for (Object[] cell : expected) {
			// The model is read on the event thread and polled until it holds the value.
			waitFor(cell[0] + " column " + cell[1], () -> onEdt(() -> {
				JTable table = field(tables.getComponentAt(tables.indexOfTab((String) cell[0])), "tblMonitorData");
				return cell[2].equals(table.getModel().getValueAt(0, (Integer) cell[1]));
			}));
		}
		// The logs go to a folder per logical device, with a CSV file per data point.
		File csv = new File(logs, "meter/temperature.csv");
		assertTrue(new String(Files.readAllBytes(csv.toPath())).contains("46.60"));
		assertTrue(new File(logs, "meter/SystemEvents.log").exists());
		// the loss has the executor read the device's debug log once data comes from the device
		int before = received.size();
		// Sends a device frame on each poll, so data keeps coming from the device until a debug
		// log request to it shows among the new telegrams.
		waitFor("debug log read", () -> {
			gateway.send(from(wire(DEVICE), 0x0104, 0x0000, "18" + "07" + "0A"), true);
			return received.subList(before, received.size()).stream().anyMatch(tg -> tg.contains(wire(DEVICE)) && DEBUG_LOG_LAST.matcher(tg).find());
		});
		click(diagnostics, "Stop");
	}

	/** A snapshot of the gateway's network, exported as GEXF and GraphML. */
	@Test
	public void takesAndExportsANetworkSnapshot() throws Exception {
		NwkSnapshotFrame frame = open("Network Snapshot", NwkSnapshotFrame.class);
		File dir = new File(DIR, "snapshots");
		dir.mkdirs();
		setText(frame, "txtDir", dir.getPath());
		// Both delays are set to 1 to keep the snapshot short.
		setText(frame, "txtMaxResponseDelay", "1");
		setText(frame, "txtInterPacketDelay", "1");
		int before = received.size();
		click(frame, "Take snapshot");
		// the trust center's table is read last
		waitFor("trust center read", () -> received.subList(before, received.size()).stream().anyMatch(tg -> tg.endsWith("03040000")));
		// Leaves a second for the answers to the last requests before stopping and saving.
		Thread.sleep(1000);
		click(frame, "Stop and save");
		File[] files = dir.listFiles();
		// DIR was emptied in start, so a single file means this run saved exactly one snapshot.
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith("NwkSnapshot-" + GATEWAY_ID));
		NwkSnapshot snapshot = NwkSnapshot.getFromXML(files[0]);
		// The gateway and the device, with the device holding the one neighbour and one route that
		// answer gives it.
		assertEquals(2, snapshot.getDevices().size());
		assertEquals(1, snapshot.getDevice(DEVICE).getNeighbors().size());
		assertEquals(1, snapshot.getDevice(DEVICE).getRoutes().size());

		// exportSnapshots is private and called by reflection; its boolean gives GEXF for true and
		// GraphML for false, as the loop's pairs show.
		Method export = NwkSnapshotFrame.class.getDeclaredMethod("exportSnapshots", File[].class, boolean.class);
		export.setAccessible(true);
		for (Object[] format : new Object[][] { { true, "gexf" }, { false, "graphml" } }) {
			// Runs on the event thread and parses the first file of the returned list.
			File file = (File) ((List<?>) onEdt(() -> export.invoke(frame, files, format[0]))).get(0);
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			assertEquals(format[1], root.getTagName());
			assertEquals(2, root.getElementsByTagName("node").getLength());
			// Both formats must carry the snapshot's two nodes and two edges.
			assertEquals(2, root.getElementsByTagName("edge").getLength());
		}
	}
}
