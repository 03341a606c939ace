/*
 * Carries new integration and report intervals for a meter, each as one unsigned byte followed by
 * the Timestamp from which it applies. Encoding and decoding walk the same four fields in the same
 * order, and each Timestamp call returns the offset for the next field. The start-time getters
 * create an empty Timestamp when none is set, so neither direction meets null.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class PowerMeterChangeIntervals extends AbstractMeterSpecificDataUnit {

	/**
	 * Two one-byte intervals plus two timestamps.
	 */
	private static final int LENGTH = 2*Timestamp.LENGTH + 2;
	
	private int        integrationInterval;
	private Timestamp  integrationIntervalStartTime;
	private int        reportInterval;	
	private Timestamp  reportIntervalStartTime;
		
	public PowerMeterChangeIntervals() {
	}
	
	@Override
	protected LinkedHashMap<String, Object> _getValues(LinkedHashMap<String, Object> map) {
		map.put("Int. interval", getIntegrationInterval());
		map.put("Int. interval start", getIntegrationIntervalStartTime());
		map.put("Rap. interval", getReportInterval());
		map.put("Rap. interval start", getReportIntervalStartTime());
		return map;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.POWER_METER_CHANGE_INTERVALS.value();
	}

	@Override
	protected int getDataLength() {
		return LENGTH;
	}


	@Override
	protected int _insertBytesWOType(byte[] bytes, int pos) {
		// Intervals are cast to byte, so only values from 0 to 255 survive a round trip; 300 is
		// written as 44 and read back as 44.
		bytes[pos++] = (byte)getIntegrationInterval();
		pos = getIntegrationIntervalStartTime().insertBytes(bytes, pos);
		bytes[pos++] = (byte)getReportInterval();
		pos = getReportIntervalStartTime().insertBytes(bytes, pos);
		return pos;
	}
	
	@Override
	public int _fillFromBytesWOType(byte[] bytes, int pos) { 
		setIntegrationInterval(Tools.uByteToInt(bytes[pos++]));
		pos = getIntegrationIntervalStartTime().fillFromBytes(bytes, pos);
		setReportInterval(Tools.uByteToInt(bytes[pos++]));
		pos = getReportIntervalStartTime().fillFromBytes(bytes, pos);
		return pos;
	}


	public int getIntegrationInterval() {
		return integrationInterval;
	}

	public void setIntegrationInterval(int interval) {
		this.integrationInterval = interval;
	}

	public Timestamp getIntegrationIntervalStartTime() {
		// The getter also covers a null passed to the setter, which is replaced on the next read.
		// The report start time works the same way.
		if (integrationIntervalStartTime==null)
			integrationIntervalStartTime = new Timestamp();
		return integrationIntervalStartTime;
	}

	public void setIntegrationIntervalStartTime(Timestamp integrationIntervalStartTime) {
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

}
