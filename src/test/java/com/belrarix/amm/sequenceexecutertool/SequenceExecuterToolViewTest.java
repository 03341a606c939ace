/*
 * Drives the tool's Swing GUI inside the test JVM. Settings written through UserSettings select a
 * TCP gateway on PORT, main() opens the view with a ping script, and a GatewaySimulator connects
 * to it. The test clicks through the view's menus: the telegram list, the connection toggle, the
 * About box and the settings editor. It checks the stored settings by reloading them. Swing reads
 * and clicks run on the event dispatch thread through edt(), click() and invokeAndWait, while
 * window(), await() and choose() poll from the test thread for components to appear. The test
 * needs a display and is skipped when headless.
 */
package com.belrarix.amm.sequenceexecutertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrarix.amm.client.settings.SequenceSettings;
import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.sequenceexecutertool.GatewayConnectionSettings.GatewayType;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.amm.test.resources.EUI64GwSimAddress;

/**
 * GUI mode of the tool: main() builds the view on a TCP gateway that the project's GatewaySimulator
 * connects to; the menus open the telegram list, toggle the gateway, show the About box and the
 * settings editor, and a script pinging the gateway runs to "Successfully completed".
 */
public class SequenceExecuterToolViewTest {
	/**
	 * Gateway address the simulator presents; connect() waits for the view to show it.
	 */
	private static final String GW = "0015BC000D001234";
	/**
	 * Port the tool's TCP gateway uses; the simulator connects here, and the settings editor's
	 * port field is found by this number.
	 */
	private static final int PORT = 61102;
	/**
	 * One step sends a Ping with ack request to the gateway app and waits up to its
	 * timeoutInterval of 5 for a TimeRequest; both log policies are Never.
	 */
	private static final String SCRIPT = "<XMLSequenceOfSteps name=\"Gateway ping\">\n"
			+ "<logSettings><clearTelegramsOnStartup>false</clearTelegramsOnStartup><telegramLogPolicy>Never</telegramLogPolicy>\n"
			+ "<telegramLogFile>tg</telegramLogFile><executionLogPolicy>Never</executionLogPolicy><executionLogFile>ex</executionLogFile></logSettings>\n"
			+ "<step name=\"Ping gateway\"><timeoutInterval>5</timeoutInterval><transmitBeforeReceive>true</transmitBeforeReceive>\n"
			+ "<transmitProtocolPartClass>com.belrarix.protocol.amm.SmartAMMTelegramProtocol</transmitProtocolPartClass>\n"
			+ "<telegramToTransmit>SmartAMM Telegram\nTelegram no: 1\nVersion: 3\nType: Message (0x00)\nAck request: Yes\nAux header: No\n"
			+ "Destination SAP: GwApp (0x5C)\nSource SAP: IpSysAdmin (0xC0)\nLength: 3\nHeader FCS: DC\nGateway App Message\n"
			+ "Message type: Ping (0x01)\nData\nData: 0203</telegramToTransmit>\n"
			+ "<receiveFilters>Type: TimeRequest (0x03)</receiveFilters></step>\n</XMLSequenceOfSteps>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void viewRunsTheScriptAndItsMenusWork() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File script = tmp.newFile("ping.xml");
		Files.write(script.toPath(), SCRIPT.getBytes(StandardCharsets.UTF_8));
		String settingsFile = new File(tmp.getRoot(), "settings.xml").getPath();
		// Settings go to a fresh file in the temporary folder before main() runs, so main reads a
		// TCP gateway on PORT.
		UserSettings.setSettingsFileName(null, settingsFile, false);
		UserSettings.reloadSettings();
		UserSettings.set(new SequenceSettings());
		GatewayConnectionSettings tcp = new GatewayConnectionSettings();
		tcp.setDefaultSettings();
		tcp.setGatewayType(GatewayType.TCP);
		tcp.setPortNo(PORT);
		tcp.setLimitToOneInstance(false);
		UserSettings.set(tcp);

