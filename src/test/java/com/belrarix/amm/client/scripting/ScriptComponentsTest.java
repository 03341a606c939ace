/*
 * Runs the sample scripts through ScriptRun with given inputs, then checks the run's end event
 * and, on failure, the failing step and error text. It also checks the messages shown and the
 * substitute texts the script leaves. After each test, closeKeySessions enables the protocol part
 * session repository and garbage-collects it, so a key session opened by one script does not carry
 * into the next. The key store and port settings are prepared once for the class.
 */
package com.belrarix.amm.client.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.belrarix.amm.client.scripting.ISequenceRunner.SequenceRunEvent;
import com.belrarix.amm.client.scripting.component.SequenceStepComponent;
import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.ProtocolPartContext;
import com.belrarix.protocol.ProtocolPartSessionRepos;
import com.belrarix.protocol.ProtocolPartContext.ContextKey;
import com.belrarix.protocol.echelon.resources.EchelonKeys;
import com.belrarix.protocol.tauron.TauronFrame;

/**
 * The scripting components: the sample scripts components.xml, sound-and-key.xml and
 * parallel.xml run through the program's script engine.
 */
public class ScriptComponentsTest {

	@BeforeClass
	public static void keyStore() throws Exception {
		ScriptRun.settings("/dev/null");
	}

	@After
	public void closeKeySessions() {
		ProtocolPartSessionRepos.enableRepos();
		ProtocolPartSessionRepos.getRepos().garbageCollect(0, 0L, false);
	}

	@Test(timeout = 30000)
	public void userAndDataComponentsComputeCheckAndShow() throws Exception {
		// The inputs are read in the order given: an EUI in lower case, eight spaced bytes and a
		// dashed serial. The message shows the EUI in upper case and the serial as 123456.
		ScriptRun run = new ScriptRun("components.xml", "0015bc001a002b3c", "00 11 22 33 44 55 66 77", "12-34-56");
		assertEquals(SequenceRunEvent.Completed, run.run(null, 20000));
		// the script checks each result with Evaluate Substitute Data; what it leaves behind:
		assertEquals("[Gateway 0015BC001A002B3C serial 123456 code 83FED3407A939723A5C639B26916D505C3B5]", run.messages.toString());
		assertEquals("155", run.text("RES_INT"));
		assertEquals("", run.text("VAL"));
		assertEquals(System.getProperty("user.name"), run.text("USER"));
		// The meter installation code is derived from the serial 123456 entered above.
		assertEquals(Tools.toHexString(ChecksumUtility.meterNumberToInstallationCode(123456)), run.text("IC_METER"));
		// 8 bytes of the key's MMO hash and their CRC
		byte[] random = Tools.hexStringToByteArray(run.text("IC_RANDOM"));
		// Recomputing the CRC16 over the first 8 bytes must reproduce the whole IC_RANDOM text, so
		// the text is exactly 8 bytes plus their CRC.
		assertEquals(run.text("IC_RANDOM"), Tools.toHexString(ChecksumUtility.appendCrc16(java.util.Arrays.copyOf(random, 8))));
		SmartAMMTelegram telegram = new SmartAMMTelegram();
		SmartAMMTelegram.populateTelegramFromBytes(telegram, Tools.hexStringToByteArray(run.text("TELEGRAM")));
		assertEquals(0x5C, telegram.destinationSAP());
		assertEquals(0xC0, telegram.sourceSAP());
		assertTrue(telegram.payload().length >= 4 && telegram.payload().length <= 8);
	}

	@Test(timeout = 30000)
	public void invalidAddressesAndMismatchesFailTheStep() throws Exception {
		// Each case lists the step expected to fail, a text its error must contain, then the
		// script inputs. For example, a serial 99-34-56 fails at "Check serial".
		String[][] cases = { { "Scan gateway", "not a valid EUI", "XYZ" },
				{ "Scan gateway", "not a Belrarix or private EUI", "0011223344556677" },
				{ "Check serial", "SERIAL does not start with 12", "0015BC001A002B3C", "0011223344556677", "99-34-56" },
				{ "Enter serial", "Input should be 6 characters", "0015BC001A002B3C", "0011223344556677", "12-3456-7" } };
		for (String[] c : cases) {
			// Only the inputs, from index 2 on, are passed to the script.
			ScriptRun run = new ScriptRun("components.xml", java.util.Arrays.copyOfRange(c, 2, c.length));
			assertEquals(SequenceRunEvent.Failed, run.run(null, 20000));
			assertEquals(c[0], run.endStep.getStepName());
			assertTrue(run.endError.getMessage(), run.endError.getMessage().contains(c[1]));
		}
	}

	@Test(timeout = 30000)
	public void soundKeySessionAndParallelScripts() throws Exception {
		// without an audio device the sound is only reported
		ScriptRun sound = new ScriptRun("sound-and-key.xml");
		assertEquals(SequenceRunEvent.Completed, sound.run(null, 10000));
		// The key session the script started is still open here, holding its serial number and
		// part class.
		ProtocolPartContext session = EchelonKeys.getKeySessionContext();
		assertEquals("12345678", session.getParam(ContextKey.SERIAL_NO));
		assertEquals(TauronFrame.class, session.getParam(ContextKey.PART_CLASS));

		ScriptRun parallel = new ScriptRun("parallel.xml");
		assertEquals(SequenceRunEvent.Completed, parallel.run(null, 10000));
		int counted = Integer.parseInt(parallel.text("COUNT"));
		assertTrue(counted > 0);
		// After 500 ms the count must be unchanged, which shows the parallel scripts stopped with
		// the run.
		Thread.sleep(500);
		assertEquals("terminated scripts go on counting", counted, Integer.parseInt(parallel.text("COUNT")));
		// the option the help text names is the one the component reads
		assertTrue(SequenceStepComponent.getHelpText("Parallel script runner").contains("-includepath "));
		assertTrue(SequenceStepComponent.getDefaultParams("Parallel script runner").contains("-includepath "));
		assertTrue(SequenceStepComponent.getHelpText("Read Production DB").contains("-true true"));
	}
}
