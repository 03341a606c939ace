/*
 * Runs the Sequence Executer Tool end to end in console mode against an in-process HeadEndServer,
 * with a TcpGatewayPort on it and a GatewaySimulator connected to that port. The test first writes
 * the sequence script and a settings file. The settings point the tool at that script and at the
 * head-end's port 62101 as an ActiveMq gateway. It then starts the tool as a child JVM wrapped in
 * script(1) and reads its terminal through run(). Afterwards it checks the printed connect, step
 * and completion lines and the single telegram the simulator recorded. Server, gateway port and
 * simulator must be running before the tool starts. The finally block stops them in reverse order.
 */
package com.belrarix.amm.sequenceexecutertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.stubs.headend.HeadEndServer;
import com.belrarix.amm.stubs.headend.TcpGatewayPort;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.amm.test.IGatewaySimulatorStatusListener;
import com.belrarix.amm.test.resources.EUI64GwSimAddress;

/**
 * The Sequence Executer Tool in console mode with gateway type ActiveMq, against the head-end
 * stand-in with the gateway simulator on its gateway port. The script subscribes to the gateway,
 * then sends it a telegram asking for an ack and waits for that ack. The tool runs as a child JVM
 * under script(1), which gives it the terminal console mode needs.
 */
public class SequenceExecuterToolActiveMqTest {
	/**
	 * Gateway address used three times: in the script's subscribe step, for the simulator, and in
	 * the expected connect line, so all three stay equal.
	 */
	private static final String GATEWAY = "0015BC001A000123";

	/**
	 * Two steps: the first subscribes to GATEWAY, the second transmits a Message with ack request
	 * set and data 1234, then waits up to its timeoutInterval for a telegram matching both
	 * receiveFilters lines; the asserts below check the same SAP and data.
	 */
	private static final String SCRIPT = "<XMLSequenceOfSteps name=\"Gateway ack over ActiveMq\">\n"
			+ "  <allowRunWithoutTransmitter>true</allowRunWithoutTransmitter>\n"
			+ "  <step name=\"Subscribe\"><componentData><name>Gateway Subscribe</name>\n"
			+ "    <inputArgs>-gw " + GATEWAY + "</inputArgs></componentData></step>\n"
			+ "  <step name=\"Ack\">\n"
			+ "    <timeoutInterval>10</timeoutInterval>\n"
			+ "    <transmitBeforeReceive>true</transmitBeforeReceive>\n"
			+ "    <telegramToTransmit>SmartAMM Telegram\nTelegram no: 0\nVersion: 3\nType: Message (0x00)\nAck request: Yes\n"
			+ "Aux header: No\nDestination SAP: OTABootloader (0x58)\nSource SAP: IpSysAdmin (0xC0)\nLength: 2\nHeader FCS: D9\n"
			+ "Data\nData: 1234</telegramToTransmit>\n"
			+ "    <receiveFilters>Type: Ack (0x01)\nSource SAP: OTABootloader (0x58)</receiveFilters>\n"
			+ "  </step>\n"
			+ "</XMLSequenceOfSteps>\n";

