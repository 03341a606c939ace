/*
 * Runs coded scripting steps against the gateway simulator of
 * ScriptDevicesTest.withSimulatedGateway, with answer() playing the device behind it. The steps
 * are binding, configure reporting, unbinding, waiting for data, reading the gateway debug log and
 * reading the trust center table. answer() records every request's hex in requests, which the
 * tests compare after each run. testMode starts false and changes how debug log requests are
 * answered once a SetTestMode request has been seen. run() wraps a ScriptRun in the simulator and,
 * when the sequence starts with StepWaitForData, also feeds data telegrams from a separate thread.
 */
package com.belrarix.amm.client.scripting;

import static com.belrarix.amm.client.scripting.ScriptDevicesTest.modem;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.belrarix.amm.client.scripting.ISequenceRunner.SequenceRunEvent;
import com.belrarix.amm.client.scripting.sequence.ReadTrustCenterSequence;
import com.belrarix.amm.client.scripting.steps.StepConfigureReporting;
import com.belrarix.amm.client.scripting.steps.StepGenericBase.StepTestModeReqType;
import com.belrarix.amm.client.scripting.steps.StepGetDebugLog;
import com.belrarix.amm.client.scripting.steps.StepSetupBinding;
import com.belrarix.amm.client.scripting.steps.StepWaitForData;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.test.GatewaySimulator;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.gatewayApp.GatewayAppMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.resources.BelrarixEndpoint;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ProfileIDs;

/**
 * The coded steps against the simulated gateway, whose device (played here) answers each
 * request from its bytes, laid out as the 007 parts read them (ZDP, ZCL: ZigBee specification).
 */
public class CodedStepsTest {
	/**
	 * The same address the simulator in withSimulatedGateway announces, so steps addressed to
	 * GATEWAY reach it.
	 */
	private static final EUI64Address GATEWAY = EUI64Address.unmarshall("0015BC000D001234", true);
	private static final EUI64Address DEVICE = EUI64Address.unmarshall("0015BC0011223344", true);
	/** Generic data in from DEVICE, profile and cluster to follow */
	private static final String FROM_DEVICE = "4002000001034433221100BC15000A";

	@BeforeClass
	public static void settings() throws Exception {
		ScriptRun.settings("/dev/null");
	}

