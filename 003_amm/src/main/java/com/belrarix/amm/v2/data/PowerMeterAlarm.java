/*
 * Carries an alarm as a timestamp followed by one unsigned alarm-type byte in a meter-specific
 * data unit. The timestamp is created on first access, so decoding fills a fresh Timestamp and
 * encoding never meets a null one.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class PowerMeterAlarm extends AbstractMeterSpecificDataUnit {

	private static int LENGTH = Timestamp.LENGTH + 1;

	private Timestamp alarmTimestamp;
	private int alarmType;

	@Override
	protected LinkedHashMap<String,Object> _getValues(LinkedHashMap<String, Object> map) {
		map.put("Alarm time", getAlarmTimestamp());
		map.put("Alarm type", getAlarmType());
		return map;
	}
	
	@Override
	public int _fillFromBytesWOType(byte[] bytes, int pos) {
		// Continues from the offset that Timestamp.fillFromBytes returns, then reads the type byte
		// as 0 to 255.
		pos = getAlarmTimestamp().fillFromBytes(bytes, pos);
		setAlarmType(Tools.uByteToInt(bytes[pos++]));
		return pos;
	}

	@Override
	protected int getDataLength() {
		return LENGTH;
	}

	@Override
	protected int _insertBytesWOType(byte[] bytes, int pos) {
		getAlarmTimestamp().insertBytes(bytes, pos);
		// Advances by Timestamp.LENGTH instead of using a returned offset, so the type byte is
		// placed right after that many bytes.
		pos += Timestamp.LENGTH;
		bytes[pos++] = (byte)getAlarmType();
		return pos;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.POWER_METER_ALARM.value();
	}

	public int getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public Timestamp getAlarmTimestamp() {
		if (alarmTimestamp==null)
			alarmTimestamp = new Timestamp();
		return alarmTimestamp;
	}

	public void setAlarmTimestamp(Timestamp alarmTimestamp) {
		this.alarmTimestamp = alarmTimestamp;
	}
	
}
