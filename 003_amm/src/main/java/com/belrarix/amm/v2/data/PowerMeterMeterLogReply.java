/*
 * Parses and builds a meter log reply made of a status byte, the latest-log timestamp, integration
 * period, entry count and meter status bytes, a run of PowerMeterMeterLogEntry records, and a
 * trailing message ID. A fill replaces the entry list and marks it forward ordered. reverseEntries
 * flips both the list and that flag, so callers can tell whether the list is still in the order it
 * was read. _getValues lists the entries in their current order under keys starting at Log 1.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class PowerMeterMeterLogReply extends AbstractMeterSpecificDataUnit  {

	private int intgrationPeriod;
	private int meterStatus;
	private int status;
	private Timestamp timestampLatestLog;
	
	private LinkedList<PowerMeterMeterLogEntry> entries;

	private int messageID;
	/**
	 * Stays false until a fill or a reverse; setEntries does not change it.
	 */
	private boolean entriesForwardOrdered;
	
	/**
	 * Five single bytes (status, integration period, entry count, meter status, message ID) plus
	 * one timestamp.
	 */
	static public int STATIC_LENGTH = 5 + Timestamp.LENGTH;
	
	static public int MAX_ENTRIES = 32;
	
	@Override
	public LinkedHashMap<String, Object> _getValues(LinkedHashMap<String, Object> map) {
		map.put("Status", getStatus());
		map.put("Time for latest log", getTimestampLatestLog());
		map.put("Integration period", getIntgrationPeriod());
		map.put("Number of entries", getNumberOfEntries());
		map.put("Meter status", getMeterStatus());
		map.put("Message ID", getMessageID());
		
		int count = 1;
		for (PowerMeterMeterLogEntry anEntry : getEntries())
		{
			anEntry.addValues("Log " + count++, map);
		}
		return map;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.POWER_METER_METER_LOG_REPLY.value();
	}

	@Override
	protected int getDataLength() {
		// Each entry adds PowerMeterMeterLogEntry.LENGTH bytes; for 2 entries the body is 5 +
		// Timestamp.LENGTH + 8.
		return STATIC_LENGTH + getNumberOfEntries()*4;
	}

	@Override
	protected int _insertBytesWOType(byte[] bytes, int offset) {
		bytes[offset++] = (byte) getStatus();
		offset = getTimestampLatestLog().insertBytes(bytes, offset);
		
		bytes[offset++] = (byte) getIntgrationPeriod();
		// The count byte is written before the entries it describes, and the cast keeps only its
		// low 8 bits.
		bytes[offset++] = (byte) getNumberOfEntries();
		bytes[offset++] = (byte) getMeterStatus();
		
		for (PowerMeterMeterLogEntry anEntry : getEntries())
		{
			offset = anEntry.insertBytes(bytes, offset);
		}
		
		// The message ID is written on every insert, though the fill accepts data without it.
		bytes[offset++] = (byte) getMessageID();
		
		return offset;
	}

	@Override
	public int _fillFromBytesWOType(byte[] bytes, int offset) {
		// although status is an int, it is never going to get that large,
		// so take it to be just a ubyte
		setStatus(Tools.uByteToInt(bytes[offset++]));
		offset = getTimestampLatestLog().fillFromBytes(bytes, offset);
		
		setIntegrationPeriod(Tools.uByteToInt(bytes[offset++]));
		
		int numberOfEntries = Tools.uByteToInt(bytes[offset++]);
		setMeterStatus(Tools.uByteToInt(bytes[offset++]));
		
		// Add the new log entries
		entries = new LinkedList<PowerMeterMeterLogEntry>();
		// A new list replaces the old one, so a repeated fill does not pile up entries.
		for (int i=0; i< numberOfEntries; i++)
		{
			PowerMeterMeterLogEntry anEntry = new PowerMeterMeterLogEntry();
			offset = anEntry.fillFromBytes(bytes, offset);
			entries.add(anEntry);
		}
		
		// Entries are forward ordered as read
		entriesForwardOrdered = true;
		// The message ID byte is optional
		if (offset < bytes.length) setMessageID(Tools.uByteToInt(bytes[offset++]));
		
		// If the message byte was present, the returned offset is one past it, otherwise one past
		// the last entry; without that byte the previous messageID is kept.
		return offset;
	}

	public int getIntgrationPeriod() {
		return intgrationPeriod;
	}

	public void setIntegrationPeriod(int intgrationPeriod) {
		this.intgrationPeriod = intgrationPeriod;
	}

	public int getMeterStatus() {
		return meterStatus;
	}

	public void setMeterStatus(int meterStatus) {
		this.meterStatus = meterStatus;
	}

	public int getNumberOfEntries() {
		return getEntries().size();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getTimestampLatestLog() {
		if (timestampLatestLog==null) timestampLatestLog = new Timestamp();
		return timestampLatestLog;
	}

	public void setTimestampLatestLog(Timestamp timestampLatestLog) {
		this.timestampLatestLog = timestampLatestLog;
	}

	public LinkedList<PowerMeterMeterLogEntry> getEntries() {
		if (entries == null) entries = new LinkedList<PowerMeterMeterLogEntry>();
		return entries;
	}

	public void setEntries(LinkedList<PowerMeterMeterLogEntry> entries) {
		this.entries = entries;
	}

	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}
	
	public boolean areEntriesForwardOrdered()
	{
		return entriesForwardOrdered;
	}
	
	public void reverseEntries()
	{
		// The list and the flag change together, so reversing twice restores both.
		Collections.reverse(getEntries());
		entriesForwardOrdered = !entriesForwardOrdered;
	}

}
