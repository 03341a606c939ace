/*
 * Builds and parses a meter log request made of a first and last log timestamp and a one-byte
 * message ID, in that order in both insert and fill. The getters create the timestamps lazily, so
 * serialising before they are set writes freshly constructed Timestamp objects. The fixed-length
 * layout matches PowerMeterMeterLogDates without its two-byte count.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class PowerMeterMeterLogRequest extends AbstractMeterSpecificDataUnit  {

	
	private Timestamp timestampFirstLog;
	private Timestamp timestampLastLog;
	private int messageID;
	
	/**
	 * Two timestamps and a single message ID byte; this layout has no count field.
	 */
	static private final int LENGTH = Timestamp.LENGTH + Timestamp.LENGTH + 1;
	
	@Override
	public LinkedHashMap<String, Object> _getValues(LinkedHashMap<String, Object> map) {
		map.put("Time first log", getTimestampFirstLog());
		map.put("Time last log", getTimestampLastLog());
		map.put("Mesage ID", getMessageID());
		return map;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.POWER_METER_METER_LOG_REQUEST.value();
	}

	@Override
	protected int getDataLength() {
		return LENGTH;
	}

	@Override
	protected int _insertBytesWOType(byte[] bytes, int offset) {
		offset = getTimestampFirstLog().insertBytes(bytes, offset);
		offset = getTimestampLastLog().insertBytes(bytes, offset);
		// Only the low 8 bits of the message ID are sent.
		bytes[offset++] = (byte) getMessageID();
		return offset;
	}

	@Override
	public int _fillFromBytesWOType(byte[] bytes, int offset) {
		offset = getTimestampFirstLog().fillFromBytes(bytes, offset);
		offset = getTimestampLastLog().fillFromBytes(bytes, offset);
		// Unlike the reply, the message ID here is read without a length check, so the array must
		// hold it.
		setMessageID(Tools.uByteToInt(bytes[offset++]));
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

	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}
	
	
	
	
}