		// With no -enableGUI false, main opens the view; it returns while the view keeps running.
		SequenceExecuterTool.main(new String[] { "-XMLscript", script.getPath(), "-toolSettingsPath", settingsFile });
		SequenceExecuterToolView view = (SequenceExecuterToolView) window(SequenceExecuterToolView.class, "Sequence Executor Tool");
		// Second item of the second menu: the gateway connection toggle, whose text flips between
		// Stop and Start.
		JMenuItem toggle = view.getJMenuBar().getMenu(1).getItem(1);
		GatewaySimulator gateway = new GatewaySimulator(EUI64GwSimAddress.unmarshall(GW, true), InetAddress.getLoopbackAddress(), PORT);
		gateway.setPingIntervalSeconds(1);
		try {
			connect(gateway, view);
			click((AbstractButton) await(view, "Start"));
			await(view, "Successfully completed");

			click(view.getJMenuBar().getMenu(1).getItem(0));
			// First JTable of the telegram list window; its cells are read on the event thread and
			// joined with ';'.
			JTable telegrams = (JTable) all(window(Frame.class, "Telegram List")).stream().filter(c -> c instanceof JTable).findFirst().get();
			String rows = edt(() -> {
				StringBuilder text = new StringBuilder();
				for (int row = 0; row < telegrams.getRowCount(); row++) {
					for (int column = 0; column < telegrams.getColumnCount(); column++) {
						text.append(telegrams.getValueAt(row, column)).append(';');
					}
				}
				return text.toString();
			});
			assertTrue(rows, rows.contains("Gateway Device Announce") && rows.contains("Gateway App Message") && rows.contains("Delivered"));

			click(toggle);
			assertEquals("Start Gateway Connection", toggle.getText());
			// With the connection stopped, the script name is no longer shown in the view.
			assertNull(edt(() -> shown(view, "Gateway ping")));
			click(toggle);
			assertEquals("Stop Gateway Connection", toggle.getText());
			// Restarting the connection needs the simulator to connect again.
			connect(gateway, view);

			JMenuItem about = view.getJMenuBar().getMenu(2).getItem(0);
			// invokeLater, since an About box that is modal would block an invokeAndWait until
			// closed.
			SwingUtilities.invokeLater(about::doClick);
			Window aboutBox = window(JDialog.class, "Sequence Executor Tool");
			assertNotNull(edt(() -> shown((Container) aboutBox, "Included Libraries")));
			assertNotNull(edt(() -> shown((Container) aboutBox, "SingleGateway")));
			SwingUtilities.invokeAndWait(aboutBox::dispose);

			click(view.getJMenuBar().getMenu(0).getItem(0));
			Window editor = window(Frame.class, "Settings Editor");
			File telegramLogs = tmp.newFolder("telegrams");
			File productionLogs = tmp.newFolder("production");
			choose(editor, "Set Script File", script);
			choose(editor, "Set Telegram Log Base Path", telegramLogs);
			choose(editor, "Set Production Log Base Path", productionLogs);
			// a port that is not a number is refused with a message
			JTextField port = edt(() -> (JTextField) all(editor).stream()
					.filter(c -> c instanceof JTextField && String.valueOf(PORT).equals(((JTextField) c).getText())).findFirst().get());
			// An empty port makes Save refuse with a "Settings not saved" dialog, which is closed
			// before valid values go in.
			SwingUtilities.invokeAndWait(() -> port.setText(""));
			SwingUtilities.invokeLater(((AbstractButton) await(editor, "Save (Restart"))::doClick);
			SwingUtilities.invokeAndWait(window(JDialog.class, "Settings not saved")::dispose);
			// One pass on the event thread: the combo whose first item is a GatewayType gets None,
			// the port field 61103, and the text field whose parent shows "Tool Title:" gets the
			// new name.
			SwingUtilities.invokeAndWait(() -> {
				for (Component c : all(editor)) {
					if (c instanceof JComboBox && ((JComboBox<?>) c).getItemAt(0) instanceof GatewayType) {
						((JComboBox<?>) c).setSelectedItem(GatewayType.None);
					} else if (c == port) {
						((JTextField) c).setText("61103");
					} else if (c instanceof JTextField && shown(c.getParent(), "Tool Title:") != null) {
						((JTextField) c).setText("Line 3 tester");
					}
				}
			});
			click((AbstractButton) await(editor, "Save (Restart"));
			// Reloading reads the file Save wrote, so the asserts check what was stored rather
			// than the objects in memory.
			UserSettings.reloadSettings();
			GatewayConnectionSettings saved = UserSettings.get(GatewayConnectionSettings.class);
			assertEquals(GatewayType.None, saved.getGatewayType());
			assertEquals(61103, saved.getPortNo());
			assertEquals("Line 3 tester", UserSettings.get(SequenceExecuterSkin.class).getToolName());
			SequenceSettings paths = UserSettings.get(SequenceSettings.class);
			assertEquals(script.getAbsoluteFile(), paths.getLastSelectedXMLFile().getAbsoluteFile());
			assertEquals(telegramLogs.getAbsoluteFile(), paths.getTelegramLogBasePath().getAbsoluteFile());
			assertEquals(productionLogs.getAbsoluteFile(), paths.getProductionLogBasePath().getAbsoluteFile());
		} finally {
			gateway.kill();
			// The toggle is selected while the connection runs; clicking it stops the connection
			// before the windows are disposed.
			if (toggle.isSelected()) {
				click(toggle);
			}
			for (Window window : Window.getWindows()) {
				SwingUtilities.invokeAndWait(window::dispose);
			}
		}
		assertFalse(toggle.isSelected());
	}

	private static void connect(GatewaySimulator gateway, Container view) throws Exception {
		// Starts the simulator every 100 ms, up to 150 tries, until the view shows the connect
		// line; the final await fails the test if it never appears.
		for (int attempt = 0; attempt < 150 && edt(() -> shown(view, "Connected to gateway: " + GW)) == null; attempt++) {
			gateway.start();
			Thread.sleep(100);
		}
		await(view, "Connected to gateway: " + GW);
	}

	/** Picks a file in the chooser that the button opens, as the user would. */
	private static void choose(Window editor, String button, File file) throws Exception {
		AbstractButton opener = (AbstractButton) await(editor, button);
		// invokeLater, since a modal chooser would block the call; the loop then looks for a
		// JFileChooser in any showing window, up to 100 times 100 ms.
		SwingUtilities.invokeLater(opener::doClick);
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				for (Component c : window.isShowing() ? all(window) : new ArrayList<Component>()) {
					if (c instanceof JFileChooser) {
						SwingUtilities.invokeAndWait(() -> {
							((JFileChooser) c).setSelectedFile(file);
							((JFileChooser) c).approveSelection();
						});
						return;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No file chooser for " + button);
	}

	private static void click(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * Runs the call on the event dispatch thread and returns its result; an exception thrown in it
	 * comes back wrapped by task.get().
	 */
	private static <T> T edt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Polls up to 100 times 100 ms for a showing window of the type with exactly that title; only
	 * Frame and JDialog titles are compared, so other windows never match.
	 */
	private static Window window(Class<? extends Window> type, String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				String text = window instanceof Frame ? ((Frame) window).getTitle() : window instanceof JDialog ? ((JDialog) window).getTitle() : null;
				if (type.isInstance(window) && window.isShowing() && title.equals(text)) {
					return window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No window " + title);
	}

	/**
	 * Up to 150 polls 100 ms apart, each search run on the event thread.
	 */
	private static Component await(Container root, String text) throws Exception {
		for (int i = 0; i < 150; i++) {
			Component found = edt(() -> shown(root, text));
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Not shown: " + text);
	}

	/** The first showing component whose text contains the given text, or null. */
	private static Component shown(Container root, String text) {
		// Only buttons, labels and text components have text here; the first match in depth-first
		// order wins.
		for (Component c : all(root)) {
			String t = c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText()
					: c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
			if (t != null && t.contains(text) && c.isShowing()) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Depth-first list of every descendant, each parent before its children; the root itself is
	 * left out.
	 */
	private static List<Component> all(Container root) {
		List<Component> found = new ArrayList<Component>();
		for (Component c : root.getComponents()) {
			found.add(c);
			if (c instanceof Container) {
				found.addAll(all((Container) c));
			}
		}
		return found;
	}
}
