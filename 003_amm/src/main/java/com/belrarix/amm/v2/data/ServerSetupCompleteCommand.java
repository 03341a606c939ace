/*
 * Holds a setup-complete command for one meter: integration and report intervals, each with a
 * start time, and a text for the operator of up to 80 characters. The body has a fixed LENGTH, so
 * getDataLength ignores the field values. The write and read methods use the same order: interval
 * byte, start time, interval byte, start time, text slot. Start times are created on first access
 * so the reader can fill them in place.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class ServerSetupCompleteCommand extends AbstractMeterSpecificDataUnit {

	public static final int TEXT_FOR_OPERATOR_LENGTH = 80;
	/**
	 * The body holds two 1-byte intervals, two timestamps and the 80-byte text slot.
	 */
	public static final int LENGTH = 2*1+2*Timestamp.LENGTH+TEXT_FOR_OPERATOR_LENGTH;
	
	private int integrationInterval;
	private Timestamp integrationIntervalStartTime;
	private int reportInterval;
	private Timestamp reportIntervalStartTime;
	private String textForOperator;
	
	@Override
	protected LinkedHashMap<String, Object> _getValues(
			LinkedHashMap<String, Object> values) {
		values.put("Int. interval", getIntegrationInterval());
		values.put("Int. interval start", getIntegrationIntervalStartTime());
		values.put("Rap. interval", getReportInterval());
		values.put("Rap. interval start", getReportIntervalStartTime());
		values.put("Text for op.", getTextForOperator());
		return values;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.SERVER_SETUP_COMMAND_COMPLETE.value();
	}

	@Override
	protected int getDataLength() {
		return LENGTH;
	}

	@Override
	protected int _insertBytesWOType(byte[] buffer, int offset) {
		 // Each interval is cast to one byte, keeping only its low 8 bits, and each Timestamp
		 // returns the offset just after itself.
		 buffer[offset++] = (byte) getIntegrationInterval();
		 offset = getIntegrationIntervalStartTime().insertBytes(buffer, offset);
		 buffer[offset++] = (byte) getReportInterval();
		 offset = getReportIntervalStartTime().insertBytes(buffer, offset);
		 // The text is written into the slot bounded at offset+TEXT_FOR_OPERATOR_LENGTH, and the
		 // offset then moves by the full slot width.
		 Tools.insertStringAsBytes(getTextForOperator(), buffer, offset, offset+TEXT_FOR_OPERATOR_LENGTH);
		 offset = offset+TEXT_FOR_OPERATOR_LENGTH;
		return offset;
	}

	@Override
	public int _fillFromBytesWOType(byte[] buffer, int offset) {
		setIntegrationInterval(Tools.uByteToInt(buffer[offset++]));
		offset = getIntegrationIntervalStartTime().fillFromBytes(buffer, offset);
		setReportInterval(Tools.uByteToInt(buffer[offset++]));
		offset = getReportIntervalStartTime().fillFromBytes(buffer, offset);
		// The text is read from the start of the slot and passed through the setter, which trims
		// it to 80 characters; the offset then skips the whole slot.
		setTextForOperator(Tools.getTerminatedStringFromBytes(buffer, offset));
		offset = offset+TEXT_FOR_OPERATOR_LENGTH;
		return offset;
	}

	public int getIntegrationInterval() {
		return integrationInterval;
	}

	public void setIntegrationInterval(int integrationInterval) {
		this.integrationInterval = integrationInterval;
	}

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

	public String getTextForOperator() {
		return textForOperator;
	}

	public void setTextForOperator(String textForOperator) {
		this.textForOperator = textForOperator;
		// Example: a 95-character text keeps its first 80 characters, while null and shorter texts
		// are stored as given.
		if (this.textForOperator!=null
				&&this.textForOperator.length()>TEXT_FOR_OPERATOR_LENGTH)
				this.textForOperator=this.textForOperator.substring(0, TEXT_FOR_OPERATOR_LENGTH);
	}

}
