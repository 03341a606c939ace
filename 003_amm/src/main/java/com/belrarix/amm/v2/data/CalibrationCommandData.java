/*
 * Holds a calibration command payload of a meter number and three calibration values, and moves it
 * to and from a fixed 10-byte block that follows the type field handled by AbstractDataUnit.
 * insertBytesWOType and fillFromBytesWOType walk the same fields in the same order, so a change to
 * one needs the same change to the other. getValues exposes the same fields as an
 * insertion-ordered map for display.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class CalibrationCommandData extends AbstractDataUnit {
	/**
	 * Payload size without the type field: a 4-byte meter number plus three 2-byte calibration
	 * values, 4+2+2+2 = 10.
	 */
	private static final int LENGTH = 10;
	
	private long meterNo;
	private int calibrationValue1;
	private int calibrationValue2;
	private int calibrationValue3;
	
	@Override
	public LinkedHashMap<String, Object> getValues() {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("Meter no", getMeterNo());
		map.put("Cal. val. 1", getCalibrationValue1());
		map.put("Cal. val. 2", getCalibrationValue2());
		map.put("Cal. val. 3", getCalibrationValue3());
		return map;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.CALIBRATION_COMMAND_DATA.value();
	}

	@Override
	protected int getLengthWOType() {
		return LENGTH;
	}

	@Override
	protected int insertBytesWOType(byte[] bytes, int pos) {
		// Writes the meter number, then values 1 to 3, moving pos past each field; the returned
		// offset is the input pos plus 10.
		Tools.insertLongAsBytes(getMeterNo(), bytes, pos, 4, true);
		pos+=4;
		Tools.insertIntAsBytes(getCalibrationValue1(), bytes, pos, 2, true);
		pos+=2;
		Tools.insertIntAsBytes(getCalibrationValue2(), bytes, pos, 2, true);
		pos+=2;
		Tools.insertIntAsBytes(getCalibrationValue3(), bytes, pos, 2, true);
		pos+=2;
		return pos;
	}
	
	@Override
	public int fillFromBytesWOType(byte[] bytes, int pos, int len) {
		// Reads the four fields in the order insertBytesWOType writes them and returns pos
		// advanced by 10.
		setMeterNo(Tools.getLongFromBytes(bytes, pos, 4, true));
		pos+=4;
		setCalibrationValue1(Tools.getIntFromBytes(bytes, pos, 2, true));
		pos+=2;
		setCalibrationValue2(Tools.getIntFromBytes(bytes, pos, 2, true));
		pos+=2;
		setCalibrationValue3(Tools.getIntFromBytes(bytes, pos, 2, true));
		pos+=2;
		return pos;
	}

	public int getCalibrationValue1() {
		return calibrationValue1;
	}

	public void setCalibrationValue1(int calibrationValue1) {
		this.calibrationValue1 = calibrationValue1;
	}

	public int getCalibrationValue2() {
		return calibrationValue2;
	}

	public void setCalibrationValue2(int calibrationValue2) {
		this.calibrationValue2 = calibrationValue2;
	}

	public int getCalibrationValue3() {
		return calibrationValue3;
	}

	public void setCalibrationValue3(int calibrationValue3) {
		this.calibrationValue3 = calibrationValue3;
	}

	public long getMeterNo() {
		return meterNo;
	}

	public void setMeterNo(long meterNo) {
		this.meterNo = meterNo;
	}

}
