package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

import java.util.Calendar;

/**
 * Creates a Calendar and filters out the number of losses of coverage per day of week
 * Loss counters are reset when the day changes.
 */
public class DayOfWeekLossMonitor extends AbstractTimeLossMonitor {

    public DayOfWeekLossMonitor(DataPointMonitor parent) {
        super(parent);
        binStart = Calendar.SUNDAY; //Valid value for Calendar.DAY_OF_WEEK: 1-7
        binEnd = Calendar.SATURDAY; //Valid value for Calendar.DAY_OF_WEEK: 1-7
        calendarField = Calendar.DAY_OF_WEEK;

        // Must follow the field assignments above, because reset builds the bins from binStart and
        // binEnd.
        reset();
    }

    @Override
    public String getTableName() {
        return "DayOfWeek Loss";
    }
}
