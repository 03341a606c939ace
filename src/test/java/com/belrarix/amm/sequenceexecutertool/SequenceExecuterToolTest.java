/*
 * Launches the Sequence Executer Tool as a JVM of its own and drives it as a user would: help and
 * first run, console runs answering prompts, gateways over TCP and over a pseudo-terminal UART,
 * and missing or malformed scripts. Tool owns each child process. A daemon thread copies the
 * child's merged output into a buffer, await() scans that buffer forward from the last match so
 * prompts are met in order, and answer() types a line into the child's input. settings() writes a
 * settings file per gateway type in the temporary folder, and console() builds the arguments of a
 * console run. Each test combines these and ends with end() or an exit-code check.
 */
package com.belrarix.amm.sequenceexecutertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrarix.amm.client.logging.ProductionLoggerDatabaseTest;
import com.belrarix.amm.client.production.LogType;
import com.belrarix.amm.client.production.ProductionDatabaseUtils;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport;
import com.belrarix.amm.singlegateway.SingleGatewayTestSupport.Device;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.amm.test.resources.EUI64GwSimAddress;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;

/**
 * The Sequence Executer Tool run as its users run it: a JVM of its own with the README's options.
 * Console mode runs under script(1), since without a terminal System.console() is null; the test
 * answers the prompts and reads what the tool prints.
 */
public class SequenceExecuterToolTest {
	/**
	 * Taken from the support class so the connect lines checked here name the gateway its helpers
	 * use.
	 */
	private static final String GATEWAY_ID = SingleGatewayTestSupport.GATEWAY_ID;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Pair of pseudo-terminals: the gateway end is passed to the tool as its COM port, the device
	 * end is driven by the test's Device.
	 */
	@Rule
	public SingleGatewayTestSupport.Ptys ptys = new SingleGatewayTestSupport.Ptys();

	/** A running tool: what it printed so far, and its input. */
	private static final class Tool implements AutoCloseable {
		private final Process process;
		/**
		 * StringBuffer because the reader thread appends while the test thread searches it; its
		 * methods are synchronized.
		 */
		private final StringBuffer output = new StringBuffer();
		/**
		 * Offset just past the last awaited text; later awaits search only from here, so a text
		 * printed twice must be awaited twice.
		 */
		private int awaited;

		/**
		 * Builds java -Duser.home=home, the JVM options, the main class and args; the class path
		 * goes through the CLASSPATH variable instead of -cp, so it is not part of the command
		 * line.
		 */
		Tool(boolean console, File home, List<String> jvmOptions, String... args) throws IOException {
			List<String> command = new ArrayList<String>();
			command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
			command.add("-Duser.home=" + home);
			command.addAll(jvmOptions);
			command.add(SequenceExecuterTool.class.getName());
			command.addAll(Arrays.asList(args));
			ProcessBuilder builder = new ProcessBuilder(command);
			if (console) {
				// Console mode: the command is joined into one single-quoted shell string for
				// script -qec, which runs it on a pseudo-terminal and returns its exit status.
				builder = new ProcessBuilder("script", "-qec", "'" + String.join("' '", command) + "'", "/dev/null");
			}
			// Surefire's test class path when set, else this JVM's; as an environment variable it
			// also reaches the java started by script's shell.
			builder.environment().put("CLASSPATH", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
			process = builder.redirectErrorStream(true).start();
			// Reads until end of stream, so output keeps filling after the tool exits; as a daemon
			// it never keeps the test JVM alive.
			Thread reader = new Thread(() -> {
				char[] buffer = new char[1024];
				try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
					int count;
					while ((count = in.read(buffer)) >= 0) {
						output.append(buffer, 0, count);
					}
				} catch (IOException e) {
					// ended
				}
			}, "tool output");
			reader.setDaemon(true);
			reader.start();
		}

