/*
 * End-to-end check of the SmartAMM Util transmit windows. start() runs a single gateway server on
 * port 61901 and a TCP gateway listener on 61900, where a simulated gateway connects and records
 * each telegram it gets as hex in received. The server's transmitter is wrapped so that MEP
 * telegrams go to meter(), which plays the meter, and everything else goes over TCP. The main
 * window then connects to 61901 and chooses the gateway. Each test opens a window through the
 * Gateway menu, fills fields found by name, clicks a button, and decodes what arrived. received
 * and meter are shared and only grow, so tests compare sizes taken before and after.
 */
package com.belrarix.amm.client;

import static com.belrarix.amm.client.SmartAMMUtilTest.DEVICE;
import static com.belrarix.amm.client.SmartAMMUtilTest.closeWindow;
import static com.belrarix.amm.client.SmartAMMUtilTest.field;
import static com.belrarix.amm.client.SmartAMMUtilTest.onEdt;
import static com.belrarix.amm.client.SmartAMMUtilTest.startGateway;
import static com.belrarix.amm.client.SmartAMMUtilTest.telegram;
import static com.belrarix.amm.client.SmartAMMUtilTest.useHome;
import static com.belrarix.amm.client.SmartAMMUtilTest.waitFor;
import static com.belrarix.amm.client.SmartAMMUtilTest.wire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrarix.amm.client.gui.SwingTestSupport;
import com.belrarix.amm.client.gui.connect.ConnectionPanel;
import com.belrarix.amm.client.gui.Echelon.MEPTableRead;
import com.belrarix.amm.client.gui.Echelon.MEPTableWrite;
import com.belrarix.amm.client.gui.tools.EuiSelector;
import com.belrarix.amm.client.gui.tools.configuration.GwConfigurationPanel;
import com.belrarix.amm.client.gui.tools.testAppSap.TestAppSapTransmitPanel;
import com.belrarix.amm.client.gui.tools.zcl.ZclTransmitPanel;
import com.belrarix.amm.client.serverAPI.ServerConnectionWrapper;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.GatewaySapId;
import com.belrarix.amm.singlegateway.TcpGatewayMain;
import com.belrarix.amm.singlegateway.interfaces.ITelegramTransmitter;
import com.belrarix.amm.singlegateway.server.SingleGatewayServer;
import com.belrarix.amm.singlegateway.tcpconnection.TcpConnectionManager;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.amm.gateway.config.DebugTunnelServerConfiguration;
import com.belrarix.protocol.amm.gateway.config.GwFilterConfig;
import com.belrarix.protocol.amm.gateway.config.resources.ConfigurationItemType;
import com.belrarix.protocol.amm.gateway.config.resources.FilterBitmap;
import com.belrarix.protocol.amm.testApp.TestAppMessage;
import com.belrarix.protocol.amm.testApp.resources.TestAppMessageType;
import com.belrarix.protocol.echelon.MEPAppLayer;
import com.belrarix.protocol.echelon.MEPAppLayerType;
import com.belrarix.protocol.echelon.MEPRequestFrame;
import com.belrarix.protocol.echelon.MEPTableReadResponse;
import com.belrarix.protocol.echelon.resources.MEPRequestCode;
import com.belrarix.protocol.echelon.resources.MEPTableId;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.resources.ZigBeeTime;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttributeSet;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.zigbee.EUI64Address;

/**
 * The transmit windows the SmartAMM Util main window opens from its Gateway menu, each sending
 * through the chosen gateway: 006's single gateway server with the project's gateway simulator,
 * behind which the test plays the devices, and an Echelon meter that the server reaches beside it
 * as on its UART.
 */
public class TransmitWindowsTest {
	/**
	 * Gateway id given to the simulator; open() and badPortAndBadHexAreRefused expect it in window
	 * titles and as the transmitter id.
	 */
	static final String GATEWAY_ID = "0015BC000D001361";
	/**
	 * Temporary directory handed to useHome in start(); the value it returns is kept in userHome
	 * and passed to closeWindow in stop().
	 */
	static final File DIR = new File(System.getProperty("java.io.tmpdir"), "transmitwindows-test");
	private static String userHome;
	static TcpGatewayMain tcpGateway;
	static GatewaySimulator gateway;
	static SingleGatewayServer server;
	/** Telegrams the gateway received, as hex, and the MEP requests the meter received. */
	static final List<String> received = new CopyOnWriteArrayList<String>();
	/**
	 * Copy-on-write lists, because the server and simulator threads add to them while the test
	 * thread polls their sizes in waitFor.
	 */
	static final List<MEPRequestFrame> meter = new CopyOnWriteArrayList<MEPRequestFrame>();
	static SmartAMMUtil util;

