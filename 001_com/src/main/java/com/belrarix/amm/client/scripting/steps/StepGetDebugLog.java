/*
 * Reads a device's debug log one entry per step and can chain further reads. telegramToTransmit
 * asks for the last entry when reqIndex is negative, or for one index otherwise. doAfterReceive
 * checks the matched DebugLogIndexRsp and writes the entry to the step description and the file
 * logger. It then appends a new step for the next or previous index to sequenceOfSteps. If no
 * usable response arrives and autoSetInTestMode is on, it queues a StepSetTestMode and a copy of
 * itself instead. The steps it creates inherit the file logger, read direction and sequence, but
 * not autoSetInTestMode.
 */
package com.belrarix.amm.client.scripting.steps;

import com.belrarix.amm.client.logging.ILogField;
import com.belrarix.amm.client.logging.LogField;
import com.belrarix.amm.client.logging.ReadableLogEntry;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.zigbee.devutil.debugLog.DebugLogEntry;
import com.belrarix.protocol.zigbee.devutil.debugLog.resources.DebugLogEntrySubErrorCode;
import com.belrarix.protocol.zigbee.devutil.testapp.DebugLogIndexReq;
import com.belrarix.protocol.zigbee.devutil.testapp.DebugLogIndexRsp;
import com.belrarix.protocol.zigbee.devutil.testapp.TestApplicationFrame;
import com.belrarix.protocol.zigbee.devutil.testapp.resources.FlashStatus;
import com.belrarix.protocol.zigbee.devutil.testapp.resources.TestApplicationCommand;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.zigbee.EUI64Address;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepGetDebugLog extends StepGenericBase {
	
	public enum AutoAddReadStep {
		// Do not add any further read steps
		None,
		
		// When the current step is finished, add a step to read
		// the next debug log entry
		NextIndex,
		
		// When the current step is finished, add a step to read
		// the previous debug log entry
		// The previous debug log entry corresponds to the current index -1 
		PreviousIndex
	}
	private static Logger log = LoggerFactory
			.getLogger(StepGetDebugLog.class);
	/**
	 * Index that a backward walk wraps to once it drops below zero. A step built with this index
	 * is named "Max Index", and its response index is not checked.
	 */
	private static int maxDebugLogIndex = 0xFFFF;
	/**
	 * A negative value means "latest entry": the two-argument constructor passes -1, and
	 * telegramToTransmit then sends DebugLogLast.
	 */
	private int reqIndex; 
	/**
	 * Defaults to walking backwards, so a read that starts at the latest entry goes on to older
	 * ones.
	 */
	private AutoAddReadStep autoAddReadStep = AutoAddReadStep.PreviousIndex;
	/**
	 * Only read in the failure path of doAfterReceive, and never copied to the steps this class
	 * creates.
	 */
	private boolean autoSetInTestMode = false;
	
	private StepTestModeReqType requestType;
	private EUI64Address dstAddress;
	
	private StepGetDebugLog(String name, String description, 
			EUI64Address dstAddress, StepTestModeReqType requestType, int index) {
		
		super(name, description);
		this.reqIndex = index;
		this.requestType = requestType;
		this.dstAddress = dstAddress;
		// Every debug log step uses a timeout interval of 20 unless a caller changes it
		// afterwards.
		setTimeoutInterval(20);
	}
	
	// Request a specific debug log index
	public StepGetDebugLog(EUI64Address dstAddress, 
			StepTestModeReqType requestType, int index) {
		
		// Only the name swaps in "Max Index" for 0xFFFF; the description still shows the raw
		// number.
		this("Get Debug Log index [" + 
				(index == maxDebugLogIndex ? "Max Index" : Integer.toString(index)) + "]",
				"Retrieves the [" + Integer.toString(index) +
				"] debug log from the device [" +
				dstAddress + "]",
				dstAddress, requestType, index);
	}
	
	// Request the latest debug log 
	public StepGetDebugLog(EUI64Address dstAddress, 
			StepTestModeReqType requestType) {
		
		this("Get Last Debug Log", 
				"Retrieves the latest debug log from the device [" +
				dstAddress + "]",
				dstAddress, requestType, -1);
	}
	
	public void setAutoAddReadStep(AutoAddReadStep autoAddReadStep) {
		this.autoAddReadStep = autoAddReadStep;
	}
	
	public void setAutoSetInTestMode(boolean autoSetInTestMode) {
		this.autoSetInTestMode = autoSetInTestMode;
	}
	
	/**
	 * Always rewrites the step description, then writes to the file logger only when one is set. A
	 * missing payload, or error data that cannot be exported, surfaces as a SequenceException.
	 */
	private void writeLogEntry(DebugLogIndexRsp rsp) 
			throws IOException, SequenceException {
		
		DebugLogEntry debuglogEntry = rsp.getPayload();
		
		if (debuglogEntry == null) {
			throw new SequenceException("No DebugLogEntry set");
		}

		StringBuilder builder = new StringBuilder();
		builder.append("Index: ");
		builder.append(Integer.toString(rsp.getIndex()));
		builder.append(", Error Log Time: ");
		builder.append(debuglogEntry.getErrorLogTime());
		builder.append(", Error Code: ");
		builder.append(debuglogEntry.getErrorCode());
		DebugLogEntrySubErrorCode subCode = debuglogEntry.getSubErrorCode();
		// The description leaves out an Unknown sub code, but the file entry below always has a
		// Sub Error Code field.
		if (subCode != DebugLogEntrySubErrorCode.Unknown) {
			builder.append(", Sub Code: ");
			builder.append(subCode);
		}
		
		setStepDescription(builder.toString());
		log.trace("Step description for step [{}] set to [{}]", 
				getStepName(), builder);
		
		if (fileLogger == null) {
			log.trace("No logger set. No entry to write");
			return;
		}
		
		List<ILogField> logEntryFields = new ArrayList<ILogField>();
		logEntryFields.add(new LogField("IEEE", dstAddress.toString()));
		logEntryFields.add(new LogField("Log Index", 
				Integer.toString(rsp.getIndex())));
		IProtocolPart errorData = debuglogEntry.getSinglePayload();
		logEntryFields.add(new LogField("Error Log Time", 
				debuglogEntry.getErrorLogTime().toString()));

		logEntryFields.add(new LogField("Error Code", 
				debuglogEntry.getErrorCode().toString()));
		
		logEntryFields.add(new LogField("Sub Error Code", subCode.toString()));
		
		// Empty strings keep the same field list for every entry, whether or not error data is
		// present.
		if (errorData == null) {
			logEntryFields.add(new LogField("Raw Error Data", ""));	
			logEntryFields.add(new LogField("Error Data", ""));
		} else {
			try {
				logEntryFields.add(new LogField("Raw Error Data", 
						errorData.getToHexString()));
			
				logEntryFields.add(new LogField("Error Data", 
						ProtocolPartSerializer.exportToText(errorData)));
			} catch (ProtocolPartException ex) {
				throw new SequenceException(ex);
			} 
		}
		ReadableLogEntry logEntry = new ReadableLogEntry(logEntryFields);
		logEntry.setFileHeader("----Debug Log Read-out----");
		fileLogger.appendLogEntry(logEntry);
	}
	@Override
	public IProtocolPart telegramToTransmit() throws SequenceException {
		TestApplicationCommand cmd = null;
		DebugLogIndexReq req = null;
		// A negative index sends DebugLogLast with a null request body, while any index from 0 up
		// sends DebugLogIndex carrying that index.
		if (reqIndex < 0) {
			cmd = TestApplicationCommand.DebugLogLast;
		}else {
			cmd = TestApplicationCommand.DebugLogIndex;
			req = new DebugLogIndexReq();
			req.setIndex(reqIndex);
		}
		
		try {
			return getTestAppReq(dstAddress, requestType, cmd, req);
		} catch (ProtocolPartException ex) {
			throw new SequenceException(ex);
		}
	}
	
	@Override
	public ProtocolPartFilter getReceiveFilter() { 
		ProtocolPartFilter myFilter = new 
				ProtocolPartFilter("Get Debug Log Filter [" + dstAddress +"]");
		
		// Only the command field is named here, with no value. The source address is matched only
		// when the request travels as GenericDataOut.
		myFilter.addFieldToFilter(TestApplicationFrame.FieldId.COMMAND);
		
		if (requestType == StepTestModeReqType.GenericDataOut) {
			myFilter.addFieldValueToFilter(
					GenericDataInMessage.FieldId.SOURCE_ADDRESS,
					dstAddress.toString(),
					ProtocolPartTools.ValueType.MSB);
		}
		return myFilter;
	}
	
	@Override
	public void doAfterReceive(ProtocolPartFilter filter,
			long timestamp, int telegramRowNo) throws SequenceException {

		DebugLogIndexRsp rsp = null;
		try {
			rsp =
					filter.getProtocolPart(DebugLogIndexRsp.class);
		} catch (ProtocolPartException ex) {
			throw new SequenceException(ex);
		}
		
		// A missing response and a NotAllowed status are both handled as a failed read.
		if (rsp == null || 
				rsp.getStatus() == FlashStatus.NotAllowed) {
			
			// No usable response: fail the step unless the device may
			// be put in test mode and the read retried
			log.debug("Could not read debug log in step [{}]", getStepName());
			// The step fails when there is no sequence to append to or the test-mode retry is not
			// enabled.
			if (null == sequenceOfSteps || !autoSetInTestMode) {
				log.debug("Auto set in test mode not enabled. " +
						"Consider this a step failure");
				throw new SequenceException("No Debug Log Response received");
			}
			
			log.debug("Adding a step to set device in test mode" + 
					" and a read debug log step again");
			StepSetTestMode stepTestMode = new StepSetTestMode(
					dstAddress, requestType);
			
			StepGetDebugLog stepGetDebugLog = null;
			// The retry keeps the same form of request, so a "latest entry" read is retried as a
			// "latest entry" read.
			if (reqIndex < 0) {
				stepGetDebugLog = new StepGetDebugLog(dstAddress, requestType);
			} else {
				stepGetDebugLog = new StepGetDebugLog(dstAddress, 
						requestType,
						reqIndex);
			}
			stepGetDebugLog.setFileLogger(fileLogger);
			stepGetDebugLog.setAutoAddReadStep(autoAddReadStep);
			stepGetDebugLog.setSequenceOfSteps(sequenceOfSteps);
			// The test-mode step is appended before the retry so the device is in test mode when
			// the read is sent again.
			sequenceOfSteps.appendDynamicStep(stepTestMode);
			sequenceOfSteps.appendDynamicStep(stepGetDebugLog);
			return;
		}
		
		int receivedIndex = rsp.getIndex();
		// With NextIndex, a response one below the request is treated as index -1. For example,
		// reqIndex 5 with response index 4 gives receivedIndex -1, so the next step asks for index
		// 0. The file entry still shows 4, because writeLogEntry reads rsp.getIndex().
		if (autoAddReadStep == AutoAddReadStep.NextIndex &&
				receivedIndex == (reqIndex -1)) {
			// The response carries the index just before the requested one;
			// treat it as -1
			receivedIndex = -1;
		} else if (reqIndex >= 0 && receivedIndex != reqIndex && reqIndex != StepGetDebugLog.maxDebugLogIndex) {
			throw new SequenceException("The index of the debug log response is [" + 
					Integer.toString(receivedIndex) + 
					"]. Expected [" +
					Integer.toString(reqIndex) + "]");
		}
		
		FlashStatus status = rsp.getStatus();
		// A status other than FlashContactOk, or an empty payload, ends the chain. The step
		// succeeds without writing anything or adding a further step.
		if (status != FlashStatus.FlashContactOk || rsp.getPayload() == null) {
			log.debug("Reached the end of the debug logs. Get status [{}] for index [{}]",
					status, receivedIndex);
			return;
		}
		
		
		try {
			writeLogEntry(rsp);
		} catch (IOException ex) {
			log.warn("Failed to write log entry: ", ex);
			throw new SequenceException("Failed to write log entry");
		}
		
		if (null == sequenceOfSteps) {
			log.debug("No sequenceOfSteps reference." +
					" Cannot request additional debug log entries");
			return;
		}
		
		if (autoAddReadStep == AutoAddReadStep.None) {
			log.debug("Auto add read steps disabled.");
			return;
		}
		
		// With NextIndex, response 7 leads to a request for 8. With PreviousIndex, response 0
		// gives -1, which wraps to 0xFFFF.
		int nextIndex = receivedIndex;
		if (autoAddReadStep == AutoAddReadStep.NextIndex) {
			nextIndex++;
		} else {
			// Read the previous log entry
			nextIndex--;
		}
		if (nextIndex < 0) {
			nextIndex = maxDebugLogIndex;
		}
		
		// The follow-up step is built through the public index constructor, so it always asks for
		// an explicit index.
		StepGetDebugLog stepGetDebugLog = new StepGetDebugLog(dstAddress, 
				requestType,
				nextIndex);
		stepGetDebugLog.setFileLogger(fileLogger);
		stepGetDebugLog.setAutoAddReadStep(autoAddReadStep);
		stepGetDebugLog.setSequenceOfSteps(sequenceOfSteps);
		sequenceOfSteps.appendDynamicStep(stepGetDebugLog);
	}
}
