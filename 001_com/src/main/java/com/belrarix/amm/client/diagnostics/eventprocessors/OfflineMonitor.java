/*
 * Tracks whether a data point is online from its RX and LOSS events. Consecutive losses are
 * counted, and reaching the shared threshold marks the point offline; the next RX after that, or
 * the very first RX, marks it online again. Each transition is written to the parent's system log.
 * The counters and times appear as a four-column table row whose background colour reflects the
 * current loss run.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

import java.awt.Color;
import java.util.Date;

public class OfflineMonitor extends DefaultEventProcessorRow {
	/**
	 * Static, so setOfflineThreshold changes the threshold for every instance at once, including
	 * the colour rule below.
	 */
	private static int offlineThreshold = 3;
	
	private Date lastOfflineTime = null;
	private Date lastOnlineTime = null;
	private int offlineCnt = 0;
	private int lossCnt = 0;
	
	public OfflineMonitor(DataPointMonitor parent) {
		super(parent);
	}

	public static void setOfflineThreshold(int offlineThreshold) {
		OfflineMonitor.offlineThreshold = offlineThreshold;
	}

	@Override
	public void parseEvent(MonitorEvent event) {
		switch (event.type) {
		case RX:
			// Online is logged only when recovering from an offline state or on the first RX ever;
			// with threshold 3, two losses followed by an RX log nothing and just reset the run.
			if (lossCnt >= offlineThreshold || lastOnlineTime == null) {
				lastOnlineTime = new Date(event.timestamp);
				parent.systemLog(getClass(), "Datapoint [" + parent.getDataPointName() + "] is online", event.timestamp);
			}
			lossCnt = 0;
			dataUpdated();
			break;
		case LOSS:
			lossCnt++;
			// Equality rather than >= makes the offline transition count and log once per loss
			// run; a fourth or fifth loss keeps raising lossCnt silently.
			if (lossCnt == offlineThreshold) {
				lastOfflineTime = new Date(event.timestamp);
				offlineCnt++;
				parent.systemLog(getClass(), "Datapoint [" + parent.getDataPointName() + "] is offline", event.timestamp);
			}
			dataUpdated();
			break;
		default:
			break;
		}
	}

	@Override
	public void reset() {
		lastOfflineTime = null;
		lastOnlineTime = null;
		offlineCnt = 0;
		lossCnt = 0;
		dataUpdated();
	}
	
	final static String CURRENT_LOSS_CNT = "Current Loss Cnt";
	final static String LAST_OFFLINE_TIME = "Last Offline";
	final static String LAST_ONLINE_TIME = "Last Online";
	final static String OFFLINE_CNT = "Offline Cnt";

	final static String[] columnNames = { 
		CURRENT_LOSS_CNT, 
		LAST_OFFLINE_TIME, 
		LAST_ONLINE_TIME, 
		OFFLINE_CNT
	};
	
	@Override
	public String getTableName() {
		return "Offline Monitor";
	}

	@Override
	public String getProcessorColumnName(int columnIndex) {
		// Indexes at or past the column count give "N/A", which then matches no name in
		// getProcessorValueAt, so the value is null.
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
		
		// Values are matched by the column name resolved from the index, so the name constants and
		// the columnNames order must stay in step.
		if (id.equals(CURRENT_LOSS_CNT)) {
			return lossCnt;
		}
		if (id.equals(LAST_OFFLINE_TIME)) {
			return lastOfflineTime;
		}
		if (id.equals(LAST_ONLINE_TIME)) {
			return lastOnlineTime;
		}
		if (id.equals(OFFLINE_CNT)) {
			return offlineCnt;
		}

		return null;
	}
	
	@Override
	public Color getProcessorBackgroundColorAt(int columnIndex) {
		// Every column gets the same colour: white before any RX, green while receiving, yellow
		// for a loss run below the threshold, red once offline; with threshold 3, lossCnt 2 gives
		// yellow and 3 gives red.
		if (lossCnt == 0 && lastOnlineTime == null)
			return Color.WHITE;

		if (lossCnt == 0)
			return Color.GREEN;
		
		if (lossCnt < offlineThreshold)
			return Color.YELLOW;
		
		return Color.RED;
	}

}
