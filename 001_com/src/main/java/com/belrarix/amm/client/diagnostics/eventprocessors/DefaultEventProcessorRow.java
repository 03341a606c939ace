/*
 * Adapts the row-and-column table hooks of DefaultEventProcessorRows to processors that show
 * exactly one row: row-indexed calls drop the row index and forward to column-only methods that
 * subclasses implement. The text color of a cell follows from its own background through
 * getTextColor, so a subclass that only sets backgrounds still gets readable text.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointMonitor;

import java.awt.Color;

public abstract class DefaultEventProcessorRow extends DefaultEventProcessorRows {

	public DefaultEventProcessorRow(DataPointMonitor parent) {
		super(parent);
	}
	
	@Override
	public final int getRowCount() {
		return 1;
	}
	
	protected abstract Object getProcessorValueAt(int columnIndex);
	
	@Override
	protected final Object getProcessorValueAt(int rowIndex, int columnIndex) {
		return getProcessorValueAt(columnIndex);
	}
	
	public Color getProcessorBackgroundColorAt(int columnIndex) {
		return Color.WHITE;
	}
	
	@Override
	public Color getProcessorBackgroundColorAt(int rowIndex, int columnIndex) {
		return getProcessorBackgroundColorAt(columnIndex);
	}

	public Color getProcessorForegroundColorAt(int columnIndex) {
		Color bg = getProcessorBackgroundColorAt(columnIndex);
		return getTextColor(bg);
	}
	
	@Override
	public final Color getProcessorForegroundColorAt(int rowIndex, int columnIndex) {
		return getProcessorForegroundColorAt(columnIndex);
	}

}
