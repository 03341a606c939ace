/*
 * Turns LOG_TRIGGER events into a log record: each value's name and current value become one
 * field, and the list goes to the parent's dataLog with the event timestamp. Other event types are
 * ignored, and no state is kept, so reset does nothing and getDetails returns an empty string.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;
import com.belrarix.amm.client.diagnostics.datapoint.DataPointValue;
import com.belrarix.amm.client.logging.ILogField;
import com.belrarix.amm.client.logging.LogField;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataEventLogger implements IMonitorEventProcessor {
    private static final Logger log = LoggerFactory.getLogger(DataEventLogger.class);

    private DataPointMonitor parent;

    public DataEventLogger(DataPointMonitor parent) {
        this.parent = parent;
    }

    @Override
    public void parseEvent(MonitorEvent event) {
        switch (event.type) {
            case LOG_TRIGGER:
                // An event without values is logged as a warning and produces no record.
                if (event.values == null) {
                    log.warn("Cannot run DataEventLogger with no values!");
                    return;
                }

                List<ILogField> fields = new ArrayList<>();
                for (DataPointValue value : event.values) {
                    fields.add(new LogField(value.getName(), value.getCurrentValue()));
                }

                parent.dataLog(fields, event.timestamp);
                break;
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public String getDetails(String lineAppend) {
        return "";
    }
}
