/*
 * Counts received and lost messages for one data point and shows them in one table row with their
 * latest times and a loss rate. RX and LOSS events each bump a counter, record the event's
 * timestamp and notify the table; reset clears it all. Cells are colored by how recently the last
 * loss occurred.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

import java.awt.Color;
import java.util.Date;

public class LossMonitor extends DefaultEventProcessorRow {

	private Date lastRxTime = null;
	private Date lastLossTime = null;
	private int rxCnt = 0;
	private int lossCnt = 0;
	
	public LossMonitor(DataPointMonitor parent) {
		super(parent);
	}
	
	/**
	 * Loss rate over all outcomes: 5 losses and 95 RX give 5 / 100 * 100 = 5.0. With no losses the
	 * result is 0.0, which also covers the case of no events at all.
	 */
	public double getPER() {
		if (0 == lossCnt) {
			return 0.0;
		}
		return (lossCnt / (double) (rxCnt + lossCnt)) * 100.0;		
	}

	@Override
	public void parseEvent(MonitorEvent event) {
		switch(event.type) {
		case RX:
			rxCnt++;
			lastRxTime = new Date(event.timestamp);
			dataUpdated();
			break;
		case LOSS:
			lossCnt++;
			lastLossTime = new Date(event.timestamp);
			dataUpdated();
			break;
		default:
			break;
		}
	}

	@Override
	public void reset() {
		lastRxTime = null;
		lastLossTime = null;
		rxCnt = 0;
		lossCnt = 0;
		dataUpdated();
	}
	
	static final String RX_CNT = "RX Cnt";
	static final String LAST_RX_TIME = "Last RX";
	static final String LOSS_CNT = "Loss Cnt";
	static final String LAST_LOSS_TIME = "Last Loss";
	static final String PACKET_ERROR_RATE = "PER";
	
	static final String[] columnNames = { RX_CNT, LAST_RX_TIME, LOSS_CNT, LAST_LOSS_TIME, PACKET_ERROR_RATE };

	@Override
	public String getTableName() {
		return "Loss Monitor";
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
		if (id.equals(LOSS_CNT)) {
			return lossCnt;
		}	
		if (id.equals(LAST_LOSS_TIME)) {
			return lastLossTime;
		}	
		if (id.equals(PACKET_ERROR_RATE)) {
			// Example: 5.0 prints as " 5.00 %", while 100 widens the field to "100.00 %".
			return String.format("%5.2f %%", getPER());
		}
		return null;
	}

	@Override
	public Color getProcessorBackgroundColorAt(int columnIndex) {
		// Colored from the last loss time only; RX events never change the color.
		return getBackgroundColorFromLastFailure(lastLossTime);
	}

}
