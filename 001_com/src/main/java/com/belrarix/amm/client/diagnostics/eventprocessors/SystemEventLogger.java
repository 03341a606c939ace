/*
 * Turns each LOG_TRIGGER event into one system-log entry: the data point name, then one "name:
 * value" line per event value, stamped with the event time. It keeps no state of its own, so reset
 * does nothing and getDetails returns an empty string.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;
import com.belrarix.amm.client.diagnostics.datapoint.DataPointValue;

/**
 * Will just flush events to the system event log
 *
 */
public class SystemEventLogger implements IMonitorEventProcessor {
	private DataPointMonitor parent;

	public SystemEventLogger(DataPointMonitor parent) {
		this.parent = parent;
	}

	@Override
	public void parseEvent(MonitorEvent event) {
		switch (event.type) {
		case LOG_TRIGGER:
			StringBuilder sb = new StringBuilder();
			sb.append(parent.getDataPointName());
			
			for (DataPointValue value : event.values) {
				// Lines are separated with the platform's line separator, so the entry's line
				// breaks differ by operating system.
				sb.append(System.lineSeparator());
				sb.append(value.getName());
				sb.append(": ");
				sb.append(value.getCurrentValue());
			}
			
			parent.systemLog(getClass(), sb.toString(), event.timestamp);
			
			break;
		default:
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