		/** Waits until the tool prints the text after what was awaited before. */
		void await(String text, long millis) throws InterruptedException {
			// Polls every 50 ms until the text appears at or after awaited, or millis pass; on
			// timeout the assertion shows all output so far.
			long end = System.currentTimeMillis() + millis;
			int at;
			while ((at = output.indexOf(text, awaited)) < 0 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertTrue("No [" + text + "] in:\n" + output, at >= 0);
			awaited = at + text.length();
		}

		void answer(String line) throws IOException {
			OutputStream in = process.getOutputStream();
			// The newline ends the answer line; flush sends it now instead of leaving it buffered
			// while the tool waits.
			in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			in.flush();
		}

		/**
		 * Answers the last prompt "Run Sequence Again?" with no; the tool then ends with status 0,
		 * having logged no error (e.g. a settings file it failed to write).
		 */
		void end() throws Exception {
			await("Run Sequence Again? - Yes/No", 10000);
			answer("n");
			await("## Tool stopped", 10000);
			assertEquals(0, exitCode());
			assertFalse(output.toString(), output.toString().contains(" ERROR "));
		}

		int exitCode() throws InterruptedException {
			// Bounded wait so a hung tool fails with its output instead of blocking the test.
			assertTrue("Still running:\n" + output, process.waitFor(15, TimeUnit.SECONDS));
			return process.exitValue();
		}

		@Override
		public void close() {
			// Descendants first: in console mode the process is script, and the tool's JVM runs
			// below it, so killing only the parent could leave it running.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
		}
	}

	/** Tool settings with a gateway of the type; logs go under the temporary folder. */
	private File settings(String gatewayType, String comPort, int portNo) throws IOException {
		// Telegram and production logs go to subfolders of the temporary folder; the
		// myProductionDBPath value none is what tcpGatewayAnswersTheStep replaces with a sqlite
		// path.
		File file = new File(folder.getRoot(), "settings-" + gatewayType + ".xml");
		Files.writeString(file.toPath(), "<usersettings>\n"
				+ "<setting><itemObj class=\"com.belrarix.amm.client.settings.SequenceSettings\">\n"
				+ "<myXMLFilePath></myXMLFilePath><myTelegramLogBasePath>" + folder.getRoot() + "/telegrams</myTelegramLogBasePath>\n"
				+ "<myProductionLogBasePath>" + folder.getRoot() + "/production</myProductionLogBasePath>\n"
				+ "<myProductionDBPath>none</myProductionDBPath><mySQLUsername></mySQLUsername><mySQLPassword></mySQLPassword>\n"
				+ "</itemObj></setting>\n"
				+ "<setting><itemObj class=\"com.belrarix.amm.sequenceexecutertool.GatewayConnectionSettings\">\n"
				+ "<gatewayType>" + gatewayType + "</gatewayType><comPort>" + comPort + "</comPort><framingMode>StxLenEtx</framingMode>\n"
				+ "<baudRate>9600</baudRate><portNo>" + portNo + "</portNo><limitToOneInstance>false</limitToOneInstance>\n"
				+ "</itemObj></setting>\n"
				+ "<saveTimestamp>2026-01-01 00:00:00.0 UTC</saveTimestamp>\n</usersettings>\n");
		return file;
	}

	/** The options of a console run of a script in the test resources. */
	private String[] console(File settings, String script) throws Exception {
		// A name without a slash is a class path resource beside this class; a path is used as it
		// stands, which lets badScriptsAreReported pass a file that does not exist.
		String path = script.contains("/") ? script : new File(getClass().getResource(script).toURI()).getPath();
		return new String[] { "-toolSettingsPath", settings.getPath(), "-enableGUI", "false", "-XMLscript", path };
	}

	/**
	 * Frames a telegram as 02, a one-byte length, the telegram bytes, then 03; a 5-byte telegram
	 * gives 02, 05, its 5 bytes and 03, 8 bytes in all.
	 */
	private static byte[] stxLenEtx(SmartAMMTelegram telegram) {
		byte[] bytes = telegram.getBytes();
		return Tools.hexStringToByteArray("02" + Tools.toHexByte(bytes.length) + Tools.toHexString(bytes) + "03");
	}

