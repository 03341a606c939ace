/*
 * Counts runs of consecutive LOSS events and, when an RX ends a run, files the run length into one
 * of fifteen bins: lengths 1 to 14 each get their own bin, and 15 or more share the last. Each bin
 * also records the wall-clock time it was last used. The table row has one column for the current
 * run followed by one column per bin. getDetails renders the same data as indented text with each
 * bin's last-use time.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

import java.awt.Color;
import java.util.Date;

public class SequentialLossMonitor extends DefaultEventProcessorRow {
	private static final int NUM_BINS = 15;

	/**
	 * Length of the loss run in progress; it is zeroed when an RX closes the run.
	 */
	int currentLossCnt = 0;
	Bin lossBin = new Bin(NUM_BINS);

	public SequentialLossMonitor(DataPointMonitor parent) {
		super(parent);
	}

	@Override
	public void parseEvent(MonitorEvent event) {
		switch (event.type) {
		case LOSS:
			currentLossCnt++;
			dataUpdated();
			break;
		case RX:
			// An RX with no preceding losses changes nothing and sends no update.
			if (currentLossCnt != 0) {
				// A run of 20 losses lands in the last, open-ended "15+" bin.
				lossBin.addToBin(currentLossCnt);
				currentLossCnt = 0;
				dataUpdated();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void reset() {
		currentLossCnt = 0;
		// A fresh Bin replaces the old one, which clears counts and last-use times together.
		lossBin = new Bin(NUM_BINS);
		dataUpdated();
	}

	@Override
	public String getDetails(String lineAppend) {
		StringBuilder sb = new StringBuilder();

		sb.append(lineAppend);
		sb.append(getTableName());
		sb.append(":\n");

		// Only the static columns are printed here; bins follow in their own loop so their
		// timestamps can be included.
		for (int i = 0; i < staticColumnNames.length; i++) {
			sb.append(lineAppend);
			sb.append("  ");
			sb.append(getProcessorColumnName(i));
			sb.append(":\n");

			sb.append(lineAppend);
			sb.append("    ");
			sb.append(getProcessorValueAt(i));
			sb.append("\n");
		}

		for (int i = 0; i < lossBin.getNumBins(); i++) {
			sb.append(lineAppend);
			sb.append("  ");
			sb.append("Bin ");
			sb.append(lossBin.getBinName(i));
			sb.append(": ");
			sb.append(lossBin.getBinCount(i));
			sb.append(" @ ");
			// This is the wall-clock time taken in addToBin, not the timestamp of the event that
			// closed the run.
			sb.append(DefaultEventProcessorRows.Util.getTimeText(lossBin.getLastBinUsage(i), true));
			sb.append("\n");
		}

		return sb.toString();
	}

	final static String CURRENT_LOSS_CNT = "Current Loss Cnt";

	final static String[] staticColumnNames = { CURRENT_LOSS_CNT };

	@Override
	public String getTableName() {
		return "Sequential Loss";
	}

	@Override
	public String getProcessorColumnName(int columnIndex) {
		if (columnIndex >= getProcessorColumnCount())
			return "N/A";

		if (columnIndex < staticColumnNames.length)
			return staticColumnNames[columnIndex];

		// Bin columns are labelled "Bin" plus the bin name, so index 1 becomes "Bin1" and index 15
		// becomes "Bin15+".
		return "Bin" + lossBin.getBinName(columnIndex - staticColumnNames.length);
	}

	@Override
	public int getProcessorColumnCount() {
		return staticColumnNames.length + lossBin.getNumBins();
	}

	@Override
	public Object getProcessorValueAt(int columnIndex) {
		if (columnIndex >= getProcessorColumnCount())
			return null;

		String id = getProcessorColumnName(columnIndex);

		if (id.equals(CURRENT_LOSS_CNT))
			return currentLossCnt;

		// Any index past the static columns maps to bin index columnIndex minus one.
		return lossBin.getBinCount(columnIndex - staticColumnNames.length);

	}

	@Override
	public Color getProcessorBackgroundColorAt(int columnIndex) {
		Object o = getProcessorValueAt(columnIndex);

		// Any nonzero count, whether the current run or a bin, shows yellow; zero and non-Integer
		// values fall back to the parent's colour.
		if (o instanceof Integer) {
			Integer value = (Integer) o;
			if (value != 0)
				return Color.YELLOW;
		}

		return super.getProcessorBackgroundColorAt(columnIndex);
	}

	private static class Bin {
		private class BinData {
			int minInterval;
			int maxInterval;
			int binCnt = 0;

			Date lastUseTimestamp = null;
		}

		private BinData[] bins;

		/**
		 * Bin i covers exactly the value i+1, and the last bin's maximum is set to -1 to mark it
		 * open-ended; binCount must be at least one.
		 */
		public Bin(int binCount) {
			bins = new BinData[binCount];
			int binInterval = 1;

			for (int i = 0; i < binCount; i++) {
				bins[i] = new BinData();

				bins[i].minInterval = bins[i].maxInterval = binInterval;

				binInterval++;
			}

			bins[binCount - 1].maxInterval = -1;
		}

		public int getNumBins() {
			return bins.length;
		}

		public String getBinName(int bin) {
			if (bin >= getNumBins())
				return null;
			// Names are "15+" for the open-ended bin, "3" for a single value, and "min-max" for a
			// range.
			if (bins[bin].maxInterval == -1) {
				return bins[bin].minInterval + "+";
			}
			if (bins[bin].minInterval == bins[bin].maxInterval) {
				return bins[bin].minInterval + "";
			}
			return bins[bin].minInterval + "-" + bins[bin].maxInterval;
		}

		public int getBinCount(int bin) {
			if (bin >= getNumBins())
				return 0;
			return bins[bin].binCnt;
		}

		public Date getLastBinUsage(int bin) {
			if (bin >= getNumBins())
				return null;
			return bins[bin].lastUseTimestamp;
		}

		/**
		 * Add the given value to its corresponding bin
		 * 
		 * @param value
		 *            The value
		 * @return true if the value was added
		 */
		public boolean addToBin(int value) {
			for (int i = 0; i < getNumBins(); i++) {
				// The first matching bin wins; a value below 1 matches none, so nothing is counted
				// and false is returned.
				if (value >= bins[i].minInterval
						&& (value <= bins[i].maxInterval || bins[i].maxInterval == -1)) {
					bins[i].lastUseTimestamp = new Date();
					bins[i].binCnt++;
					return true;
				}
			}
			return false;
		}
	}
}
