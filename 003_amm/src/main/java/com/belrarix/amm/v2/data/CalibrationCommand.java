/*
 * Carries a meter number and a status byte as a 5-byte body after the type code. Writing and
 * reading use the same field order.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class CalibrationCommand extends AbstractDataUnit {
	private long meterNo;
	private int status;

	/**
	 * The first 4 bytes hold the meter number and the last byte holds the status.
	 */
	private static final int LENGTH = 4 + 1;
	
	@Override
	public LinkedHashMap<String, Object> getValues() {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("Meter no", getMeterNo());
		values.put("Status", getStatus());
		return values;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.CALIBRATION_COMMAND.value();
	}

	@Override
	protected int getLengthWOType() {
		return LENGTH;
	}

	@Override
	protected int insertBytesWOType(byte[] data, int offset) {
		// Insert meter nr. 
		Tools.insertLongAsBytes(getMeterNo(), data, offset, 4, true);
		offset += 4;
		// Only the low 8 bits of status are stored, so 300 is written as 44.
		data[offset++] = (byte)getStatus(); 
		return offset;
	}

	/**
	 * length is not used, so 5 bytes must be present from offset.
	 */
	@Override
	public int fillFromBytesWOType(byte[] data, int offset, int length) {
		// Read meter nr. 
		setMeterNo(Tools.getLongFromBytes(data, offset, 4, true));
		offset += 4;
		// The single status byte is widened through Tools.uByteToInt before being stored as an
		// int.
		setStatus(Tools.uByteToInt(data[offset++])); 
		return offset;
	}

	public long getMeterNo() {
		return meterNo;
	}

	public void setMeterNo(long meterNo) {
		this.meterNo = meterNo;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
