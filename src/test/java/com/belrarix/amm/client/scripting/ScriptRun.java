/*
 * Loads an XML script (or takes a ready sequence) and registers itself with an
 * ExtendedSequenceRunner as both the step user interface and the run event listener, so a test can
 * run a script without a user and wait for it to end. A test builds it, may call settings first to
 * point UserSettings at a temporary file, then calls run, or start and later end. end takes the
 * terminal event from a queue that notifySequenceRunEvent fills as the runner reports. Input
 * prompts are answered from the constructor's answers in order, and shown message texts collect in
 * messages for later assertions.
 */
package com.belrarix.amm.client.scripting;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;

import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.protocol.IProtocolPartTransmitter;

/**
 * A sample script of src/test/resources/scripts run as the tool's console mode runs it: imported by
 * XMLSequenceSerializer and run by an ExtendedSequenceRunner, its step user interface answering from
 * a list and keeping the messages shown.
 */
final class ScriptRun implements ISequenceStepUserInterface, ISequenceRunner.SequenceRunEventListener {
	final SequenceOfSteps sequence;
	final ExtendedSequenceRunner runner = new ExtendedSequenceRunner();
	/**
	 * Copy-on-write, so a test can iterate the list while showUserMessage appends without a
	 * ConcurrentModificationException.
	 */
	final List<String> messages = new CopyOnWriteArrayList<String>();
	/**
	 * Consumed front to back by getUserInput; once it is empty, every prompt gets its default
	 * value.
	 */
	private final Deque<String> answers;
	/**
	 * Each element is {event, step, exception} for one terminal event; end takes one per call, so
	 * a second terminal event waits for a later call to end.
	 */
	private final BlockingQueue<Object[]> ends = new LinkedBlockingQueue<Object[]>();
	/** The step that ended the run and its error, once it ended */
	ISequenceStep endStep;
	SequenceException endError;

	ScriptRun(String script, String... answers) throws Exception {
		// The script name is resolved through path, so the file must be on the test class path
		// under /scripts.
		this(XMLSequenceSerializer.importFromXML(path(script), new SubstituteTextManager(), false, false), answers);
	}

	ScriptRun(SequenceOfSteps sequence, String... answers) {
		// Copies the varargs into a deque so answers are handed out in the order given; with no
		// answers the deque starts empty.
		this.answers = new ArrayDeque<String>(Arrays.asList(answers));
		this.sequence = sequence;
		// Both registrations come before setSequence and run, so no prompt or event of the run can
		// miss this object.
		runner.setStepUserInterface(this);
		runner.addSequenceRunEventListener(this);
		// Fails the test at once if the runner refuses the sequence, before any run is attempted.
		assertTrue(runner.setSequence(sequence));
	}

	static String path(String script) {
		// getResource returns null for a missing script, which makes this line throw
		// NullPointerException instead of giving a path.
		return new File(ScriptRun.class.getResource("/scripts/" + script).getPath()).getAbsolutePath();
	}

	/** Points the user settings at a new file holding the key store and the UDIN-44 port. */
	static void settings(String udinPort) throws IOException {
		// A new temporary file per call, deleted when the JVM exits.
		File file = File.createTempFile("i17settings", ".xml");
		file.deleteOnExit();
		String stamp = "<saveTimestamp>2024-01-01 00:00:00.000 UTC</saveTimestamp>";
		// Writes two setting entries, the digest key store and the serial port setup with the
		// given port at 9600 baud, 8 data bits, 1 stop bit, parity 0 and flow control 0.
		Files.write(file.toPath(), ("<usersettings><setting>" + stamp
				+ "<itemObj class=\"com.belrarix.amm.client.gui.Echelon.EchelonKeysRepos\"><digestKeys><entry>"
				+ "<string>12345678</string><string>00112233445566778899AABBCCDDEEFF</string></entry></digestKeys></itemObj>"
				+ "</setting><setting>" + stamp + "<itemObj class=\"com.belrarix.amm.client.scripting.component.Udin44ComponentSettings\">"
				+ "<port>" + udinPort + "</port><baudRate>9600</baudRate><dataBits>8</dataBits><stopBits>1</stopBits><parity>0</parity>"
				+ "<flowControl>0</flowControl></itemObj></setting>" + stamp + "</usersettings>").getBytes("UTF-8"));
		UserSettings.setSettingsFileName(null, file.getAbsolutePath(), false);
		// Runs after the name change so the settings are read from the file just written.
		UserSettings.reloadSettings();
	}

	/**
	 * @param transmitter the transmitter, or null to keep the runner's
	 * @return the event that ended the run: Completed, Failed, Aborted or TimedOut
	 */
	ISequenceRunner.SequenceRunEvent run(IProtocolPartTransmitter transmitter, long millis) throws InterruptedException {
		start(transmitter);
		return end(millis);
	}

	void start(IProtocolPartTransmitter transmitter) {
		if (transmitter != null) {
			runner.setTransmitter(transmitter);
		}
		// A false result fails the test here, before end would wait out its whole timeout.
		assertTrue(runner.run());
	}

	ISequenceRunner.SequenceRunEvent end(long millis) throws InterruptedException {
		// Waits up to millis for the first terminal event; poll gives null on timeout, which the
		// next assertion turns into a failure. Example: millis 5000 with no Completed, Failed,
		// Aborted or TimedOut event fails the test after about five seconds.
		Object[] end = ends.poll(millis, TimeUnit.MILLISECONDS);
		assertNotNull("The run did not end", end);
		// Element order is the one notifySequenceRunEvent queues: event, step, exception; step and
		// exception are stored as reported, null included.
		endStep = (ISequenceStep) end[1];
		endError = (SequenceException) end[2];
		return (ISequenceRunner.SequenceRunEvent) end[0];
	}

	String text(String id) {
		return sequence.getSubstituteTextRepos().getSubstituteText(id);
	}

	void setText(String id, String text) {
		sequence.getSubstituteTextRepos().editSubstituteText(id, text);
	}

	@Override
	public void notifySequenceRunEvent(ISequenceRunner.SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
		// Only the four terminal events are queued and every other kind is ignored, so end never
		// returns a progress event.
		switch (event) {
		case Completed:
		case Failed:
		case Aborted:
		case TimedOut:
			ends.add(new Object[] { event, step, ex });
			break;
		default:
		}
	}

	@Override
	public boolean showUserMessage(String title, String msg, boolean isError) {
		messages.add(msg);
		// Returning true reports each message as acknowledged, so the run goes on without a user.
		return true;
	}

	@Override
	public boolean showUserMessage(String title, String msg, ImageIcon image, int continueTimeout) {
		messages.add(msg);
		return true;
	}

	@Override
	public boolean showInstruction(String title, String instruction, ImageIcon image) {
		// Instructions and confirmations are accepted without being recorded.
		return true;
	}

	@Override
	public boolean hideInstruction() {
		return true;
	}

	@Override
	public boolean getUserConfirmation(String msg, String title) {
		return true;
	}

	@Override
	public String getUserInput(String msg, String title, String defaultValue) {
		// Example: built with "A" and "B", the first two prompts get A and B and a third gets its
		// defaultValue.
		String answer = answers.poll();
		return answer == null ? defaultValue : answer;
	}

	@Override
	public void interrupt() {
	}
}
