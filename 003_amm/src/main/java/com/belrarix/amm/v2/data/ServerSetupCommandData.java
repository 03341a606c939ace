/*
 * Holds setup data for a meter: its number, a new meter value with its timestamp, a company ID,
 * and the old meter's number and reading. These are packed into a fixed layout of 4 + 3 +
 * Timestamp.LENGTH + 2 + 18 + 16 bytes. insertBytesWOType and fillFromBytesWOType walk the fields
 * in the same order, and getValues lists the same six fields for display. The timestamp is never
 * null, because the getter creates one on demand and the setter ignores null.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class ServerSetupCommandData extends AbstractDataUnit {

	public static final int OLD_METER_NUM_LENGTH = 18;
	public static final int OLD_METER_VALUE_LENGTH = 16; 
	public static final int NEW_METER_VALUE_LENGTH = 3;
	/**
	 * Must equal the total offset advance in insertBytesWOType, since getLengthWOType reports it
	 * as the body size.
	 */
	private static final int LENGTH =4+NEW_METER_VALUE_LENGTH+Timestamp.LENGTH+2+OLD_METER_NUM_LENGTH+OLD_METER_VALUE_LENGTH;

	private long meterNo;
	private	int newMeterValue;
	private Timestamp meterValueTimestamp;
	private int companyId;
	private String oldMeterNo;
	private String oldMeterValue;
	private String operatorGSMNo;
	private int lokeStatus;
	private int meterStatus;
	
	@Override
	public LinkedHashMap<String, Object> getValues() {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("Meter no", getMeterNo());
		values.put("New Meter val", getNewMeterValue());
		values.put("Timestamp", getMeterValueTimestamp());
		values.put("Company ID", getCompanyId());
		values.put("Old meter no", getOldMeterNo());
		values.put("Old meter val", getOldMeterValue());
		return values;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.SERVER_SETUP_COMMAND_DATA.value();
	}

	@Override
	protected int getLengthWOType() {
		return LENGTH;
	}

	@Override
	protected int insertBytesWOType(byte[] buffer, int offset) {
		Tools.insertLongAsBytes(getMeterNo(), buffer, offset,4, true);
		offset=offset+4;
		// The new meter value takes NEW_METER_VALUE_LENGTH (3) bytes rather than a full int.
		Tools.insertIntAsBytes(getNewMeterValue(), buffer, offset,NEW_METER_VALUE_LENGTH, true);
		offset=offset+NEW_METER_VALUE_LENGTH;
		// The offset returned by insertBytes is dropped and Timestamp.LENGTH is added instead, so
		// the company ID lands right after the timestamp only if the Timestamp writes exactly that
		// many bytes.
		getMeterValueTimestamp().insertBytes(buffer, offset);
		offset=offset+Timestamp.LENGTH;
		Tools.insertIntAsBytes(getCompanyId(), buffer, offset, 2, true);
		offset=offset+2;
		Tools.insertStringAsBytes(getOldMeterNo(), buffer, offset, offset+OLD_METER_NUM_LENGTH);
		offset=offset+OLD_METER_NUM_LENGTH;
		Tools.insertStringAsBytes(getOldMeterValue(), buffer, offset, offset+OLD_METER_VALUE_LENGTH);
		offset=offset+OLD_METER_VALUE_LENGTH;
		return offset;
	}

	@Override
	public int fillFromBytesWOType(byte[] buffer, int offset, int length) {
		setMeterNo(Tools.getLongFromBytes(buffer, offset, 4,true));
		offset=offset+4;
		setNewMeterValue(Tools.getIntFromBytes(buffer, offset, NEW_METER_VALUE_LENGTH,true));
		offset=offset+NEW_METER_VALUE_LENGTH;
		// The reader takes the offset returned by fillFromBytes, while the writer adds
		// Timestamp.LENGTH. Both reach the company ID only when a Timestamp advances by exactly
		// its LENGTH.
		offset=getMeterValueTimestamp().fillFromBytes(buffer, offset);
		setCompanyId(Tools.getIntFromBytes(buffer, offset, 2,true));
		offset=offset+2;
		// The text is read from the start of the slot, and the offset then skips all 18 bytes so
		// the old meter value is found at its fixed position.
		setOldMeterNo(Tools.getTerminatedStringFromBytes(buffer, offset));
		offset=offset+OLD_METER_NUM_LENGTH;
		setOldMeterValue(Tools.getTerminatedStringFromBytes(buffer, offset));
		offset=offset+OLD_METER_VALUE_LENGTH;
		return offset;
	}

	public Timestamp getMeterValueTimestamp() {
		if (meterValueTimestamp==null)
			meterValueTimestamp = new Timestamp();
		return meterValueTimestamp;
	}

	/**
	 * A null argument is ignored and the existing Timestamp is kept, so insertBytesWOType and the
	 * reader still have an object to work on.
	 */
	public void setMeterValueTimestamp(Timestamp meterValueTimestamp) {
		if (meterValueTimestamp!=null)
			this.meterValueTimestamp = meterValueTimestamp;
	}

	public long getMeterNo() {
		return meterNo;
	}

	public void setMeterNo(long meterNo) {
		this.meterNo = meterNo;
	}

	public int getNewMeterValue() {
		return newMeterValue;
	}

	public void setNewMeterValue(int newMeterValue) {
		this.newMeterValue = newMeterValue;
	}

	public String getOldMeterNo() {
		return oldMeterNo;
	}

	public void setOldMeterNo(String oldMeterNo) {
		this.oldMeterNo = oldMeterNo;
	}

	public String getOldMeterValue() {
		return oldMeterValue;
	}

	public void setOldMeterValue(String oldMeterValue) {
		this.oldMeterValue = oldMeterValue;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public String getOperatorGSMNo() {
		return operatorGSMNo;
	}

	public void setOperatorGSMNo(String operatorGSMNo) {
		this.operatorGSMNo = operatorGSMNo;
	}

	public int getLokeStatus() {
		return lokeStatus;
	}

	public void setLokeStatus(int lokeStatus) {
		this.lokeStatus = lokeStatus;
	}

	public int getMeterStatus() {
		return meterStatus;
	}

	public void setMeterStatus(int meterStatus) {
		this.meterStatus = meterStatus;
	}


}
