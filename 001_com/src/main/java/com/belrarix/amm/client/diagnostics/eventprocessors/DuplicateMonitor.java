/*
 * Counts received and duplicate reports for one data point and shows them in one table row with
 * their latest times and a duplicate rate. RX and DUPLICATE events each bump a counter, stamp the
 * event time and notify the table; reset clears everything. Cells turn red or yellow by how
 * recently the last duplicate arrived.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

import java.awt.Color;
import java.util.Date;

public class DuplicateMonitor extends DefaultEventProcessorRow {

	private Date lastRxTime = null;
	private Date lastDuplicateTime = null;
	private int rxCnt = 0;
	private int duplicateCnt = 0;
	
	public DuplicateMonitor(DataPointMonitor parent) {
		super(parent);
	}
	
	@Override
	public void parseEvent(MonitorEvent event) {
		switch(event.type) {
		case RX:
			rxCnt++;
			// The time is taken from the event's own millisecond timestamp, not from when the
			// event is processed.
			lastRxTime = new Date(event.timestamp);
			dataUpdated();
			break;
		case DUPLICATE:
			duplicateCnt++;
			lastDuplicateTime = new Date(event.timestamp);
			dataUpdated();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Duplicates are divided by RX count only, not by RX plus duplicates: 3 duplicates over 60 RX
	 * gives 5.0. Either count at zero gives 0.0, which also avoids dividing by zero.
	 */
	public double getPDR() {
		if (duplicateCnt == 0 || rxCnt == 0) {
			return 0.0;
		}
		return (duplicateCnt / (double) rxCnt) * 100.0;		
	}

	@Override
	public void reset() {
		lastRxTime = null;
		lastDuplicateTime = null;
		rxCnt = 0;
		duplicateCnt = 0;
		dataUpdated();
	}
	
	static final String RX_CNT = "RX Cnt";
	static final String LAST_RX_TIME = "Last RX";
	static final String DUPLICATE_CNT = "Duplicate Cnt";	
	static final String  LAST_DUPLICATE_TIME = "Last Duplicate";
	static final String PACKET_DUPLICATE_RATE = "PDR";
	
	static final String[] columnNames = { RX_CNT, LAST_RX_TIME, DUPLICATE_CNT, LAST_DUPLICATE_TIME, PACKET_DUPLICATE_RATE };

	@Override
	public String getTableName() {
		return "Duplicates";
	}

	@Override
	public String getProcessorColumnName(int columnIndex) {
		if (columnIndex < getProcessorColumnCount()) {
			return columnNames[columnIndex];
		}
		return "N/A";
	}

	@Override
	public int getProcessorColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getProcessorValueAt(int columnIndex) {
		String id = getProcessorColumnName(columnIndex);
		if (id.equals(RX_CNT)) {
			return rxCnt;
		}					
		if (id.equals(LAST_RX_TIME)) {
			return lastRxTime;
		}	
		if (id.equals(DUPLICATE_CNT)) {
			return duplicateCnt;
		}	
		if (id.equals(LAST_DUPLICATE_TIME)) {
			return lastDuplicateTime;
		}	
		if (id.equals(PACKET_DUPLICATE_RATE)) {
			// Two decimals in a five-wide field, so 5.0 shows as " 5.00 %".
			return String.format("%5.2f %%", getPDR());
		}
		return null;
	}

	@Override
	public Color getProcessorBackgroundColorAt(int columnIndex) {
		return getBackgroundColorFromLastFailure(lastDuplicateTime);
	}

}
