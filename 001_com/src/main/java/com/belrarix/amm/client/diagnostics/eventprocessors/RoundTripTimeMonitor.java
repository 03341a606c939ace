/*
 * Measures the delay between the latest TX event and each RX event. An RX that follows any TX
 * computes the last round trip in milliseconds and adds it to a running sum and count, from which
 * the average is taken. Four columns show both times and both round trips, the latter converted to
 * seconds.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

import java.util.Date;

public class RoundTripTimeMonitor extends DefaultEventProcessorRow {

	private Date lastTxTime = null;
	private Date lastRxTime = null;
	private long lastRoundTrip;
	/**
	 * Accumulated as a float, so the average loses precision once the sum grows large.
	 */
	private float roundTripSummation;
	private int roundTripCnt;

	public RoundTripTimeMonitor(DataPointMonitor parent) {
		super(parent);
	}

	private void updateRoundTrip() {
		// lastTxTime is not cleared after use, so several RX events after one TX each measure from
		// that same TX; TX at 1000 ms and RX at 1250 and 1600 ms give 250 and 600 ms.
		lastRoundTrip = lastRxTime.getTime() - lastTxTime.getTime();
		roundTripSummation += lastRoundTrip;
		roundTripCnt++;
	}

	private float getAvgRoundTrip() {
		if (roundTripCnt == 0)
			return 0;
		// Result is in milliseconds; with no samples it returns 0 instead of dividing by zero.
		return roundTripSummation / roundTripCnt;
	}

	@Override
	public void parseEvent(MonitorEvent event) {
		switch (event.type) {
		case TX:
			lastTxTime = new Date(event.timestamp);
			dataUpdated();
			break;
		case RX:
			lastRxTime = new Date(event.timestamp);
			if (lastTxTime != null)
				updateRoundTrip();
			dataUpdated();
			break;
		default:
			break;
		}
	}

	@Override
	public void reset() {
		lastTxTime = null;
		lastRxTime = null;
		lastRoundTrip = 0;
		roundTripSummation = 0;
		roundTripCnt = 0;
		dataUpdated();
	}

	final static String LAST_TX_TIME = "Last TX";
	final static String LAST_RX_TIME = "Last RX";
	final static String LAST_ROUNDTRIP = "Last Roundtrip";
	final static String AVG_ROUNDTRIP = "Avg Roundtrip";

	final static String[] columnNames = { LAST_TX_TIME, LAST_RX_TIME, LAST_ROUNDTRIP,
			AVG_ROUNDTRIP };

	@Override
	public String getTableName() {
		return "Round Trip Time";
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
		
		if (id.equals(LAST_TX_TIME)) {
			return lastTxTime;
		}
		if (id.equals(LAST_RX_TIME)) {
			return lastRxTime;
		}
		if (id.equals(LAST_ROUNDTRIP)) {
			// Milliseconds become seconds for display, e.g. 1234 ms shows as "1.234s".
			return String.format("%5.3fs", lastRoundTrip/1000.0f);
		}
		if (id.equals(AVG_ROUNDTRIP)) {
			return String.format("%5.3fs", getAvgRoundTrip()/1000.0f);
		}

		return null;
	}

}
