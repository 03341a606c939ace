/*
 * Encodes and decodes the timing message: a count byte, then one 25-byte record per `MeterTimer`,
 * then a trailing 0xFE byte. Each record is a 1-byte id followed by six 4-byte values: read, log
 * and report, each as a start time and an interval. The encode and decode record methods walk the
 * same field order.
 */
package com.belrarix.amm.protocol.configuration;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.gateway.MeterTimer;

import java.util.ArrayList;
import java.util.List;

public class TimingConfiguration extends AbstractConfigurationMessage {

	private static final long serialVersionUID = 1L;
	private List<MeterTimer> meterList = new ArrayList<MeterTimer>();

	public TimingConfiguration() {
		this(new ArrayList<MeterTimer>());
	}
	
	public TimingConfiguration(List<MeterTimer> meterList) {
		this.setMeterList(meterList);
	}
	
	@Override
	public ConfigurationCommand configurationCommand() {
		return ConfigurationCommand.TimingConfiguration;
	}

	@Override
	public int lengthWOCommand() {
		// 25 bytes per timer (1 + 6 × 4), plus the count byte and the trailing 0xFE. For example,
		// 6 timers give 152 bytes, or 153 with the command byte.
		return meterList.size() * 25 + 1 + 1;
	}

	@Override
	protected boolean insertIntoBufferWOCommand(byte[] buffer, int offset) {
		// The count is written as one byte. `setMeterList` keeps the list at six or fewer entries,
		// so the count fits.
		buffer[offset++] = (byte)meterList.size();
		for(MeterTimer mt : meterList)
			offset = meterTimerToByte(mt, buffer, offset);
		
		// trailing 0xFE byte at the end of the structure:
		buffer[offset++] = (byte)0xFE;
		
		return true;
	}

	private int meterTimerToByte(MeterTimer mt, byte[] buffer, int offset){
		Tools.insertIntAsBytes(mt.getId(), buffer, offset, 1, false);
		offset += 1;
		
		Tools.insertIntAsBytes(mt.getReadMeterStartTime(), buffer, offset, 4, false);
		offset += 4;
		Tools.insertIntAsBytes(mt.getReadMeterIntervalTime(), buffer, offset, 4, false);
		offset += 4;
		
		Tools.insertIntAsBytes(mt.getLogMeterStartTime(), buffer, offset, 4, false);
		offset += 4;
		Tools.insertIntAsBytes(mt.getLogMeterIntervalTime(), buffer, offset, 4, false);
		offset += 4;
		
		Tools.insertIntAsBytes(mt.getReportMeterStartTime(), buffer, offset, 4, false);
		offset += 4;
		Tools.insertIntAsBytes(mt.getReportMeterIntervalTime(), buffer, offset, 4, false);
		offset += 4;
		
		return offset;
	}

	@Override
	protected boolean setFromBufferWOCommand(byte[] buffer, int offset) {
		try{
			// Decoding builds a fresh list and assigns it directly, without `setMeterList`.
			// Decoding stops after the last record and does not read the 0xFE byte.
			meterList = new ArrayList<MeterTimer>();
			
			// The count byte is read as a signed Java byte. A read past the buffer end throws and
			// is caught, returning false.
			int n = buffer[offset++];
			for(int i= 0; i<n ; i++){
				MeterTimer mt = new MeterTimer();
				offset = meterTimerFromByte(mt, buffer, offset);
				meterList.add(mt);
			}

		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Reads fields in the same order and widths as `meterTimerToByte`. Changing one method without
	 * the other breaks round-tripping.
	 */
	private int meterTimerFromByte(MeterTimer mt, byte[] buffer, int offset){
		mt.setId(Tools.getIntFromBytes(buffer, offset, 1, false));
		offset += 1;
		
		mt.setReadMeterStartTime(Tools.getIntFromBytes(buffer, offset, 4, false));
		offset += 4;
		mt.setReadMeterIntervalTime(Tools.getIntFromBytes(buffer, offset, 4, false));
		offset += 4;
		
		mt.setLogMeterStartTime(Tools.getIntFromBytes(buffer, offset, 4, false));
		offset += 4;
		mt.setLogMeterIntervalTime(Tools.getIntFromBytes(buffer, offset, 4, false));
		offset += 4;
		
		mt.setReportMeterStartTime(Tools.getIntFromBytes(buffer, offset, 4, false));
		offset += 4;
		mt.setReportMeterIntervalTime(Tools.getIntFromBytes(buffer, offset, 4, false));
		offset += 4;
		
		return offset;
	}

	/**
	 * Returns the live list, so adding entries changes what `lengthWOCommand` and the encode
	 * report.
	 */
	public List<MeterTimer> getMeterList() {
		return meterList;
	}

	/**
	 * A list longer than six is ignored and the current list stays in place.
	 */
	public void setMeterList(List<MeterTimer> meterList) {
		// max 6 meter timers; larger lists are ignored
		if(meterList.size() <= 6)
			this.meterList = meterList;
	}
}
