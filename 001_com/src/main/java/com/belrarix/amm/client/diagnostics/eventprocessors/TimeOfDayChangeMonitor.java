/*
 * Counts value changes per hour of the day. On each RX, every value whose current value is
 * non-null and differs from a non-null previous value adds one to the hour bin kept under that
 * value's name. Bins are created per name on first sight. When auto-clearing is on, entering a new
 * hour calls clearBin with that hour on every name's bin before counting.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;
import com.belrarix.amm.client.diagnostics.datapoint.DataPointValue;

import java.util.Calendar;

public class TimeOfDayChangeMonitor extends AbstractTimeBinMonitor {
	/**
	 * Static, so setAutoClearBins switches clearing for every instance at once.
	 */
	private static boolean autoClearBins = true;
	
	/**
	 * Starting at -1, which no hour equals, makes the first event count as entering a new hour.
	 */
	private int lastBinId = -1;
	
	public TimeOfDayChangeMonitor(DataPointMonitor parent) {
		super(parent);
		
		binStart = 0;
		binEnd = 23;
		calendarField = Calendar.HOUR_OF_DAY;
		
		reset();
	}

	public static void setAutoClearBins(boolean autoClearBins) {
		TimeOfDayChangeMonitor.autoClearBins = autoClearBins;
	}

	@Override
	public void parseEvent(MonitorEvent event) {
		calendar.setTimeInMillis(event.timestamp);
		// Hour 0 to 23 of the event timestamp, as read by the shared calendar.
		int binId = calendar.get(calendarField);
		
		if (autoClearBins) {
			if (binId != lastBinId) {
				for (Bin bin : binMap.values()) {
					bin.clearBin(binId);
				}
			}			
		}
		
		lastBinId = binId;
		
		switch (event.type) {
		case RX:
			if (event.values != null) {
				for (DataPointValue value : event.values) {
					Bin bin = binMap.get(value.getName());
					if (bin == null) {
						// A bin is created even when the value did not change, so every seen name
						// gets an entry.
						bin = new Bin(binStart, binEnd);
						binMap.put(value.getName(), bin);
					}
					
					if (value.getCurrentValue() != null && !value.getCurrentValue().equals(value.getPreviousValue())) {
						// A value's first appearance, with no previous value, is not counted as a
						// change.
						if (value.getPreviousValue() != null) {
							bin.addToBin(binId);
						}
					}
				}
			}
			dataUpdated();
			break;
		default:
			break;
		}
	}
	
	@Override
	public String getTableName() {
		return "TimeOfDay Change";
	}
}