	@Test
	public void helpFirstRunAndOverwrite() throws Exception {
		// The exit is awaited first; await still polls afterwards, since the reader thread may lag
		// behind the exit.
		try (Tool tool = new Tool(false, folder.getRoot(), List.of(), "-help")) {
			assertEquals(0, tool.exitCode());
			tool.await("usage: Sequence Executer Tool", 5000);
			tool.await("-toolSettingsPath", 5000);
		}
		// a first run writes the settings and stops, as the code says
		File settings = new File(folder.getRoot(), "tool.xml");
		try (Tool tool = new Tool(false, folder.getRoot(), List.of(), "-toolSettingsPath", settings.getPath(), "-enableGUI", "false")) {
			assertEquals(0, tool.exitCode());
			tool.await("No settings set. Aborting Sequence Executer Tool", 5000);
		}
		assertTrue(Files.readString(settings.toPath()).contains("com.belrarix.amm.client.settings.SequenceSettings"));
		// the settings of another file are taken over, and the tool exits
		try (Tool tool = new Tool(false, folder.getRoot(), List.of(), "-toolSettingsPath", settings.getPath(), "-overwriteSettingsPath",
				settings("TCP", "COM7", 61402).getPath())) {
			assertEquals(0, tool.exitCode());
		}
		String overwritten = Files.readString(settings.toPath());
		// Both the gateway type and the port from the other file must now be in the tool's own
		// file.
		assertTrue(overwritten, overwritten.contains("<gatewayType>TCP</gatewayType>") && overwritten.contains("<portNo>61402</portNo>"));
	}

	@Test
	public void consoleRunTakesTheAnswersAndLogsTheResult() throws Exception {
		// Gateway type None: the offline script runs with no gateway.
		File settings = settings("None", "COM1", 61001);
		try (Tool tool = new Tool(true, folder.getRoot(), List.of(), console(settings, "offline.xml"))) {
			// Each await starts after the previous match, so these lines must appear in this
			// order.
			tool.await("## Loaded sequence: Sample offline", 20000);
			tool.await("Enter serial number", 10000);
			tool.answer("21");
			tool.await("Is the LED green - Yes/No", 10000);
			tool.answer("y");
			tool.await(">> Step [Confirm] done", 10000);
			tool.await(">>> MESSAGE TO USER: Serial 21 gives 42", 10000);
			tool.await("> Sequence completed", 10000);
			tool.end();
		}
		// "n" fails the confirmation, and the do-on-failure step runs
		try (Tool tool = new Tool(true, folder.getRoot(), List.of(), console(settings, "offline.xml"))) {
			tool.await("Enter serial number", 20000);
			tool.answer("7");
			tool.await("Is the LED green - Yes/No", 10000);
			tool.answer("n");
			tool.await("> Sequence failed when processing step [Confirm]", 10000);
			tool.await(">>> MESSAGE TO USER: Sequence failed for 7", 10000);
			tool.end();
		}
		// Both runs share the production folder, one log each; sorting by name puts
		// executionLog_21_ before executionLog_7_, since '2' sorts before '7'.
		File[] logs = new File(folder.getRoot(), "production").listFiles();
		Arrays.sort(logs);
		assertEquals(2, logs.length);
		assertTrue(logs[0].getName().startsWith("executionLog_21_"));
		String passed = Files.readString(logs[0].toPath());
		// The passed log marks the Show step true and Success, and its last row ends with the
		// serial 21 and its result 42.
		assertTrue(passed, passed.contains("\"Show\";\"true\";\"Success\";") && passed.endsWith("\"21\";\"42\"\n"));
		assertTrue(logs[1].getName().startsWith("executionLog_7_"));
		assertTrue(Files.readString(logs[1].toPath()).contains("\"Confirm\";\"false\";\"User did not confirm [Is the LED green]\""));
	}

