/*
 * Puts a fixed 14-byte meter header in front of every subclass body: company id, country code,
 * registration number and meter number, in that order. Writing and reading walk the same offsets
 * and then hand the advanced offset to the subclass hooks. getValues lists the header fields first
 * and then lets the subclass append its own.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

public abstract class AbstractMeterSpecificDataUnit extends AbstractDataUnit {
	private int companyId;
	private long countryCode;
	private long registrationNo;
	
	private long meterNo;
	
	/**
	 * The 14 bytes are 2 for the company id, then 4 each for country code, registration number and
	 * meter number.
	 */
	protected static final int LENGTH = 2 + 4 + 4 + 4;
	
	public AbstractMeterSpecificDataUnit() {
		super();
	}
	
	@Override
	public LinkedHashMap<String, Object> getValues() {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("Company Id", getCompanyId());
		values.put("Country code", getCountryCode());
		values.put("Registration no", getRegistrationNo());
		values.put("Meter no", getMeterNo());
		// The subclass receives the map with the header entries already in it, so its own entries
		// follow them.
		return _getValues(values);
	}

	protected abstract LinkedHashMap<String, Object> _getValues(LinkedHashMap<String, Object> values);
	
	protected abstract int _insertBytesWOType(byte[] data, int offset);
	
	protected abstract int _fillFromBytesWOType(byte[] data, int offset);
	
	protected abstract int getDataLength();

	@Override
	protected int getLengthWOType() {
		// The subclass reports only its own body length, and the header is added here.
		return LENGTH + getDataLength();
	}
	
	@Override
	protected int insertBytesWOType(byte[] data, int offset) {
		// Starting at offset 2, after the type, the company id fills bytes 2 to 3, country code 4
		// to 7, registration 8 to 11, meter 12 to 15, and the subclass body starts at 16.
		Tools.insertIntAsBytes(getCompanyId(), data, offset, 2, true);
		offset +=2;
		Tools.insertLongAsBytes(getCountryCode(), data, offset, 4, true);
		offset += 4;
		Tools.insertLongAsBytes(getRegistrationNo(), data, offset, 4, true);
		offset += 4;
		Tools.insertLongAsBytes(getMeterNo(), data, offset, 4, true);
		offset += 4;
		return _insertBytesWOType(data, offset);
	}
	
	@Override
	public int fillFromBytesWOType(byte[] data, int offset, int maxlength) {
		// The reads mirror insertBytesWOType field by field, so both orders must change together.
		// maxlength is not checked here.
		setCompanyId(Tools.getIntFromBytes(data, offset, 2, true));
		offset +=2;
		setCountryCode(Tools.getLongFromBytes(data, offset, 4, true));
		offset += 4;
		setRegistrationNo(Tools.getLongFromBytes(data, offset, 4, true));
		offset += 4;
		setMeterNo(Tools.getLongFromBytes(data, offset, 4, true));
		offset += 4;
		// The returned value is whatever offset the subclass reaches after its body.
		return _fillFromBytesWOType(data, offset);
	}
	
	public long getMeterNo() {
		return meterNo;
	}

	public void setMeterNo(long meterNo) {
		this.meterNo = meterNo;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public long getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(long countryCode) {
		this.countryCode = countryCode;
	}

	public long getRegistrationNo() {
		return registrationNo;
	}

	public void setRegistrationNo(long registrationNo) {
		this.registrationNo = registrationNo;
	}



}