	/** The meter answers a read with as many zero bytes as asked for. */
	static boolean meter(MEPAppLayer request) {
		// The MEP request frame is the single payload of the application layer.
		MEPRequestFrame frame = (MEPRequestFrame) request.getSinglePayload();
		meter.add(frame);
		// Only partial table reads get an answer. Any other request code, such as a table write,
		// reports success without a reply. The enum value is masked to an unsigned byte so that it
		// compares with the field's long value.
		if (frame.getLong(MEPRequestFrame.FieldId.REQUEST_CODE) != (MEPRequestCode.PartialTableRead.value() & 0xFF)) {
			return true;
		}
		MEPTableReadResponse response = new MEPTableReadResponse();
		// A count of 8 gives 8 zero bytes.
		response.setPayload(DefaultProtocolPart.raw(new byte[frame.getCount()]));
		MEPAppLayer answer = new MEPAppLayer();
		answer.setType(MEPAppLayerType.isResponse);
		answer.setPayload(response);
		// The answer is fed back into the server as if it had arrived. This is how it reaches the
		// telegram list, which mepTablesAreReadAndWritten counts as the second new row.
		return server.receiveTelegram(answer);
	}

	@BeforeClass
	public static void start() throws Exception {
		// Skips the whole class when no display is available, since real Swing windows are shown.
		Assume.assumeFalse("needs a display", java.awt.GraphicsEnvironment.isHeadless());
		userHome = useHome(DIR);
		// The main window connects to port 61901 in this test.
		server = new SingleGatewayServer(61901, 0) {
			@Override
			public synchronized void setTelegramTransmitter(ITelegramTransmitter tcp) {
				super.setTelegramTransmitter(tcp == null ? null : new ITelegramTransmitter() {
					public boolean transmitTelegram(IProtocolPart payload) {
						return payload instanceof MEPAppLayer ? meter((MEPAppLayer) payload) : tcp.transmitTelegram(payload);
					}

					public EUI64Address getGatewayId() {
						return tcp.getGatewayId();
					}

					public boolean closeConnection() {
						return tcp.closeConnection();
					}
				});
			}
		};
		// Listens on 61900, the port the simulated gateway below connects to.
		tcpGateway = new TcpGatewayMain(new TcpConnectionManager(61900, server), server);
		tcpGateway.start();
		// the trust center and the device of the main window's test
		gateway = startGateway(GATEWAY_ID, 61900, received, request -> {
			// The simulator answers a request by looking up its hex in SmartAMMUtilTest.answer;
			// null sends no reply.
			String answer = SmartAMMUtilTest.answer(Tools.toHexString(request.getBytes()));
			return answer == null ? null : telegram(answer);
		});
		// The window is built and shown on the event dispatch thread.
		util = onEdt(() -> new SmartAMMUtil());
		SwingUtilities.invokeAndWait(() -> util.setVisible(true));
		ConnectionPanel connection = field(util, "connectionPanel");
		JTextField port = field(connection, "textHostPort");
		JTextField queue = field(connection, "textQueueName");
		SwingUtilities.invokeAndWait(() -> {
			port.setText("61901");
			queue.setText("");
		});
		click(util.getContentPane(), "Connect");
		JComboBox<String> hosts = field(util, "hostCombo");
		// Waits until the one simulated gateway has appeared in the host combo before choosing
		// index 0.
		waitFor("gateway listed", () -> hosts.getItemCount() == 1);
		SwingUtilities.invokeAndWait(() -> util.chooseGateway(0));
		// Choosing is complete once a main transmitter exists, which every transmit window relies
		// on.
		waitFor("gateway chosen", () -> util.getMainTransmitter() != null);
	}

	@AfterClass
	public static void stop() throws Exception {
		closeWindow(util, gateway, tcpGateway, userHome);
	}

