/*
 * Describes one source of rows for the monitor table: its column layout, per-cell values and
 * colours, and a listener it is given for reporting row changes.
 */
package com.belrarix.amm.client.diagnostics;

import java.awt.Color;

public interface IMonitorTableItem {
    interface IMonitorTableRowsUpdateListener {
        void update(IMonitorTableItem updatedEntry);
    }
    String getTableName();
    String getColumnName(int columnIndex);
    int getRowCount();
    int getColumnCount();
    Object getValueAt(int rowIndex, int columnIndex);
    Color getBackgroundColorAt(int rowIndex, int columnIndex);
    Color getForegroundColorAt(int rowIndex, int columnIndex);
    void setUpdateListener(IMonitorTableRowsUpdateListener listener);
}