	/**
	 * A copy-on-write list, so it can be appended while the test thread reads it.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private boolean testMode;

	/** The device: answers by the request's bytes (hex of its message, after the SmartAMM header). */
	private IProtocolPart answer(IProtocolPart request) {
		try {
			String hex = request.getToHexString();
			requests.add(hex);
			if (request instanceof GatewayAppMessage) {
				// 02 TestApp, then the test application command: 01 SetTestMode, 02 DebugLogLast, 03 DebugLogIndex
				String command = hex.substring(2, 4);
				// Before test mode, DebugLogLast gets 82010000, SetTestMode gets 8100, and after
				// that DebugLogLast gets a full entry. DebugLogIndex gets 8300 followed by the
				// rest of its request, so 02030400 is answered with 83000400.
				String rsp = command.equals("01") ? "8100" : !testMode ? "82010000" : command.equals("02") ? "8200050040E20100801F00AB" : "8300" + hex.substring(4);
				// Test mode is set only after the answer is chosen, so the SetTestMode request
				// itself is answered with 8100.
				testMode |= command.equals("01");
				return ProtocolPartSerializer.unmarshall("02" + rsp, GatewayAppMessage.class);
			}
			if (hex.startsWith("03")) {
				// trust center get entry: 2 of 2 entries
				return modem("830200000200" + "4433221100BC15007856" + "5533221100BC15009A78");
			}
			// Remaining requests are generic data out messages. Their first ZDP byte, the
			// transaction sequence number, is copied into the answer so the step can match it.
			int cluster = ((GenericDataOutMessage) request).getClusterId();
			String zdp = request.getSinglePayload().getToHexString();
			switch (cluster) {
			case 0x0001: // IEEE_addr_req to the trust center: IEEE_addr_rsp from 0000
				// The answer carries 0015BC000D001234 byte-reversed as the IEEE address for short
				// address 0000. That is why the trust center map below lists the gateway as
				// 0x0000.
				return modem("40020000000200000000000180C800000C" + zdp.substring(0, 2) + "00" + "3412000D00BC1500" + "0000");
			case 0x0021: // Bind_req, Unbind_req: rsp Success
			case 0x0022:
				return modem(FROM_DEVICE + "0000" + Tools.toHexByte(cluster) + "80C8000002" + zdp.substring(0, 2) + "00");
			default: // configure reporting of CurrentSummationDelivered: success record
				// For ZCL the sequence number is the second byte, after the frame control, so
				// substring(2, 4) is echoed.
				return modem(FROM_DEVICE + "09010207C800000718" + zdp.substring(2, 4) + "0700000000");
			}
		} catch (Exception e) {
			// Exceptions are wrapped because the function handed to the simulator declares no
			// checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	private SequenceRunEvent run(SequenceOfSteps sequence) throws Exception {
		ScriptRun run = new ScriptRun(sequence);
		return ScriptDevicesTest.withSimulatedGateway(this::answer, run.runner, () -> {
			// Only a sequence starting with a wait step gets the data thread; the other runs are
			// driven purely by answers.
			if (sequence.getListOfSteps().get(0) instanceof StepWaitForData) {
				GatewaySimulator simulator = ScriptDevicesTest.simulator;
				new Thread(() -> {
					// the device's data, until the run ends
					for (int i = 0; i < 25 && simulator.online(); i++) {
						SmartAMMTelegram data = new SmartAMMTelegram(SmartAMMTelegram.TelegramType.Message);
						data.destinationSAP(0xC0);
						data.payload(Tools.hexStringToByteArray(FROM_DEVICE + "0104" + "0204C800000100"));
						simulator.send(data, true);
						// Telegrams go out about every 200 ms, at most 25 of them, and stop early
						// once the simulator is offline.
						Tools.doWait(data, 200);
					}
				}).start();
			}
			// The run is given 20000 ms to end.
			return run.run(null, 20000);
		});
	}

	@Test(timeout = 60000)
	public void bindUnbindConfigureReportingAndWaitForData() throws Exception {
		SequenceOfSteps sequence = new SequenceOfSteps();
		sequence.add(new StepSetupBinding(true, GATEWAY, DEVICE, BelrarixEndpoint.DP_Metering_EP, ZclClusterId.Metering));
		sequence.add(new StepConfigureReporting(DEVICE, BelrarixEndpoint.DP_Metering_EP, ProfileIDs.SmartEnergy,
				ZclAttribute.CurrentSummationDelivered, ManufacturerCode.None, 3600));
		sequence.add(new StepSetupBinding(false, GATEWAY, DEVICE, BelrarixEndpoint.DP_Metering_EP, ZclClusterId.Metering));
		assertEquals(SequenceRunEvent.Completed, run(sequence));
		// Bind, configure reporting and unbind each send exactly one request.
		assertEquals(3, requests.size());

		SequenceOfSteps waiting = new SequenceOfSteps();
		waiting.add(new StepWaitForData(DEVICE, 5));
		assertEquals(SequenceRunEvent.Completed, run(waiting));
	}

	@Test(timeout = 60000)
	public void debugLogSetsTestModeAndTrustCenterIsRead() throws Exception {
		SequenceOfSteps sequence = new SequenceOfSteps();
		StepGetDebugLog last = new StepGetDebugLog(GATEWAY, StepTestModeReqType.GatewayApp);
		last.setAutoSetInTestMode(true);
		last.setSequenceOfSteps(sequence);
		sequence.add(last);
		assertEquals(SequenceRunEvent.Completed, run(sequence));
		// not in test mode: set it, read the last entry again, then the one before it (empty)
		assertEquals("[0202, 020101, 0202, 02030400]", requests.toString());

		ReadTrustCenterSequence trustCenter = new ReadTrustCenterSequence();
		assertEquals(SequenceRunEvent.Completed, run(trustCenter));
		// A TreeMap sorts the entries by address so the string compares stably. The gateway comes
		// from the IEEE_addr_rsp and the other two from the table answer.
		assertEquals("{0015BC000D001234=0x0000, 0015BC0011223344=0x5678, 0015BC0011223355=0x789A}",
				new java.util.TreeMap<Object, Object>(trustCenter.getTrustCenterEntriesList()).toString());
	}
}
