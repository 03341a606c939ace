/*
 * Configures the inherited loss binning with 24 hour-of-day bins, 0 to 23, read from
 * Calendar.HOUR_OF_DAY; all event handling comes from the parent class.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

import java.util.Calendar;

public class TimeOfDayLossMonitor extends AbstractTimeLossMonitor {
	public TimeOfDayLossMonitor(DataPointMonitor parent) {
		super(parent);
		
		binStart = 0;
		binEnd = 23;
		calendarField = Calendar.HOUR_OF_DAY;
		
		reset();
	}
	
	@Override
	public String getTableName() {
		return "TimeOfDay Loss";
	}
}