	/**
	 * @return the last component of that name, or button with that text, in the container or below
	 *         (a panel that lays out the fields of its super class anew keeps the first ones unshown)
	 */
	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container container, String name) {
		// Searches depth first through every child. A later match overwrites an earlier one, so
		// the last match in component order wins, including matches found inside subtrees. Returns
		// null when nothing matches. The unchecked cast fails only at the caller if the type
		// differs.
		Component found = null;
		for (Component child : container.getComponents()) {
			if (name.equals(child.getName()) || child instanceof AbstractButton && name.equals(((AbstractButton) child).getText())) {
				found = child;
			} else if (child instanceof Container && find((Container) child, name) != null) {
				found = find((Container) child, name);
			}
		}
		return (T) found;
	}

	static void setText(Container owner, String name, String text) throws Exception {
		JTextField field = find(owner, name);
		// Sets the text on the event dispatch thread and waits, so the field holds the new text
		// when this returns.
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	static void click(Container owner, String name) throws Exception {
		AbstractButton button = find(owner, name);
		// Clicks on the event dispatch thread and waits until the action listeners have returned.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	static void select(Container owner, String name, Enum<?> item) throws Exception {
		SwingUtilities.invokeAndWait(() -> SwingTestSupport.select((JComboBox<?>) find(owner, name), item));
	}

	/** Opens the window through the Gateway menu; the gateway is its transmitter. */
	@SuppressWarnings("unchecked")
	static <P extends JPanel> P open(String item) throws Exception {
		// Menu index 2 is taken to be the Gateway menu. Every item with matching text is clicked;
		// null entries are skipped.
		JMenu menu = util.getJMenuBar().getMenu(2);
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem menuItem = menu.getItem(i);
			if (menuItem != null && item.equals(menuItem.getText())) {
				SwingUtilities.invokeAndWait(menuItem::doClick);
			}
		}
		GatewayPanelFrame<?> opened = null;
		// Of the showing gateway frames whose title starts with the item text, the last one listed
		// is taken.
		for (Window window : Window.getWindows()) {
			if (window instanceof GatewayPanelFrame && window.isShowing() && ((GatewayPanelFrame<?>) window).getTitle().startsWith(item)) {
				opened = (GatewayPanelFrame<?>) window;
			}
		}
		// If no frame opened, opened is still null here and the test ends with an exception.
		// Otherwise the title must end with GW: and the gateway id, which shows that the chosen
		// gateway is its transmitter.
		assertTrue(item, opened.getTitle().endsWith("GW:" + GATEWAY_ID));
		// The transmit panel is the first component of the frame's content pane.
		return (P) opened.getContentPane().getComponent(0);
	}

	/** Presses Transmit; returns the telegram the gateway received for the SAP, decoded. */
	static SmartAMMTelegramProtocol transmit(JPanel panel, GatewaySapId sap) throws Exception {
		// The new telegram will be at index before, since the list only grows.
		int before = received.size();
		click(panel, "btnTransmit");
		waitFor("sent to " + sap, () -> received.size() > before);
		// Decodes the recorded hex into a SmartAMM telegram so its destination SAP and payloads
		// can be checked.
		SmartAMMTelegramProtocol tg = (SmartAMMTelegramProtocol) ProtocolPartSerializer.unmarshall(received.get(before), SmartAMMTelegramProtocol.class);
		assertEquals(sap, tg.getDestSAP());
		return tg;
	}

	/** A get request and the Set items of the debug tunnel and the gateway filter. */
	@Test
	public void configurationItemsReachTheConfigurationSap() throws Exception {
		GwConfigurationPanel conf = open("Gateway Configuration");
		select(conf, "cmdConfCommand", ConfigurationItemType.GetGPRS_Service);
		// A Get item is sent as the single byte 81.
		assertEquals("81", transmit(conf, GatewaySapId.Configuration).getSinglePayload().getToHexString());

		select(conf, "cmdConfCommand", ConfigurationItemType.DebugTunnelServerConfig);
		setText(conf, "txtServerName", "tunnel.example.com");
		setText(conf, "txtPortNo", "2222");
		// The Set item's fields sit two payload levels below the telegram.
		DefaultProtocolPart tunnel = (DefaultProtocolPart) transmit(conf, GatewaySapId.Configuration).getSinglePayload().getSinglePayload();
		assertEquals("tunnel.example.com", tunnel.getText(DebugTunnelServerConfiguration.FieldId.SERVER_NAME));
		assertEquals(2222, tunnel.getLong(DebugTunnelServerConfiguration.FieldId.SERVER_PORT));

		select(conf, "cmdConfCommand", ConfigurationItemType.WanFilterConfig);
		setText(conf, "txtValidUntil", "2030-01-02 03:04:05");
		JList<?> bits = find(conf, "jListFilterBits");
		// Selecting OTHER in the filter list; the sent FILTERS field is expected to have all 32
		// bits set.
		SwingUtilities.invokeAndWait(() -> bits.setSelectedValue(FilterBitmap.BitFieldId.OTHER, false));
		DefaultProtocolPart filter = (DefaultProtocolPart) transmit(conf, GatewaySapId.Configuration).getSinglePayload().getSinglePayload();
		assertEquals(0xFFFFFFFFL, filter.getLong(GwFilterConfig.FieldId.FILTERS));
		// The valid-until text must arrive as the same moment in ZigBee time seconds.
		assertEquals(ZigBeeTime.parse("2030-01-02 03:04:05").getZigBeeTimeSecs(), filter.getLong(GwFilterConfig.FieldId.VALID_UNTIL));
	}

	/** @return the ZCL frame of the generic data out to the device */
	static ZclFrame zclToDevice(SmartAMMTelegramProtocol tg) throws Exception {
		// ZCL frames reach the ZigBee modem SAP wrapped in a generic data out message, whose
		// destination must be the device's wire address.
		GenericDataOutMessage out = (GenericDataOutMessage) tg.getSinglePayload();
		assertEquals(wire(DEVICE), out.getRawHexField(GenericDataOutMessage.FieldId.DESTINATION_ADDRESS));
		return (ZclFrame) out.getSinglePayload();
	}

	/** Each profile-wide command with a record of its payload panel, and a cluster command, to the device chosen. */
	@Test
	public void zclCommandsGoToTheDeviceChosen() throws Exception {
		ZclTransmitPanel zcl = open("ZCL Transmit");
		EuiSelector device = find(zcl, "deviceAddress");
		click(device, "btnUpdateList");
		// Retries setEui on the event dispatch thread until the refreshed list contains the
		// device.
		waitFor("device listed", () -> onEdt(() -> device.setEui(DEVICE)));
		for (ZclCommand command : new ZclCommand[] { ZclCommand.ReadAttributes, ZclCommand.ReadAttributesResponse, ZclCommand.WriteAttributes,
				ZclCommand.ConfigureReporting, ZclCommand.ReadReportingConfiguration }) {
			// a response goes from the server to the client
			AbstractButton clientToServer = find(zcl, "jCheckBoxDirection");
			// The checkbox is toggled so that it ends up cleared only for ReadAttributesResponse.
			// For example, if it is cleared when ReadAttributes comes, it is clicked on.
			if (clientToServer.isSelected() == (command == ZclCommand.ReadAttributesResponse)) {
				click(zcl, "jCheckBoxDirection");
			}
			select(zcl, "cmdZclCommand", command);
			select(zcl, "jComboBoxAttributeSet", ZclAttributeSet.ReadingInformation);
			select(zcl, "jComboBoxAttributeId", ZclAttribute.CurrentSummationDelivered);
			// Adding the record fills the payload field; that text must be non-empty and end the
			// transmitted frame.
			click(zcl, "btnAdd");
			String payload = onEdt(() -> ((JTextField) find(zcl, "txtPayloadHex")).getText());
			ZclFrame frame = zclToDevice(transmit(zcl, GatewaySapId.ZigBeeModem));
			assertEquals(command.value() & 0xFF, frame.getLong(ZclFrame.FieldId.COMMAND));
			assertTrue(payload.length() > 0);
			assertTrue(frame.getToHexString().endsWith(payload));
		}
		// Switches to a cluster-specific command for the tunneling cluster, with the payload typed
		// by hand.
		click(zcl, "jCheckBoxClusterSpecific");
		select(zcl, "cmbClusterId", ZclClusterId.SeTunneling);
		select(zcl, "cmdZclCommand", ZclCommand.RequestTunnel);
		// protocol, manufacturer, flow control, largest transfer
		String payload = "03" + "FFFF" + "00" + "5000";
		setText(zcl, "txtPayloadHex", payload);
		ZclFrame frame = zclToDevice(transmit(zcl, GatewaySapId.ZigBeeModem));
		// Expects frame type byte 01 and command byte 00 ahead of the typed payload.
		assertEquals("01" + "00" + payload, frame.getRawHexField(ZclFrame.FieldId.FRAME_TYPE) + frame.getRawHexField(ZclFrame.FieldId.COMMAND)
				+ frame.getSinglePayload().getToHexString());
	}

	/** A frame of each test-app message type to the TestApp SAP. */
	@Test
	public void testAppFramesOfEachType() throws Exception {
		TestAppSapTransmitPanel app = open("Test App SAP Transmit");
		JComboBox<?> types = find(app, "cmdMessageType");
		List<TestAppMessageType> sent = new ArrayList<TestAppMessageType>();
		// Selects and transmits every entry of the type combo in turn; each frame must equal the
		// payload hex the panel shows.
		for (int i = 0; i < types.getItemCount(); i++) {
			int index = i;
			SwingUtilities.invokeAndWait(() -> types.setSelectedIndex(index));
			String payload = onEdt(() -> ((JTextField) find(app, "txtPayloadHex")).getText());
			DefaultProtocolPart message = (DefaultProtocolPart) transmit(app, GatewaySapId.TestApp).getSinglePayload();
			assertEquals(payload, message.getToHexString());
			sent.add(message.getEnum(TestAppMessage.FieldId.MESSAGE_TYPE, TestAppMessageType.class));
		}
		// The combo is expected to hold exactly these three types, in this order.
		assertEquals(Arrays.asList(TestAppMessageType.YogaHubTest, TestAppMessageType.DevCom08ProductionTest, TestAppMessageType.EmbeddedLinuxTest),
				sent);
	}

	/** One read, the entire table through the sequence executor, and a write reach the meter; its answer is listed. */
	@Test
	public void mepTablesAreReadAndWritten() throws Exception {
		MEPTableRead read = open("MEP Table Read");
		select(read, "jComboBoxTableId", MEPTableId.ST21);
		setText(read, "txtByteOffset", "4");
		setText(read, "txtByteCount", "8");
		// Rows counted before the read, so that both the request and the meter's answer can be
		// awaited as new rows.
		int rows = util.getTelegramList().getAllTransports().size();
		click(read, "btnSendTableRead");
		waitFor("read", () -> meter.size() == 1);
		// Table, offset and count must reach the meter exactly as typed.
		assertEquals(MEPTableId.ST21 + "/4/8", meter.get(0).getTableId() + "/" + meter.get(0).getOffset() + "/" + meter.get(0).getCount());
		waitFor("request and answer listed", () -> util.getTelegramList().getAllTransports().size() >= rows + 2);

		click(read, "jCheckBoxReadEntireTable");
		setText(read, "txtByteCount", "100");
		click(read, "btnSendTableRead");
		waitFor("entire table read", () -> meter.size() == 3);
		// With the entire table selected and 100 bytes, the meter sees two reads from offset 0: 64
		// bytes at 0, then the remaining 36 at 64.
		assertEquals("0/64 64/36", meter.get(1).getOffset() + "/" + meter.get(1).getCount() + " " + meter.get(2).getOffset() + "/"
				+ meter.get(2).getCount());

		MEPTableWrite write = open("MEP Table Write");
		setText(write, "txtByteOffset", "67");
		setText(write, "txtData", "A1B2");
		// The write panel's send button carries the same name as the read panel's.
		click(write, "btnSendTableRead");
		// A write gets no answer from meter(), so only the request count grows, from 3 to 4.
		waitFor("written", () -> meter.size() == 4);
		assertEquals(MEPRequestCode.PartialTableWrite.value() & 0xFF, meter.get(3).getLong(MEPRequestFrame.FieldId.REQUEST_CODE));
		assertEquals("A1B2", meter.get(3).getSinglePayload().getToHexString());
	}

	/** A port that is no number is refused, and the gateway stays; a payload that is no hex is reported, and nothing is sent. */
	@Test
	public void badPortAndBadHexAreRefused() throws Exception {
		JTextField port = field(field(util, "connectionPanel"), "textHostPort");
		JLabel status = field(util, "statusLabel");
		SwingUtilities.invokeAndWait(() -> port.setText("6190x"));
		click(util.getContentPane(), "Connect");
		// The status shows the number format error for the bad port.
		assertEquals("Invalid port: For input string: \"6190x\"", onEdt(() -> status.getText()));
		SwingUtilities.invokeAndWait(() -> port.setText("61901"));
		// After the refused connect, the earlier connection and the chosen gateway must still be
		// in place.
		assertTrue(ServerConnectionWrapper.getInstance().isConnected());
		assertEquals(GATEWAY_ID, util.getMainTransmitter().getTransmitterId());

		ZclTransmitPanel zcl = open("ZCL Transmit");
		select(zcl, "cmdZclCommand", ZclCommand.DefaultResponse);
		setText(zcl, "txtPayloadHex", "0G00");
		int before = received.size();
		AbstractButton transmit = find(zcl, "btnTransmit");
		// Clicked with invokeLater, because the error dialog is modal and would block a waiting
		// call.
		SwingUtilities.invokeLater(transmit::doClick);
		waitFor("reported", () -> dialog() != null);
		// The JOptionPane is the first component of the dialog's content pane.
		assertEquals("Failed transmitting telegram", ((JOptionPane) dialog().getContentPane().getComponent(0)).getMessage());
		JDialog dialog = dialog();
		SwingUtilities.invokeAndWait(dialog::dispose);
		// Gives a wrongly sent telegram time to arrive before checking that none did.
		Thread.sleep(500);
		assertEquals(before, received.size());
	}

	/**
	 * Returns the first showing dialog that Window.getWindows lists, or null if no dialog is
	 * showing.
	 */
	static JDialog dialog() {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				return (JDialog) window;
			}
		}
		return null;
	}
}
