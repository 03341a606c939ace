/*
 * Counts LOSS events in one bin set stored under "Loss", keyed by the calendar field value at each
 * event's timestamp. When any event lands in a different bin from the previous event, that bin is
 * cleared first. With DAY_OF_WEEK, a bin therefore holds only the current day's losses rather than
 * accumulating across weeks.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

public abstract class AbstractTimeLossMonitor extends AbstractTimeBinMonitor {
    /**
     * Static, so this one switch governs every instance.
     */
    private static boolean autoClearBins = true;
    private int lastBinId = -1;

    public AbstractTimeLossMonitor(DataPointMonitor parent) {
        super(parent);
        staticColumnNames = new String[0]; //Don't show name column
    }

    public static void setAutoClearBins(boolean autoClearBins) {
        AbstractTimeLossMonitor.autoClearBins = autoClearBins;
    }

    @Override
    public void reset() {
        super.reset();
        Bin lossBin = new Bin(binStart, binEnd);
        binMap.put("Loss", lossBin); //Dummy name
    }

    @Override
    public void parseEvent(MonitorEvent event) {
        calendar.setTimeInMillis(event.timestamp);
        int binId = calendar.get(calendarField);
        Bin lossBin = binMap.get("Loss"); //Dummy name
        if (autoClearBins && binId != lastBinId) {
            lossBin.clearBin(binId);
        }
        lastBinId = binId;

        switch (event.type) {
            case LOSS:
                lossBin.addToBin(binId);
                dataUpdated();
                break;
        }
    }

}