	/** The run's log lands in a SQLite production database named in the settings, with no password as the tool writes it. */
	@Test
	public void tcpGatewayAnswersTheStep() throws Exception {
		File db = new File(folder.getRoot(), "prod.db");
		ProductionDatabaseUtils production = ProductionDatabaseUtils.getNewInstance();
		production.setDatabase(db);
		// Tables and the gateway entry exist before the tool runs, so its log row has somewhere to
		// go.
		production.setupTables();
		ProductionLoggerDatabaseTest.addGateway(production, GATEWAY_ID);
		File settings = settings("TCP", "COM1", 61401);
		// Swaps the none placeholder for sqlite: and the database path just set up.
		Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace(">none<", ">sqlite:" + db + "<"));
		List<String> requests = new CopyOnWriteArrayList<String>();
		// Answers each request with the raw bytes 0C0D and records it in hex; the tool's message
		// then shows 0C0D, and requests must hold exactly 0A0B.
		GatewaySimulator gateway = new GatewaySimulator(EUI64GwSimAddress.unmarshall(GATEWAY_ID, true), InetAddress.getLoopbackAddress(), 61401);
		gateway.addResponseSimulator(SingleGatewayTestSupport.answering(request -> {
			requests.add(request.getToHexString());
			return DefaultProtocolPart.raw(Tools.hexStringToByteArray("0C0D"));
		}));
		try (Tool tool = new Tool(true, folder.getRoot(), List.of(), console(settings, "transmit.xml"))) {
			// The simulator connects to the tool on 61401, which accepts only once its JVM is up,
			// so a start is retried every 100 ms, up to 100 times, about 10 s.
			for (int attempt = 0; attempt < 100 && !gateway.online(); attempt++) {
				gateway.start();
				Thread.sleep(100);
			}
			assertTrue(gateway.online());
			tool.await("## Connected to gateway: " + GATEWAY_ID, 10000);
			tool.await(">> Step [Ask device] done", 10000);
			tool.await(">>> MESSAGE TO USER: Device answered 0C0D", 10000);
			tool.await("> Sequence completed", 10000);
			// saved before the tool offers a rerun, which "n" ends
			assertEquals(GATEWAY_ID, production.readDeviceLog(LogType.DeviceTestSuccess, null, null).get(0).getDeviceId());
			tool.end();
		} finally {
			gateway.kill();
		}
		assertEquals(List.of("0A0B"), requests);
	}

	@Test
	public void uartGatewayOnAPseudoTerminal() throws Exception {
		// The device's reply: a Message from SAP 100 to SAP 192 carrying 0C0D, which the tool's
		// message line must show.
		SmartAMMTelegram answer = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
		answer.destinationSAP(192);
		answer.sourceSAP(100);
		answer.payload(Tools.hexStringToByteArray("0C0D"));
		// The rxtx property names the pseudo-terminal so the serial library lists it as a port the
		// tool may open.
		try (Device device = new Device(ptys.device);
				Tool tool = new Tool(true, folder.getRoot(), List.of("-Dgnu.io.rxtx.SerialPorts=" + ptys.gateway),
						console(settings("UART", ptys.gateway, 61001), "transmit.xml"))) {
			// the device answers the gateway's Id request with its Id telegram
			assertTrue(device.await("0600135C12005D03", 20000).contains("0600135C12005D03"));
			// Framed as StxLenEtx to match the framingMode in the settings; after it the tool
			// reports the gateway connected.
			device.write(stxLenEtx(SingleGatewayTestSupport.announce()));
			tool.await("## Connected to gateway: " + GATEWAY_ID, 10000);
			// The tool's framed request must reach the device before the answer is written back.
			assertTrue(device.await("64C002A50A0B03", 10000).contains("64C002A50A0B03"));
			device.write(stxLenEtx(answer));
			tool.await(">>> MESSAGE TO USER: Device answered 0C0D", 10000);
			tool.await("> Sequence completed", 10000);
			tool.end();
		}
	}

	@Test
	public void badScriptsAreReported() throws Exception {
		File settings = settings("None", "COM1", 61001);
		File malformed = folder.newFile("malformed.xml");
		Files.writeString(malformed.toPath(), "<XMLSequenceOfSteps name=\"x\"><step name=\"a\">");
		// Each pair is a script path and the message the tool must print: a file that was never
		// created, and one cut off inside an open step.
		String[][] scripts = { { folder.getRoot() + "/missing.xml", "Import of script failed: Cannot import [missing.xml] - file not found" },
				{ malformed.getPath(), "Import of script failed: Failed importing XML sequence" } };
		for (String[] script : scripts) {
			try (Tool tool = new Tool(true, folder.getRoot(), List.of(), console(settings, script[0]))) {
				tool.await(script[1], 20000);
				// Either failure stops the tool with status 0 and no uncaught exception trace.
				tool.await("## Tool stopped", 10000);
				assertEquals(0, tool.exitCode());
				assertFalse(tool.output.toString(), tool.output.toString().contains("Exception in thread"));
			}
		}
	}
}
