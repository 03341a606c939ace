/*
 * Keeps a one-row table view of the newest debug log entry read from the device behind the parent
 * data point. A LOSS event queues a two-step read sequence on the parent's sequence executor. RX
 * events carrying a debug log index response then update the stored index, code, subcode,
 * description and times. Only one read sequence is outstanding at a time: debugLogSequence is set
 * when a sequence is queued and cleared by the executor's completion callback. The six columns of
 * columnNames follow the two shared columns, and every cell is colored by how long ago the log
 * index last changed.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;
import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequencesExecuter;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.steps.StepGenericBase;
import com.belrarix.amm.client.scripting.steps.StepGetDebugLog;
import com.belrarix.amm.client.scripting.steps.StepWaitForData;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.zigbee.devutil.debugLog.DebugLogEntry;
import com.belrarix.protocol.zigbee.devutil.testapp.DebugLogIndexRsp;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.protocol.zigbee.resources.ZigBeeTime;

import java.awt.Color;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DebugLogMonitor extends DefaultEventProcessorRow implements ISequencesExecuter.SequencesExecuterEventListener  {

	/**
	 * -1 means no log index is known yet; parseEvent then reads only the latest entry, and any
	 * received index counts as a change.
	 */
	private int						lastDebugLogIndex = -1;
	private ZigBeeTime				lastDebugLogTime;
	/**
	 * lastDebugLogRead is refreshed on every received entry, while lastDebugLogChange only moves
	 * when the index differs, so the two can show different times in the table.
	 */
	private Date					lastDebugLogRead;
	private Date					lastDebugLogChange;
	private String					lastDebugLogCode = "";
	private String					lastDebugLogSubcode = "";
	private String					lastDebugLogDescription = "";
	
	/**
	 * Non-null while a read sequence is queued or running; parseEvent queues no further sequence
	 * until sequencesExecuterCompletionEvent clears it.
	 */
	private SequenceOfSteps			debugLogSequence = null;
	
	private static Logger log = LoggerFactory.getLogger(DebugLogMonitor.class);
	
	public DebugLogMonitor(DataPointMonitor parent) {
		super(parent);
		// Starts from the no-index state; the update listener is not set yet, so the dataUpdated
		// call inside reset notifies no one.
		reset();
	}
	
	@Override
	public void parseEvent(MonitorEvent event) {
		switch (event.type) {
		case LOSS:
			// Only one debug log read sequence is queued at a time
			if (null == debugLogSequence) {
				
				// There are always two steps in this sequence, the wait for data step and the read of the debug log
				EUI64Address eui = EUI64Address.unmarshall(parent.getSubstituteText("EUI"), true);
				
				// The address comes from the parent's EUI substitute text; when it cannot be
				// parsed the LOSS event is dropped and nothing is queued, so a later LOSS tries
				// again.
				if (null == eui) {
					break;
				}
				
				SequenceOfSteps steps = new SequenceOfSteps();
				steps.setName("Read latest debug log(s)");
				steps.setDescription("Get latest debug log(s) from " + eui);
				
				StepWaitForData waitForData = new StepWaitForData(eui, 180);
				steps.add(waitForData);
				
				// Without a known index read the latest log only, otherwise continue reading from the last known index
				StepGetDebugLog stepReadLog;
				// After an entry with index 12 has been received, the read step is built with
				// index 12 and the NextIndex auto-add setting; before any entry it has no index
				// and auto-add is None.
				if (-1 == lastDebugLogIndex)
				{
					stepReadLog = new StepGetDebugLog(eui, StepGenericBase.StepTestModeReqType.GenericDataOutDirect);
					stepReadLog.setAutoAddReadStep(StepGetDebugLog.AutoAddReadStep.None);
				}
				else
				{
					stepReadLog = new StepGetDebugLog(eui, StepGenericBase.StepTestModeReqType.GenericDataOutDirect, lastDebugLogIndex);
					stepReadLog.setAutoAddReadStep(StepGetDebugLog.AutoAddReadStep.NextIndex);
				}
				stepReadLog.setSequenceOfSteps(steps);
				stepReadLog.setAutoSetInTestMode(true);

				steps.add(stepReadLog);
				
				// The field is set before queuing, so if the executor reports completion during
				// addSequenceOfSteps the callback still leaves it cleared.
				debugLogSequence = steps;
				parent.getSequencesExecutor().addSequenceOfSteps(steps, 0, this);
			}
			
			break;
		case RX:
			DebugLogIndexRsp rsp;
			try {
				// A telegram without a DebugLogIndexRsp is ignored; a ProtocolPartException from
				// this lookup goes to the warning below and the entry is skipped.
				rsp = event.source.getProtocolPart(DebugLogIndexRsp.class);
				if (null == rsp) {
					break;
				}
				
				int logIndex = rsp.getIndex();
				
				DebugLogEntry debugLogEntry = rsp.getPayload();
				if (null == debugLogEntry) {
					break;
				}
				
				// Falls back to "Unknown" when the error code cannot be read; otherwise it reads
				// as the code text followed by its raw hex in brackets, in the form "<code>
				// [0x<hex>]".
				String errorCode = "Unknown";
				try {
					errorCode = (debugLogEntry.getErrorCode().toString() + " [0x" + debugLogEntry.getRawHexField(DebugLogEntry.FieldId.ERROR_CODE) + "]");
				} catch (ProtocolPartException ex) {
					log.error("Failed to get debuglog error code [{}]", ex);
				}
				
				String subErrorCode = debugLogEntry.getSubErrorCode().toString();

				// Export the error data as text when present
				IProtocolPart errorData = debugLogEntry.getSinglePayload();
				// Stays "Unparsable error data" when the entry has no single payload or its text
				// export fails.
				String description = "Unparsable error data";
				if (null != errorData) {
					try {
						description = ProtocolPartSerializer.exportToText(errorData);
					} catch (ProtocolPartException ex) {
						// Ignore intentionally
					}
				}
				
				log.debug("Debug log received for device {} ", parent.getLogicalDeviceName());
							
				// The entry is stored first and the table notified afterwards, so the listener
				// sees the new values.
				debugLogReceived(logIndex, debugLogEntry.getErrorLogTime(), errorCode, subErrorCode, description);
				
				dataUpdated();					
			} catch (ProtocolPartException ex) {
				log.warn("Failed to retrieve TC Update device from received telegram - check configuration");    		
			}
			
			break;
		default:
			break;
		}
	}
	
	private void debugLogReceived(int index, ZigBeeTime errorTime, String code, String subcode, String description) {
		
		// Entry time and read time are refreshed for every response, even when the same index is
		// read again.
		lastDebugLogTime = errorTime;
		lastDebugLogRead = new Date();
		
		// Worked case: indexes 7, 7, 8 in turn set the change time on the first 7 (the stored
		// index was -1 or another value) and on 8, but not on the repeated 7; the change time is
		// the same Date object as the read time.
		if (lastDebugLogIndex != index) {
			lastDebugLogChange = lastDebugLogRead;
			deviceLogNewLogReceived(index, errorTime, code, subcode, description);
		}
		
		lastDebugLogIndex = index;
		lastDebugLogCode = code;
		lastDebugLogSubcode = subcode;
		lastDebugLogDescription = description;
	}
	
	private void deviceLogNewLogReceived(int index, ZigBeeTime errorTime, String code, String subcode, String description) {
		
		// Builds a multi-line text of index, log time and error code, adds the sub error code only
		// when it is not "Unknown", and ends with the description and a line separator.
		StringBuilder sb = new StringBuilder();
		sb.append("New log index: ");
		sb.append("[");
		sb.append(index);
		sb.append("]");
		sb.append(System.lineSeparator());
		sb.append("Log Time: ");
		sb.append("[");
		sb.append(errorTime);
		sb.append("]");
		sb.append(System.lineSeparator());
		sb.append("Error Code: ");
		sb.append("[");
		sb.append(code);
		sb.append("]");
		sb.append(System.lineSeparator());
		
		if (!subcode.equals("Unknown")) {
			sb.append("Sub Error Code: ");
			sb.append("[");
			sb.append(subcode);
			sb.append("]");
			sb.append(System.lineSeparator());
		}
					
		sb.append(description);
		
		sb.append(System.lineSeparator());
	}
	
	@Override 
	public void reset() {
		// Back to the no-index state so the next LOSS reads only the latest entry;
		// debugLogSequence is left as is, so a sequence already queued still blocks new ones until
		// it completes.
		lastDebugLogIndex = -1;
		lastDebugLogTime = null;
		lastDebugLogRead =  null;
		lastDebugLogChange = null;
		lastDebugLogCode = "";
		lastDebugLogSubcode = "";
		lastDebugLogDescription = "";
		dataUpdated();
	}

	@Override
	public String getDetails(String lineAppend) {
		StringBuilder sb = new StringBuilder();
		// The description goes under its own heading after the base class's per-column block,
		// because it is not one of the table columns.
		sb.append(super.getDetails(lineAppend));
		sb.append(lineAppend);
		
		sb.append("  ");
		sb.append("Description");
		sb.append(": ");
		sb.append(lineAppend);
		sb.append("\n    ");
		sb.append(lastDebugLogDescription);
		sb.append("\n");
		
		return sb.toString();
	}

	@Override
	public void sequencesExecuterCompletionEvent(SequenceOfSteps sequenceofSteps, ISequenceRunner.SequenceRunEvent event) {
		// Cleared on every completion event, whatever the outcome of the run, so the next LOSS
		// event can queue a new read.
		debugLogSequence = null;
	}
	
	// Table handling follows
	
	private static final String debugLogIndexHeader = "Log Idx";
	private static final String debugLogCodeHeader = "Error Code";
	private static final String debugLogSubcodeHeader = "Sub Error Code";
	private static final String debugLogTimestampHeader = "Timestamp";
	private static final String debugLogReadHeader = "Last read";
	private static final String debugLogChangeHeader = "Last change";

	/**
	 * This order fixes the processor column order; getProcessorValueAt matches by header text, so
	 * each header must be unique.
	 */
	static final String[] columnNames = { debugLogIndexHeader, debugLogCodeHeader, debugLogSubcodeHeader, debugLogTimestampHeader, debugLogReadHeader, debugLogChangeHeader};

	@Override
	public String getTableName() {
		return "Debug Log Monitor";
	}

	@Override
	public String getProcessorColumnName(int columnIndex) {
		// Indexes past the six columns yield "N/A", which matches no header, so
		// getProcessorValueAt returns null for them.
		if (columnIndex < getProcessorColumnCount()) {
			return columnNames[columnIndex];
		}
		return "N/A";
	}

	@Override
	public int getProcessorColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getProcessorValueAt(int columnIndex) {
		String id = getProcessorColumnName(columnIndex);
		if (id.equals(debugLogIndexHeader)) {
			return lastDebugLogIndex;
		}
		if (id.equals(debugLogCodeHeader)) {
			return lastDebugLogCode;
		}
		if (id.equals(debugLogSubcodeHeader)) {
			return lastDebugLogSubcode;
		}
		if (id.equals(debugLogTimestampHeader)) {
			return lastDebugLogTime;
		}
		if (id.equals(debugLogReadHeader)) {
			return lastDebugLogRead;
		}
		if (id.equals(debugLogChangeHeader)) {
			return lastDebugLogChange;
		}
		
		return null;
	}

	@Override
	public Color getProcessorBackgroundColorAt(int columnIndex) {
		// Every cell uses the time of the last index change: red within 15 minutes of it, yellow
		// up to 60 minutes, white after that or before any change.
		return getBackgroundColorFromLastFailure(lastDebugLogChange);
	}
}
