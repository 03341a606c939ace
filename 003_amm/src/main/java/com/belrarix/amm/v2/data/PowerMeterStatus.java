/*
 * Holds one power meter status record and converts it between object fields and a flat byte
 * layout. One field order drives three paths: _getValues builds labelled entries for display,
 * _insertBytesWOType writes bytes, and _fillFromBytesWOType reads them back, so a change to one
 * order must be mirrored in the other two. The meter log and event lists are each written as a
 * total byte, a count byte capped at six logs or three events, and then the entries, and
 * getDataLength sizes the buffer with the same caps. Object-valued getters create empty instances
 * on demand, so the reader can fill them in place.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class PowerMeterStatus extends AbstractMeterSpecificDataUnit {

	/**
	 * Caps how many meter log entries are written to bytes and counted by getDataLength; reading
	 * does not apply this cap.
	 */
	public static final int MAX_METER_LOG_ENTRIES = 6;
	/**
	 * Same cap for event entries, used on the write and length side only.
	 */
	public static final int MAX_EVENT_LOG_ENTRIES = 3;
	
	/**
	 * The fixed part of the layout is the four timestamps plus 12 bytes for the other fixed
	 * fields; getDataLength adds the capped log and event entries on top.
	 */
	private static final int STATIC_LENGTH = 12+Timestamp.LENGTH*4;
	
	private int integrationInterval;
	private Timestamp integrationIntervalStartTime;
	private int reportInterval;
	private Timestamp reportIntervalStartTime;
	private int gatewayStatus;
	private Timestamp currentTime;
	private int meterStatus;
	private PowerMeterMeterLogEntry currentLog;
	private Timestamp timestampForLatestLog;
	private int totalNumberOfLogs;
	/**
	 * Created lazily by getMeterLogEntries and replaced by a new list on each read from bytes.
	 */
	private LinkedList<PowerMeterMeterLogEntry> meterLogEntries;
	private int totalNumberOfEvents;
	private LinkedList<PowerMeterEvent> eventLogEntries;
	
	@Override
	public LinkedHashMap<String, Object> _getValues(
			LinkedHashMap<String, Object> values) {
		values.put("Int. interval", getIntegrationInterval());
		values.put("Int. interval start", getIntegrationIntervalStartTime());
		values.put("Rap. interval", getReportInterval());
		values.put("Rap. interval start", getReportIntervalStartTime());
		values.put("Gateway status", getGatewayStatus());
		values.put("Current time", getCurrentTime());
		values.put("Meter status", getMeterStatus());
		// The current log adds its own entries under the "Current log" label instead of being
		// stored as one value.
		getCurrentLog().addValues("Current log", values);
		values.put("Time latest log", getTimestampForLatestLog());
		values.put("Total no. of logs", getTotalNumberOfLogs());
		values.put("Number of logs", getNumberOfLogs());
		
		// Because i++ inside the label uses the value before incrementing, labels run "Log 1",
		// "Log 2" and so on in list order.
		int i=1;
		for (PowerMeterMeterLogEntry record: getMeterLogEntries())
			record.addValues("Log "+ i++, values);
		
		values.put("Total no. of events", getTotalNumberOfEvents());
		values.put("Number of events", getNumberOfEvents());
		// Numbering restarts so events are labelled from "Event 1".
		i=1;
		for (PowerMeterEvent record: getEventLogEntries())
			record.addValues("Event "+ i++, values);
		
		return values;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.POWER_METER_STATUS.value();
	}

	@Override
	protected int getDataLength() {
		// Example: 8 meter logs and 2 events give STATIC_LENGTH + min(8,6)*4 +
		// min(2,3)*PowerMeterEvent.LENGTH, that is STATIC_LENGTH + 24 + 2*PowerMeterEvent.LENGTH.
		// The caps match what _insertBytesWOType writes, so the buffer size and the bytes written
		// stay in step.
		return STATIC_LENGTH+Math.min(getMeterLogEntries().size(), MAX_METER_LOG_ENTRIES)*4+Math.min(getEventLogEntries().size(), MAX_EVENT_LOG_ENTRIES)*PowerMeterEvent.LENGTH;
	}

	@Override
	protected int _insertBytesWOType(byte[] buffer, int offset) {
		 // Each int field is stored as one byte by a cast that keeps only the low 8 bits, so 300
		 // would be written as 44. Each Timestamp writes itself and returns the offset after it.
		 buffer[offset++] = (byte) getIntegrationInterval();
		 offset = getIntegrationIntervalStartTime().insertBytes(buffer, offset);
		 buffer[offset++] = (byte) getReportInterval();
		 offset = getReportIntervalStartTime().insertBytes(buffer, offset);
		 buffer[offset++] = (byte) getGatewayStatus();
		 offset = getCurrentTime().insertBytes(buffer, offset);
		 buffer[offset++] = (byte) getMeterStatus();
		 offset = getCurrentLog().insertBytes(buffer, offset);
		 offset = getTimestampForLatestLog().insertBytes(buffer, offset);
		 // The total comes from the stored field, while the count after it is the number of
		 // entries written.
		 buffer[offset++] = (byte) getTotalNumberOfLogs();
		 // Example: with 8 entries the count byte is 6, even though the list still holds all 8.
		 buffer[offset++] = (byte) Math.min(getNumberOfLogs(), MAX_METER_LOG_ENTRIES);
		 for (PowerMeterMeterLogEntry entry: getMeterLogEntries()) {
			 // The loop breaks on the entry whose indexOf position equals MAX_METER_LOG_ENTRIES.
			 // With 8 distinct entries, positions 0 to 5 are written and the loop stops at
			 // position 6.
			 if (getMeterLogEntries().indexOf(entry)==MAX_METER_LOG_ENTRIES)
				 break;
			 else
				 offset = entry.insertBytes(buffer, offset);
		 }
		 buffer[offset++] = (byte) getTotalNumberOfEvents();
		 // Capped the same way as the log count; the loop below breaks at indexOf position 3.
		 buffer[offset++] = (byte) Math.min(getNumberOfEvents(), MAX_EVENT_LOG_ENTRIES);
		 for (PowerMeterEvent entry: getEventLogEntries()) {
			 if (getEventLogEntries().indexOf(entry)==MAX_EVENT_LOG_ENTRIES)
				 break;
			 else
				 offset = entry.insertBytes(buffer, offset);
		 }
		// The returned offset points just past the last event written.
		return offset;
	}

	@Override
	public int _fillFromBytesWOType(byte[] buffer, int offset) {
		// Fields are read in exactly the order _insertBytesWOType writes them, and each nested
		// object continues from the offset it returns.
		setIntegrationInterval(Tools.uByteToInt(buffer[offset++]));
		offset = getIntegrationIntervalStartTime().fillFromBytes(buffer, offset);
		setReportInterval(Tools.uByteToInt(buffer[offset++]));
		offset = getReportIntervalStartTime().fillFromBytes(buffer, offset);
		setGatewayStatus(Tools.uByteToInt(buffer[offset++]));
		offset = getCurrentTime().fillFromBytes(buffer, offset);
		setMeterStatus(Tools.uByteToInt(buffer[offset++]));
		offset = getCurrentLog().fillFromBytes(buffer, offset);
		offset = getTimestampForLatestLog().fillFromBytes(buffer, offset);
		setTotalNumberOfLogs(Tools.uByteToInt(buffer[offset++]));
		// The count stored in the buffer decides how many entries are read, and it is not checked
		// against MAX_METER_LOG_ENTRIES.
		int numberOfLogs = Tools.uByteToInt(buffer[offset++]);
		// Clearing both lists makes the lazy getters create fresh ones, so entries from an earlier
		// read are replaced rather than appended to.
		setEventLogEntries(null);
		setMeterLogEntries(null);
		int i=0;
		for (i=0; i<numberOfLogs; i++) {
			PowerMeterMeterLogEntry entry = new PowerMeterMeterLogEntry();
			offset = entry.fillFromBytes(buffer, offset);
			getMeterLogEntries().add(entry);
		}
		setTotalNumberOfEvents(Tools.uByteToInt(buffer[offset++]));
		int numberOfEvents = Tools.uByteToInt(buffer[offset++]);
		for (i=0; i<numberOfEvents; i++) {
			PowerMeterEvent entry = new PowerMeterEvent();
			offset = entry.fillFromBytes(buffer, offset);
			getEventLogEntries().add(entry);
		}
		return offset;
	}

	public int getIntegrationInterval() {
		return integrationInterval;
	}

	public void setIntegrationInterval(int integrationInterval) {
		this.integrationInterval = integrationInterval;
	}

	/**
	 * Created on first access, so the reader and writer get an object to work on. Setting null
	 * makes the next call create a fresh empty Timestamp; the other lazy getters in this class
	 * behave the same way.
	 */
	public Timestamp getIntegrationIntervalStartTime() {
		if (integrationIntervalStartTime==null)
			integrationIntervalStartTime = new Timestamp();
		return integrationIntervalStartTime;
	}

	public void setIntegrationIntervalStartTime(
			Timestamp integrationIntervalStartTime) {
		this.integrationIntervalStartTime = integrationIntervalStartTime;
	}

	public int getReportInterval() {
		return reportInterval;
	}

	public void setReportInterval(int reportInterval) {
		this.reportInterval = reportInterval;
	}

	public Timestamp getReportIntervalStartTime() {
		if (reportIntervalStartTime==null)
			reportIntervalStartTime = new Timestamp();
		return reportIntervalStartTime;
	}

	public void setReportIntervalStartTime(Timestamp reportIntervalStartTime) {
		this.reportIntervalStartTime = reportIntervalStartTime;
	}

	public PowerMeterMeterLogEntry getCurrentLog() {
		if (currentLog==null)
			currentLog = new PowerMeterMeterLogEntry();
		return currentLog;
	}

	public void setCurrentLog(PowerMeterMeterLogEntry currentLog) {
		this.currentLog = currentLog;
	}
	public Timestamp getCurrentTime() {
		if (currentTime==null)
			currentTime = new Timestamp();
		return currentTime;
	}

	public void setCurrentTime(Timestamp currentTime) {
		this.currentTime = currentTime;
	}

	public LinkedList<PowerMeterEvent> getEventLogEntries() {
		if (eventLogEntries==null)
			eventLogEntries = new LinkedList<PowerMeterEvent>();
		return eventLogEntries;
	}

	public void setEventLogEntries(LinkedList<PowerMeterEvent> eventLogEntries) {
		this.eventLogEntries = eventLogEntries;
	}

	/**
	 * Delegates to DataHelper on the stored list and returns nothing, so any reordering shows up
	 * through the list itself. That list order is what _getValues labels and _insertBytesWOType
	 * writes.
	 */
	public void sortEventsOldestFirst() {
		DataHelper.sortEventsOldestFirst(getEventLogEntries());	
	}
	
	public void sortEventsNewestFirst() {
		DataHelper.sortEventsNewestFirst(getEventLogEntries());	
	}
	
	public int getGatewayStatus() {
		return gatewayStatus;
	}

	public void setGatewayStatus(int gatewayStatus) {
		this.gatewayStatus = gatewayStatus;
	}

	public LinkedList<PowerMeterMeterLogEntry> getMeterLogEntries() {
		if (meterLogEntries==null)
			meterLogEntries = new LinkedList<PowerMeterMeterLogEntry>();
		return meterLogEntries;
	}

	public void setMeterLogEntries(
			LinkedList<PowerMeterMeterLogEntry> meterLogEntries) {
		this.meterLogEntries = meterLogEntries;
	}

	public int getMeterStatus() {
		return meterStatus;
	}

	public void setMeterStatus(int meterStatus) {
		this.meterStatus = meterStatus;
	}
	
	/**
	 * This is the live size of the list, while totalNumberOfLogs is whatever was set or read from
	 * the buffer.
	 */
	public int getNumberOfLogs() {
		return getMeterLogEntries().size();
	}
	
	public Timestamp getTimestampForLatestLog() {
		if (timestampForLatestLog==null)
			timestampForLatestLog = new Timestamp();
		return timestampForLatestLog;
	}

	public void setTimestampForLatestLog(Timestamp timestampForLatestLog) {
		this.timestampForLatestLog = timestampForLatestLog;
	}

	/**
	 * Live list size, kept separate from the stored totalNumberOfEvents.
	 */
	public int getNumberOfEvents() {
		return getEventLogEntries().size();
	}

	public int getTotalNumberOfEvents() {
		return totalNumberOfEvents;
	}

	public void setTotalNumberOfEvents(int totalNumberOfEvents) {
		this.totalNumberOfEvents = totalNumberOfEvents;
	}

	public int getTotalNumberOfLogs() {
		return totalNumberOfLogs;
	}

	public void setTotalNumberOfLogs(int totalNumberOfLogs) {
		this.totalNumberOfLogs = totalNumberOfLogs;
	}

}