	/**
	 * One setting entry: the first %s is the fully qualified class of the item, the second its
	 * inner XML.
	 */
	private static final String SETTING = "  <setting><saveTimestamp>2024-01-01 00:00:00.000 UTC</saveTimestamp>\n"
			+ "    <itemObj class=\"%s\">%s</itemObj></setting>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Turns the upgrade check off, names the script as the sequence file, and selects gateway type
	 * ActiveMq on localhost:62101, the port the HeadEndServer below listens on.
	 */
	private File settings(File script) throws Exception {
		File settings = new File(folder.getRoot(), "settings.xml");
		String xml = "<usersettings>\n"
				+ String.format(SETTING, "com.belrarix.amm.client.version.UpgradeAndVersionTool", "<enableUpgradeCheck>false</enableUpgradeCheck>")
				+ String.format(SETTING, "com.belrarix.amm.client.settings.SequenceSettings", "<myXMLFilePath>" + script + "</myXMLFilePath>")
				+ String.format(SETTING, GatewayConnectionSettings.class.getName(),
						"<gatewayType>ActiveMq</gatewayType><portNo>62101</portNo><hostName>localhost</hostName>")
				+ "  <saveTimestamp>2024-01-01 00:00:00.000 UTC</saveTimestamp>\n</usersettings>\n";
		Files.write(settings.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return settings;
	}

	/** Gathers what the tool prints; answers no when it asks to run the sequence again */
	private static String run(Process tool, long millis) throws Exception {
		StringBuilder out = new StringBuilder();
		InputStream in = tool.getInputStream();
		OutputStream keys = tool.getOutputStream();
		// Deadline for the whole read; the loop also ends earlier once the process has exited and
		// no unread output is left.
		long end = System.currentTimeMillis() + millis;
		boolean answered = false;
		byte[] buffer = new byte[4096];
		while (System.currentTimeMillis() < end && (tool.isAlive() || in.available() > 0)) {
			if (in.available() > 0) {
				// Entered only when available() is above zero, so the read returns what is
				// buffered instead of waiting for more output past the deadline.
				out.append(new String(buffer, 0, in.read(buffer), StandardCharsets.UTF_8));
			} else {
				// Nothing buffered yet: poll again after 50 ms.
				Thread.sleep(50);
			}
			// The prompt text stays in out, so without the flag "No" would be typed again on every
			// later pass.
			if (!answered && out.indexOf("Run Sequence Again?") >= 0) {
				keys.write("No\n".getBytes(StandardCharsets.UTF_8));
				keys.flush();
				answered = true;
			}
		}
		return out.toString();
	}

	/**
	 * 30 s covers the 25 s read window, the 1 s exit wait and the setup around them.
	 */
	@Test(timeout = 30000)
	public void sequenceStepGetsTheGatewaysAckThroughTheHeadEnd() throws Exception {
		// script(1) gives the child the terminal console mode needs; hosts without it skip the
		// test rather than fail it.
		assumeTrue(new File("/usr/bin/script").canExecute());
		File script = new File(folder.getRoot(), "ackSequence.xml");
		Files.write(script.toPath(), SCRIPT.getBytes(StandardCharsets.UTF_8));
		File settings = settings(script);

		HeadEndServer server = new HeadEndServer(62101);
		server.start();
		TcpGatewayPort gateways = new TcpGatewayPort(server, 61501);
		gateways.start();
		// Filled by the listener's rxTelegram; a concurrent list, since the callback and the
		// asserts need not run on one thread.
		List<SmartAMMTelegram> atGateway = new CopyOnWriteArrayList<SmartAMMTelegram>();
		GatewaySimulator simulator = new GatewaySimulator(EUI64GwSimAddress.unmarshall(GATEWAY, true), InetAddress.getLoopbackAddress(), 61501);
		simulator.setStatusListener(new IGatewaySimulatorStatusListener() {
			public void txTelegram(SmartAMMTelegram telegram, boolean success) { }
			public void rxTelegram(SmartAMMTelegram telegram) { atGateway.add(telegram); }
			public void connectedToServer(InetAddress serverIp, int serverPort) { }
			public void disconnectedFromServer(InetAddress serverIp, int serverPort) { }
		});
		simulator.start();
		Process tool = null;
		try {
			assertTrue(simulator.online());
			// Local end of the simulator's session; its port appears in the tool's connect line
			// checked below.
			InetSocketAddress gatewayAddress = simulator.getSessionLocalAddress();
			// One shell string for script -c: paths are single-quoted so spaces survive, user.home
			// points into the temporary folder so the tool's per-user files land there, and
			// -enableGUI false selects console mode.
			String java = "'" + System.getProperty("java.home") + "/bin/java' -Duser.home='" + folder.getRoot() + "' -cp '"
					+ System.getProperty("java.class.path") + "' " + SequenceExecuterTool.class.getName()
					+ " -enableGUI false -toolSettingsPath '" + settings + "'";
			// -q keeps script quiet, -e returns the child's exit status, -c runs the command, and
			// /dev/null takes script's typescript; stderr is merged so run() sees every line.
			tool = new ProcessBuilder("script", "-qec", java, "/dev/null").redirectErrorStream(true).start();
			// 25 s leaves 5 s of the 30 s test timeout for the exit wait, the asserts and cleanup.
			String out = run(tool, 25000);
			// The tool must have exited within a second after run() returns; the gathered output
			// becomes the failure message.
			assertTrue(out, tool.waitFor(1, TimeUnit.SECONDS));

			assertTrue(out, out.contains("## Connected to gateway: " + GATEWAY + " (127.0.0.1:" + gatewayAddress.getPort() + ")"));
			assertTrue(out, out.contains(">> Step [Ack] done"));
			assertTrue(out, out.contains("> Sequence completed"));
			// Exactly one telegram reached the gateway: the Ack step's, with ack request,
			// destination SAP 0x58 and payload 1234 as written in SCRIPT.
			assertEquals(1, atGateway.size());
			assertTrue(atGateway.get(0).ackRequired());
			assertEquals(0x58, atGateway.get(0).destinationSAP());
			assertEquals("1234", Tools.toHexString(atGateway.get(0).payload()));
		} finally {
			// The child is killed even if it already exited; then the simulator, gateway port and
			// server stop in the reverse order of their start.
			if (tool != null) {
				tool.destroyForcibly();
			}
			simulator.kill();
			gateways.stop();
			server.stop();
		}
	}
}
