/*
 * Base for event processors that also act as monitor table items. Every table starts with two
 * shared columns, logical device and data point name, taken from the parent monitor. The
 * subclass's columns follow, and column indexes for values and colors are shifted down by two
 * before reaching the subclass hooks. Subclasses call dataUpdated after changing state so the one
 * registered update listener can refresh the table. Backgrounds can be derived from the age of a
 * last failure time, and text color is chosen from background brightness.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.IMonitorTableItem;
import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DefaultEventProcessorRows implements IMonitorEventProcessor, IMonitorTableItem {

  	/**
  	 * 900,000 ms; a failure at most this old paints red.
  	 */
  	private static final long LAST_FAILURE_RED_THRESHOLD = 15 * 60 * 1000L; // 15 minutes (ms based)
  	/**
  	 * 3,600,000 ms; a failure older than the red limit but at most this old paints yellow.
  	 */
  	private static final long LAST_FAILURE_YELLOW_THRESHOLD = 60 * 60 * 1000L; // 60 minutes (ms based)
	
	protected DataPointMonitor parent;
	
	public DefaultEventProcessorRows(DataPointMonitor parent) {
		this.parent = parent;
	}
	
	@Override
	public String getDetails(String lineAppend) {
		StringBuilder sb = new StringBuilder();
		// One block per row, headed by table name and row number, with each column's name and
		// value on separate lines prefixed by lineAppend; Date values go through Util.autoFormat.
		for (int row = 0; row < getRowCount(); row++) {
			sb.append(lineAppend);
        	sb.append(getTableName());
        	sb.append(" [");
        	sb.append(row);
        	sb.append("]");
        	sb.append(":\n");
        	
        	for (int column = 0; column < getColumnCount(); column++) {
        		sb.append(lineAppend);
        		sb.append("  ");
        		sb.append(getColumnName(column));
        		sb.append(":\n");
        		sb.append(lineAppend);
        		sb.append("    ");
	            sb.append(Util.autoFormat(getValueAt(row, column)));
        		sb.append("\n");
        	}	
		}	
		
        return sb.toString();
	}

	protected abstract String getProcessorColumnName(int columnIndex);

	private IMonitorTableRowsUpdateListener updateListener = null;
	
	private static final String LOGICAL_DEVICE = "Logical Device";
	private static final String DATAPOINT = "Datapoint";
	private static final String[] sharedColumnNames = {LOGICAL_DEVICE, DATAPOINT};
	
	@Override
	public final String getColumnName(int columnIndex) {
		if (columnIndex < sharedColumnNames.length) {
			return sharedColumnNames[columnIndex]; // These common columns are always first
		}
		// Example: with the two shared columns, table column 3 is processor column 1, which for
		// LossMonitor is "Last RX".
		return getProcessorColumnName(columnIndex - sharedColumnNames.length);
	}
	
	protected abstract int getProcessorColumnCount();
	
	@Override
	public final int getColumnCount() {
		return sharedColumnNames.length + getProcessorColumnCount();
	}
	
	protected abstract Object getProcessorValueAt(int rowIndex, int columnIndex);

	@Override
	public final Object getValueAt(int rowIndex, int columnIndex) {
		// Stays "N/A" only if a shared column name matches neither case of the switch.
		Object res = "N/A";

		if (columnIndex < sharedColumnNames.length) {
			String id = getColumnName(columnIndex);
			// These common columns are always first
			switch (id) {
			case LOGICAL_DEVICE:
				res = parent.getLogicalDeviceName();
				break;
			case DATAPOINT:
				res = parent.getDataPointName();
				break;
			}
		} else {
			res = getProcessorValueAt(rowIndex, columnIndex - sharedColumnNames.length);
		}		
		
		return res;
	}
	
	@Override
	public void setUpdateListener(IMonitorTableRowsUpdateListener listener) {
		updateListener = listener;
	}
	
	protected void dataUpdated() {
		// Only one listener is kept, as setUpdateListener replaces any earlier one; with none set
		// the call does nothing.
		if (null != updateListener) {
			updateListener.update(this);
		}
	}

	protected Color getProcessorBackgroundColorAt(int rowIndex, int columnIndex) {
		return Color.WHITE;
	}
	
	@Override
	public final Color getBackgroundColorAt(int rowIndex, int columnIndex) {
		if (columnIndex < sharedColumnNames.length) {
			return Color.WHITE; // These common columns are always white
		}
		return getProcessorBackgroundColorAt(rowIndex, columnIndex - sharedColumnNames.length);
	}

	/**
	 * With a last failure in time we can return a few different background colors. Red is bad, yellow is warning and white means ok
	 * 
	 * @param lastFailureTime Null is interpreted as no last failure time
	 * @return the background color
	 */
	protected Color getBackgroundColorFromLastFailure(Date lastFailureTime) {
		if (lastFailureTime != null) {
			// Example: a failure 20 minutes ago gives 1,200,000 ms, above the red limit and within
			// the yellow one, so the cell is yellow; a time in the future gives a negative value
			// and counts as red.
			long timeSinceLastFailure = System.currentTimeMillis() - lastFailureTime.getTime();
			if (timeSinceLastFailure <= LAST_FAILURE_RED_THRESHOLD) {
				return Color.RED;
			} else if (timeSinceLastFailure <= LAST_FAILURE_YELLOW_THRESHOLD) {
				return Color.YELLOW;
			}
		}
		return Color.WHITE;
	}
	
	protected Color getTextColor(Color bg) {
		// Weighted brightness of the background: below 130 gives white text, otherwise black. Red
		// (255,0,0) gives about 125, so white text; yellow (255,255,0) gives about 246 and white
		// about 255, so black text.
		return Math.sqrt(bg.getRed() * bg.getRed() * .241 + bg.getGreen() * bg.getGreen() * .691 + bg.getBlue() * bg.getBlue() * .068) < 130 ? Color.WHITE : Color.BLACK;	
	}
	
	protected Color getProcessorForegroundColorAt(int rowIndex, int columnIndex) {
		Color bg = getProcessorBackgroundColorAt(rowIndex, columnIndex);
		return getTextColor(bg);
	}
	
	@Override
	public final Color getForegroundColorAt(int rowIndex, int columnIndex) {
		if (columnIndex < sharedColumnNames.length) {
			return Color.BLACK; // These common columns are always black
		}
		return getProcessorForegroundColorAt(rowIndex, columnIndex - sharedColumnNames.length);
	}
	
	public static class Util {
		/**
		 * Month, day and time without a year; the ms variant appends milliseconds after a colon.
		 */
		private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");
		private static final SimpleDateFormat dateFormatMs = new SimpleDateFormat("MM/dd HH:mm:ss:SSS");
		
		public static String getTimeText(Date timestamp, boolean ms) {
			if (null != timestamp) {
				if (ms) {
					return dateFormatMs.format(timestamp);
				}
				return dateFormat.format(timestamp);
			}
			// A null time shows as " - " instead of being formatted.
			return " - ";
		}
		
		/**
		 * Only Date values are rewritten, always with milliseconds; anything else, including null,
		 * is returned unchanged.
		 */
		public static Object autoFormat(Object o) {
			if (o instanceof Date) {
				return getTimeText(Date.class.cast(o), true);
			}
			return o;
		}
	}
	

}
