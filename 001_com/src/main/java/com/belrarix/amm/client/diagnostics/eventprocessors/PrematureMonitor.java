/*
 * Counts PREMATURE events and remembers when the last one arrived, exposing both as a two-column
 * table row. Other event types are ignored and leave state unchanged. reset clears both values and
 * notifies listeners through dataUpdated.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

import java.awt.Color;
import java.util.Date;

public class PrematureMonitor extends DefaultEventProcessorRow {
	final static String PREMATURE_CNT = "Premature Cnt";
	final static String LAST_PREMATURE_TIME = "Last Premature";

	private Date lastPrematureTime = null;
	private int prematureCnt = 0;

	public PrematureMonitor(DataPointMonitor parent) {
		super(parent);
	}

	@Override
	public void parseEvent(MonitorEvent event) {
		switch (event.type) {
		case PREMATURE:
			prematureCnt++;
			// The event timestamp is in milliseconds, converted to a Date for display.
			lastPrematureTime = new Date(event.timestamp);
			dataUpdated();
			break;

		default:
			break;
		}

	}

	@Override
	public void reset() {
		lastPrematureTime = null;
		prematureCnt = 0;
		dataUpdated();
	}

	final static String[] columnNames = { PREMATURE_CNT, LAST_PREMATURE_TIME };

	@Override
	public String getTableName() {
		return "Premature";
	}

	@Override
	public String getProcessorColumnName(int columnIndex) {
		if (columnIndex < getProcessorColumnCount())
			return columnNames[columnIndex];
		return "N/A";
	}

	@Override
	public int getProcessorColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getProcessorValueAt(int columnIndex) {
		String id = getProcessorColumnName(columnIndex);
		
		// Lookup goes through the column name, so an out-of-range index resolves to "N/A" and
		// returns null.
		if (id.equals(PREMATURE_CNT)) {
			return prematureCnt;
		}
		if (id.equals(LAST_PREMATURE_TIME)) {
			return lastPrematureTime;
		}
		
		return null;
	}
	
	@Override
	public Color getProcessorBackgroundColorAt(int columnIndex) {
		// Every column shares one colour, chosen by the inherited helper from the time of the last
		// premature event.
		return getBackgroundColorFromLastFailure(lastPrematureTime);
	}
	
}
