/*
 * Carries the first and last log timestamps, a log-entry count and a message ID, with a fixed-size
 * byte form and a labelled value map. Insert and fill walk the same order: first timestamp, last
 * timestamp, two-byte count, one-byte message ID. The getters create the timestamps lazily, so
 * serialising an unset object writes freshly constructed Timestamp objects.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class PowerMeterMeterLogDates extends AbstractMeterSpecificDataUnit  {

	private Timestamp timestampFirstLog;
	private Timestamp timestampLastLog;
	private int numLogEntries;
	private int messageID;
	
	/**
	 * Two timestamps, plus 2 bytes for the log count and 1 for the message ID, matching the
	 * offsets advanced in both insert and fill.
	 */
	static private final int LENGTH = Timestamp.LENGTH * 2 + 3;
	
	@Override
	public LinkedHashMap<String, Object> _getValues(LinkedHashMap<String, Object> map) {
		map.put("Time first log", getTimestampFirstLog());
		map.put("Time last log", getTimestampLastLog());
		map.put("Number of logs", getNumLogEntries());
		map.put("Message ID", getMessageID());
		return map;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.POWER_METER_METER_LOG_DATES.value();
	}

	@Override
	protected int getDataLength() {
		return LENGTH;
	}

	@Override
	protected int _insertBytesWOType(byte[] bytes, int offset) {
		offset = getTimestampFirstLog().insertBytes(bytes, offset);
		offset = getTimestampLastLog().insertBytes(bytes, offset);
		// The count takes two bytes; no returned offset from the helper is used here, so the
		// offset is advanced by hand.
		Tools.insertIntAsBytes(getNumLogEntries(), bytes, offset, 2, true);
		offset += 2;
		// Only the low 8 bits of the message ID are written.
		bytes[offset] = (byte) getMessageID();
		offset += 1;
		
		return offset;
	}

	@Override
	public int _fillFromBytesWOType(byte[] bytes, int offset) {
		offset = getTimestampFirstLog().fillFromBytes(bytes, offset);
		offset = getTimestampLastLog().fillFromBytes(bytes, offset);
		setNumLogEntries(Tools.getIntFromBytes(bytes, offset, 2, true));
		offset += 2;
		// The message ID is read back through Tools.uByteToInt from the single byte that
		// _insertBytesWOType writes.
		setMessageID(Tools.uByteToInt(bytes[offset]));
		offset += 1;
		return offset;
	}

	public Timestamp getTimestampFirstLog() {
		if (timestampFirstLog==null) timestampFirstLog = new Timestamp();
		return timestampFirstLog;
	}

	public void setTimestampFirstLog(Timestamp timestampFirstLog) {
		this.timestampFirstLog = timestampFirstLog;
	}

	public Timestamp getTimestampLastLog() {
		if (timestampLastLog==null) timestampLastLog = new Timestamp();
		return timestampLastLog;
	}

	public void setTimestampLastLog(Timestamp timestampLastLog) {
		this.timestampLastLog = timestampLastLog;
	}

	public int getNumLogEntries() {
		return numLogEntries;
	}

	public void setNumLogEntries(int numLogEntries) {
		this.numLogEntries = numLogEntries;
	}

	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}
	
	
	
	
}
