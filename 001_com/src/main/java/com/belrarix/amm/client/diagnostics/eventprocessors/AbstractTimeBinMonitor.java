/*
 * Counts events into numbered bins taken from one Calendar field and shows the counts as a table,
 * with one row per named bin set and one column per bin value. Subclasses set binStart, binEnd and
 * calendarField, then must call reset before any table or detail method, because reset creates
 * binMap and dummyBin. Nothing is ever counted into dummyBin; it only supplies the column count
 * and headers, which match every row bin built from the same range. Each count cell is colored by
 * its value relative to the largest count in its row.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractTimeBinMonitor extends DefaultEventProcessorRows {
    protected int binStart = 1;
    protected int binEnd = 7;
    /**
     * The defaults describe day of week, 1 to 7 inclusive, matching Calendar.SUNDAY through
     * Calendar.SATURDAY.
     */
    protected int calendarField = Calendar.DAY_OF_WEEK;
    protected Calendar calendar = Calendar.getInstance();

    protected HashMap<String, Bin> binMap;

    private Bin dummyBin;

    public AbstractTimeBinMonitor(DataPointMonitor parent) {
        super(parent);
    }

    @Override
    public void reset() {
        binMap = new HashMap<>();
        dummyBin = new Bin(binStart, binEnd);
        dataUpdated();
    }

    /**
     * Writes the value into the shared calendar to get a short English name; for example,
     * DAY_OF_WEEK 3 gives "Tue". Fields without names fall back to the number itself.
     */
    private String getDisplayName(int fieldValue) {
        calendar.set(calendarField, fieldValue);
        String name = calendar.getDisplayName(calendarField, Calendar.SHORT, Locale.ENGLISH);
        if (name == null || name.isEmpty()) {
            name = String.valueOf(fieldValue);
        }
        return name;
    }

    @Override
    public String getDetails(String lineAppend) {
        StringBuilder sb = new StringBuilder();

        sb.append(lineAppend);
        sb.append(getTableName());
        sb.append(":\n");
        // Rows follow HashMap iteration order, which is not sorted by name.
        for (Map.Entry<String, Bin> entry : binMap.entrySet()) {
            sb.append(lineAppend);
            sb.append("  ");
            sb.append(entry.getKey());
            sb.append(":\n");
            for (int i = 0; i < entry.getValue().getNumBins(); i++) {
                sb.append(lineAppend);
                sb.append("  ");
                sb.append(getDisplayName(entry.getValue().getBinName(i)));
                sb.append(": ");
                sb.append(entry.getValue().getBinCnt(i));
                sb.append(" @ ");
                sb.append(Util.getTimeText(entry.getValue().getLastBinUsage(i), true));
                sb.append("\n");
            }

        }
        return sb.toString();
    }

    protected String[] staticColumnNames = {ROW_NAME};

    @Override
    public String getProcessorColumnName(int columnIndex) {

        // With one static column and seven day bins, column 0 is "Name", column 3 maps to bin
        // index 2 (value 3, shown as "Tue"), and column 8 or higher gives "N/A".
        if (columnIndex >= getProcessorColumnCount()) {
            return "N/A";
        }

        if (columnIndex < staticColumnNames.length) {
            return staticColumnNames[columnIndex];
        }

        return getDisplayName(dummyBin.getBinName(columnIndex - staticColumnNames.length));

    }

    @Override
    public int getRowCount() {
        // An empty map still reports one row, which getProcessorValueAt fills with " - ".
        return binMap.isEmpty() ? 1 : binMap.size();
    }

    @Override
    public int getProcessorColumnCount() {
        return staticColumnNames.length + dummyBin.getNumBins();
    }

    static final String ROW_NAME = "Name";

    @Override
    protected Object getProcessorValueAt(int rowIndex, int columnIndex) {

        if (rowIndex >= binMap.size() || columnIndex >= getColumnCount()) {

            return " - ";
        }

        Object res = "N/A";

        // The row is found by position in a fresh array of the entry set on every call, so an
        // index keeps naming the same row only while the map is unchanged.
        Map.Entry<String, Bin> entry = (Map.Entry<String, Bin>) binMap.entrySet().toArray()[rowIndex];

        if (columnIndex < staticColumnNames.length) {
            String id = getProcessorColumnName(columnIndex);
            switch (id) {
                case ROW_NAME:
                    res = entry.getKey();
                    break;
            }
        } else {
            res = entry.getValue().getBinCnt(columnIndex - staticColumnNames.length);
        }
        return res;
    }

    @Override
    public Color getProcessorBackgroundColorAt(int rowIndex, int columnIndex) {

        // Only count cells are Integer; name cells and placeholders fall through to the default
        // color.
        Object o = getProcessorValueAt(rowIndex, columnIndex);
        if (o instanceof Integer) {
            Integer value = (Integer) o;
            Map.Entry<String, Bin> entry = (Map.Entry<String, Bin>) binMap.entrySet().toArray()[rowIndex];
            return getColor(value, 0, entry.getValue().getMaxCnt());
        } else {

            return super.getProcessorBackgroundColorAt(rowIndex, columnIndex);
        }
    }

    /**
     * Holds a fixed run of consecutive bin values, each with a count and a last-use time. Indices
     * at or past the end read as null or 0.
     */
    protected static class Bin {

        private BinData[] bins;

        private class BinData {

            int binValue;
            int binCnt = 0;
            Date lastUseTimestamp = null;
        }

        public Bin(int binStart, int binEnd) {
            // Both ends are inclusive, so a range of 1 to 7 gives seven bins with values 1 through
            // 7.
            int binCount = binEnd - binStart + 1;
            bins = new BinData[binCount];
            int binValue = binStart;
            for (int i = 0; i < binCount; i++) {
                bins[i] = new BinData();
                bins[i].binValue = binValue++;
            }
        }

        public int getNumBins() {
            return bins.length;
        }

        public Integer getBinName(int bin) {
            if (bin >= getNumBins()) {
                return null;
            }

            return bins[bin].binValue;
        }

        public int getBinCnt(int bin) {
            if (bin >= getNumBins()) {
                return 0; //Return 0 for non-existant bins
            }

            return bins[bin].binCnt;
        }

        public int getMaxCnt() {
            int maxLoss = 0;
            for (int i = 0; i < getNumBins(); i++) {
                if (maxLoss < bins[i].binCnt) {
                    maxLoss = bins[i].binCnt;
                }
            }
            return maxLoss;
        }

        public Date getLastBinUsage(int bin) {
            if (bin >= getNumBins()) {
                return null;
            }

            return bins[bin].lastUseTimestamp;
        }

        /**
         * Searches by bin value, not index. The timestamp is the wall-clock time of the call, not
         * the event time. Values outside the range return false without counting.
         */
        public boolean addToBin(int value) {

            for (int i = 0; i < getNumBins(); i++) {
                if (value == bins[i].binValue) {
                    bins[i].lastUseTimestamp = new Date();
                    bins[i].binCnt++;
                    return true;
                }
            }
            return false;
        }

        /**
         * Resets only the count; the last-use time is kept.
         */
        public boolean clearBin(int value) {

            for (int i = 0; i < getNumBins(); i++) {
                if (value == bins[i].binValue) {
                    bins[i].binCnt = 0;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The rate scales value against max, and the hue runs from 0.4 at min down to 0 at max; with
     * max 10, a value of 5 gives rate 0.5 and hue 0.2. A value equal to min is white, which also
     * covers an all-zero row.
     */
    private Color getColor(double value, double min, double max) {

        if (value == min) {
            return Color.WHITE;
        }

        double rate = (value - min) / (max - min);  // rate controls the scaling
        double H = (1 - rate) * 0.4;          // H value for the HSB scheme
        double S = 0.9, B = 0.9;                    // S and B for the HSB scheme

        return Color.getHSBColor((float) H, (float) S, (float) B);
    }

}
