/*
 * Carries a setup command that names a new meter number, an end point, a company ID and the old
 * meter's number and reading, and maps it to a fixed 41-byte body and back. The write and read
 * methods walk the same field order and widths, advancing the offset by hand after each Tools
 * call.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public class ServerSetupCommand extends AbstractDataUnit {

	public static final int ENDPOINT_MAX_VALUE = 255;
	public static final int OLD_METER_NUM_LENGTH = 18;
	public static final int OLD_METER_VALUE_LENGTH = 16; 
	public static final int NEW_METER_VALUE_LENGTH = 3;
	/**
	 * The body is a 4-byte new meter number, a 1-byte end point, a 2-byte company ID and the two
	 * fixed-width text slots: 4+1+2+18+16 = 41.
	 */
	private static final int LENGTH =4+1+2+OLD_METER_NUM_LENGTH+OLD_METER_VALUE_LENGTH;
	
	private long newMeterNo;
	private int endPointNo;
	private int companyId;
	private String oldMeterNo;
	private String oldMeterValue;

	@Override
	public LinkedHashMap<String, Object> getValues() {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("New meter no", getNewMeterNo());
		values.put("End point no", getEndPointNo());
		values.put("Company ID", getCompanyId());
		values.put("Old meter no", getOldMeterNo());
		values.put("Old meter val", getOldMeterValue());
		return values;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.SERVER_SETUP_COMMAND.value();
	}

	@Override
	protected int getLengthWOType() {
		return LENGTH;
	}

	@Override
	protected int insertBytesWOType(byte[] buffer, int offset) {
		// The result of the Tools call is not used, so the next line advances the offset by the
		// field width.
		Tools.insertLongAsBytes(getNewMeterNo(), buffer, offset,4, true);
		offset=offset+4;
		// The cast keeps the low 8 bits, so only values 0 to ENDPOINT_MAX_VALUE (255) come through
		// unchanged.
		buffer[offset++] = (byte) getEndPointNo();
		Tools.insertIntAsBytes(getCompanyId(), buffer, offset, 2, true);
		offset=offset+2;
		// The string goes into the slot from offset up to offset+OLD_METER_NUM_LENGTH, and the
		// offset then moves by the full slot width whatever the string's length.
		Tools.insertStringAsBytes(getOldMeterNo(), buffer, offset, offset+OLD_METER_NUM_LENGTH);
		offset=offset+OLD_METER_NUM_LENGTH;
		Tools.insertStringAsBytes(getOldMeterValue(), buffer, offset, offset+OLD_METER_VALUE_LENGTH);
		offset=offset+OLD_METER_VALUE_LENGTH;
		return offset;
	}

	@Override
	public int fillFromBytesWOType(byte[] buffer, int offset, int length) {
		setNewMeterNo(Tools.getLongFromBytes(buffer, offset, 4,true));
		offset=offset+4;
		setEndPointNo(Tools.uByteToInt(buffer[offset++]));
		setCompanyId(Tools.getIntFromBytes(buffer, offset, 2,true));
		offset=offset+2;
		// The string is read from the start of the slot, and the offset then skips the whole
		// 18-byte slot so the next field is found at its fixed position.
		setOldMeterNo(Tools.getTerminatedStringFromBytes(buffer, offset));
		offset=offset+OLD_METER_NUM_LENGTH;
		setOldMeterValue(Tools.getTerminatedStringFromBytes(buffer, offset));
		offset=offset+OLD_METER_VALUE_LENGTH;
		return offset;
	}

	public long getNewMeterNo() {
		return newMeterNo;
	}

	public void setNewMeterNo(long newMeterNo) {
		this.newMeterNo = newMeterNo;
	}

	public int getEndPointNo() {
		return endPointNo;
	}

	public void setEndPointNo(int endPointNo) {
		this.endPointNo = endPointNo;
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


}
