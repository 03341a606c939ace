package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;

/*
	Layout (after the data type):
		bytes 0-3	meter number
		bytes 4-7	IP address
		bytes 8-88	filename (max. 80 characters) followed by a terminating byte
 */
public class BootloadSetupData extends AbstractDataUnit {
	public static final int FILENAME_MAX_LENGTH = 80;
	/**
	 * 4 + 4 + 80 + 1 = 89 bytes. The size is fixed whatever the actual filename length is.
	 */
	public static final int LENGTH = 4 + 4 + FILENAME_MAX_LENGTH + 1;
	
	private long meterNo;
	private InetAddress ipAddress;
	private String filename;
	
	@Override
	protected int _getDataTypeInt() {
		return DataType.BOOTLOAD_SETUP_DATA.value();
	}
	@Override
	protected int getLengthWOType() {
		return LENGTH;
	}
	
	@Override
	public LinkedHashMap<String, Object> getValues() {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("Meter no.", getMeterNo());
		values.put("IP address", getIpAddress());
		values.put("Filename", getFilename());
		return values;
	}
	
	@Override
	protected int insertBytesWOType(byte[] data, int offset) {		
		// Insert meter number 
		Tools.insertLongAsBytes(getMeterNo(), data, offset, 4, true);
		offset += 4;
		// Insert IP Address
		System.arraycopy(getIpAddress().getAddress(), 0, data, offset, 4);
		offset +=4;
		// Insert filename
		Tools.insertStringAsBytes(getFilename(), data, offset, offset + FILENAME_MAX_LENGTH + 1); 
		// The filename field always takes 81 bytes, so the next offset is fixed.
		offset += FILENAME_MAX_LENGTH + 1;
		return offset;
	}
	
	@Override
	public int fillFromBytesWOType(byte[] data, int offset, int maxlength) {		
		setMeterNo(Tools.getLongFromBytes(data, offset, 4, true));
		offset += 4;
		try {
			byte[] ipBytes = new byte[4];
			System.arraycopy(data, offset, ipBytes, 0, 4);
			// getByAddress builds the address from the raw bytes without any name lookup.
			setIpAddress(Inet4Address.getByAddress(ipBytes));
		}
		catch(UnknownHostException uhe) {
			getIpAddress(); // Set to default value
		}
		offset +=4;
		// Read filename
		setFilename(Tools.getTerminatedStringFromBytes(data, offset));
		// Advances by the fixed field width rather than the string length, so offsets stay
		// aligned.
		offset += FILENAME_MAX_LENGTH + 1;
		return offset;
	}

	public String getFilename() {
		// Never returns null.
		return filename != null ? filename : "";
	}
	
	public void setFilename(String filename) {
		// A leading '/' is added, so "fw.bin" becomes "/fw.bin". A name of 90 characters is cut to
		// its first 80.
		if(!filename.startsWith("/"))
			filename = "/" + filename;
		if(filename.length() > FILENAME_MAX_LENGTH)
			filename = filename.substring(0, FILENAME_MAX_LENGTH);
		this.filename = filename;
	}

	public InetAddress getIpAddress() {
		try {
			// getByName(null) gives the loopback address, so an unset address defaults to loopback
			// and is kept.
			if(ipAddress == null)
				ipAddress = Inet4Address.getByName(null);
		} 
		catch(UnknownHostException uhe) {
			// ignored, the address stays null
		}
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	public long getMeterNo() {
		return meterNo;
	}

	public void setMeterNo(long meterNo) {
		this.meterNo = meterNo;
	}	


}
