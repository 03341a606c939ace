/*
 * Keeps the latest state of each named data point value seen in RX events and shows it as a table,
 * with one row per name and seven fixed columns. RX events update one ValueFields record per name,
 * moving the current value and its colors into the previous slots when the value changes. LOSS
 * events only mark the data stale, and while it is stale every cell is drawn black on light gray
 * instead of in the value colors. Cells find their row by position in the HashMap and their column
 * by header name.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;
import com.belrarix.amm.client.diagnostics.datapoint.DataPointValue;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DataPointValueDisplay extends DefaultEventProcessorRows {


    public DataPointValueDisplay(DataPointMonitor parent) {
        super(parent);
    }

    /**
     * Keyed by value name; entries are added on first sight and removed only by reset.
     */
    private HashMap<String, ValueFields> fieldMap = new HashMap<>();
    /**
     * Starts false, so cells stay gray until the first RX event arrives; reset does not change it.
     */
    private boolean valuesUpToDate = false;

    @Override
    public void parseEvent(MonitorEvent event) {
        switch (event.type) {
            case RX:
                if (event.values != null) {
                    for (DataPointValue value : event.values) {
                        ValueFields field = fieldMap.get(value.getName());

                        // A record is created even for a null value, so the name gets a row with
                        // empty cells.
                        if (field == null) {
                            field = new ValueFields();
                            fieldMap.put(value.getName(), field);
                        }

                        // A null value changes nothing: no update time, counts or colors are
                        // written.
                        if (value.getCurrentValue() != null) {
                            // The first non-null value also counts as a change, because
                            // currentValue starts null; the previous value stays null and
                            // numChanges becomes 1.
                            if (!value.getCurrentValue().equals(field.currentValue)) {
                                field.previousValue = field.currentValue;
                                field.previousValueForegroundColor = field.currentValueForegroundColor;
                                field.previousValueBackgroundColor = field.currentValueBackgroundColor;
                                field.lastChangeTime = new Date(event.timestamp);

                                field.numChanges++;
                            }

                            // Counted on every non-null update, whether or not the value changed.
                            if (value.logTriggered()) {
                                field.numLogTriggers++;
                            }

                            field.currentValue = value.getCurrentValue();
                            field.currentValueForegroundColor = value.getCurrentForegroundColor();
                            field.currentValueBackgroundColor = value.getCurrentBackgroundColor();
                            field.lastUpdateTime = new Date(event.timestamp);
                        }
                    }
                }
                // Set even when the event carried no values, so any RX event ends the stale state
                // set by a LOSS.
                valuesUpToDate = true;
                dataUpdated();
                break;

            case LOSS:
                valuesUpToDate = false;
                dataUpdated();
                break;
        }
    }

    @Override
    public void reset() {
        fieldMap.clear();
        dataUpdated();
    }

    static final String NAME = "Name";
    static final String CURRENT_VALUE = "Current Value";
    static final String LAST_UPDATE = "Last Update";
    static final String PREVIOUS_VALUE = "Last Value";
    static final String LAST_CHANGE = "Last Change";
    static final String CHANGE_CNT = "Change Cnt";
    static final String LOG_TRIGGER_CNT = "Log Trigger Cnt";

    final static String[] columnNames = {NAME, CURRENT_VALUE, LAST_UPDATE, PREVIOUS_VALUE, LAST_CHANGE, CHANGE_CNT, LOG_TRIGGER_CNT};

    @Override
    public String getTableName() {
        return "ValueDisplay";
    }

    @Override
    public int getRowCount() {
        // An empty map still reports one row, so the table shows a placeholder filled with " - ".
        return fieldMap.isEmpty() ? 1 : fieldMap.size();
    }

    @Override
    protected int getProcessorColumnCount() {
        return columnNames.length;
    }

    /**
     * Values and colors switch on this name. A column past the end gets "N/A", which matches no
     * case, so the cell shows "N/A" or the default color.
     */
    @Override
    protected String getProcessorColumnName(int columnIndex) {
        if (columnIndex < getProcessorColumnCount()) {
            return columnNames[columnIndex];
        } else {
            return "N/A";
        }
    }

    @Override
    protected Object getProcessorValueAt(int rowIndex, int columnIndex) {
        if (fieldMap.isEmpty()) {
            return " - ";
        }

        Object res = "N/A";
        if (rowIndex < fieldMap.size()) {
            // Row order is HashMap iteration order and holds only while no new name is added.
            Map.Entry<String, ValueFields> entry = (Map.Entry<String, ValueFields>) fieldMap.entrySet().toArray()[rowIndex];

            String id = getProcessorColumnName(columnIndex);
            switch (id) {
                case NAME:
                    res = entry.getKey();
                    break;
                case CURRENT_VALUE:
                    res = entry.getValue().currentValue;
                    break;
                case LAST_UPDATE:
                    res = entry.getValue().lastUpdateTime;
                    break;
                case PREVIOUS_VALUE:
                    res = entry.getValue().previousValue;
                    break;
                case LAST_CHANGE:
                    res = entry.getValue().lastChangeTime;
                    break;
                case CHANGE_CNT:
                    res = entry.getValue().numChanges;
                    break;
                case LOG_TRIGGER_CNT:
                    res = entry.getValue().numLogTriggers;
                    break;
            }

        }
        return res;
    }

    @Override
    protected Color getProcessorBackgroundColorAt(int rowIndex, int columnIndex) {
        // Stale data overrides every cell's color, including cells that have none of their own.
        if (!valuesUpToDate) {
            return Color.LIGHT_GRAY;
        } else {
            Color color = null;

            if (rowIndex < fieldMap.size()) {
                Map.Entry<String, ValueFields> entry = (Map.Entry<String, ValueFields>) fieldMap.entrySet().toArray()[rowIndex];

                String id = getProcessorColumnName(columnIndex);
                // Only the two value columns carry their own color. Other columns, and values that
                // arrived without a color, use the superclass default.
                switch (id) {
                    case CURRENT_VALUE:
                        color = entry.getValue().currentValueBackgroundColor;
                        break;
                    case PREVIOUS_VALUE:
                        color = entry.getValue().previousValueBackgroundColor;
                        break;
                }
            }

            if (color == null) {
                color = super.getProcessorBackgroundColorAt(rowIndex, columnIndex);
            }
            return color;
        }
    }

    @Override
    protected Color getProcessorForegroundColorAt(int rowIndex, int columnIndex) {
        if (!valuesUpToDate) {
            return Color.BLACK;
        } else {
            Color color = null;

            if (rowIndex < fieldMap.size()) {
                Map.Entry<String, ValueFields> entry = (Map.Entry<String, ValueFields>) fieldMap.entrySet().toArray()[rowIndex];

                String id = getProcessorColumnName(columnIndex);
                switch (id) {
                    case CURRENT_VALUE:
                        color = entry.getValue().currentValueForegroundColor;
                        break;
                    case PREVIOUS_VALUE:
                        color = entry.getValue().previousValueForegroundColor;
                        break;
                }
            }

            if (color == null) {
                color = super.getProcessorForegroundColorAt(rowIndex, columnIndex);
            }
            return color;
        }
    }


    /**
     * Holds one row. Each value has matching color fields, so a previous value keeps the colors it
     * was shown with.
     */
    private class ValueFields {
        protected Object currentValue = null;
        protected Date lastUpdateTime = null;
        protected Object previousValue = null;
        protected Date lastChangeTime = null;
        protected int numChanges = 0;
        protected int numLogTriggers = 0;
        protected Color currentValueBackgroundColor = null;
        protected Color previousValueBackgroundColor = null;
        protected Color currentValueForegroundColor = null;
        protected Color previousValueForegroundColor = null;
    }
}
