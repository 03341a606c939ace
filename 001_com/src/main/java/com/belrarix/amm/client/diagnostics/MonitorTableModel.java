/*
 * Shows several row sources as one Swing table by stacking each item's rows one after another in
 * the order they were added. The dummy item fixes the columns and the accepted item class. items
 * keeps the order and itemMap caches each item's row count; every row lookup walks items and sums
 * those counts to find which item owns a table row and which of its own rows it is. Items report
 * changes through update, and all table events are fired later on the Swing event thread.
 */
package com.belrarix.amm.client.diagnostics;

import com.belrarix.amm.client.diagnostics.eventprocessors.DefaultEventProcessorRows;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class MonitorTableModel extends AbstractTableModel implements IMonitorTable, IMonitorTableItem.IMonitorTableRowsUpdateListener {

    /**
     * Template item that supplies the column count and names, and whose class is the only one
     * addItem accepts; until it is set the table has no columns.
     */
    private IMonitorTableItem dummyItem;
    /**
     * Row count of each item as the model last saw it; the table size and every row offset come
     * from these cached values, not from live getRowCount calls.
     */
    private HashMap<IMonitorTableItem, Integer> itemMap = new HashMap<IMonitorTableItem, Integer>();
    /**
     * Order of the items, which decides where each item's block of rows starts.
     */
    private List<IMonitorTableItem> items = new ArrayList<IMonitorTableItem>();
    
    @Override
    public int getItemCount() {
        return itemMap.size();
    }
    
    @Override
    public int getRowCount() {
        if (itemMap.isEmpty()) {
            return 0;
        }
        
        // Sums the cached counts, so items with 3 and 2 rows give 5 table rows.
        int rowCount = 0;
        for (Integer value : itemMap.values()) {
            rowCount += value;
        }
        return rowCount;
    }

    @Override
    public String getColumnName(int columnIndex) {
        if (columnIndex >= getColumnCount()) {
            return null;
        }
        // With no template set the column count is 0, so the check above returns null before
        // dummyItem is used.
        return dummyItem.getColumnName(columnIndex);
    }

    @Override
    public int getColumnCount() {
        if (dummyItem == null) {
            return 0;
        }
        return dummyItem.getColumnCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex >= getRowCount() || columnIndex >= getColumnCount()) {
            return null;
        }
        // Example: item A has 3 rows and item B has 2; table row 4 belongs to B, whose block
        // starts at row 3, so B is asked for its row 1.
        IMonitorTableItem item = getItem(rowIndex);
        Object res = item.getValueAt(getItemIndex(item, rowIndex), columnIndex);
        return DefaultEventProcessorRows.Util.autoFormat(res);
    }

    public Color getBackgroundColorAt(int rowIndex, int columnIndex) {
        if (rowIndex >= getRowCount() || columnIndex >= getColumnCount()) {
            return null;
        }
        IMonitorTableItem item = getItem(rowIndex);
        return item.getBackgroundColorAt(getItemIndex(item, rowIndex), columnIndex);
    }
    
    public Color getForegroundColorAt(int rowIndex, int columnIndex) {
        if (rowIndex >= getRowCount() || columnIndex >= getColumnCount()) {
            return null;
        }
        IMonitorTableItem item = getItem(rowIndex);
        return item.getForegroundColorAt(getItemIndex(item, rowIndex), columnIndex);
    }
    
    @Override
    public Class<? extends IMonitorTableItem> getItemType() {
        return dummyItem.getClass();
    }

    @Override
    public void setItemType(IMonitorTableItem dummyRowEntry) {
        dummyItem = dummyRowEntry;
        // A structure change makes the JTable rebuild its columns from the new template.
        fireTableStructureChanged();
    }

    /**
     * Adds up the cached counts of the items before this one; returns -1 if the item is not in the
     * list. Matching uses equals, so of two equal items only the first is found.
     */
    private int getItemStartRowIndex(IMonitorTableItem item) {
        int index = 0;
        for (Iterator<IMonitorTableItem> iterator = items.iterator(); iterator.hasNext();) {
            IMonitorTableItem r = iterator.next();
            if (r.equals(item)) {
                return index;
            }
            index += itemMap.get(r);
        }
        return -1;
    }

    /**
     * Adds counts until the running total passes rowIndex; with counts 3 and 2, row 3 reaches only
     * 3 at A and 5 at B, so B is returned. Returns null past the last row.
     */
    private IMonitorTableItem getItem(int rowIndex) {
        int index = 0;
        for (Iterator<IMonitorTableItem> iterator = items.iterator(); iterator.hasNext();) {
            IMonitorTableItem r = iterator.next();
            index += itemMap.get(r);
            if (index > rowIndex) {
                return r;
            }
        }
        return null;

    }

    private int getItemIndex(IMonitorTableItem item, int rowIndex) {
        return rowIndex - getItemStartRowIndex(item);
    }

    @Override
    public void addItem(IMonitorTableItem item) {
        // Items of any other class than the template's are ignored, and the template must be set
        // before adding.
        if (item.getClass() != dummyItem.getClass()) {
           return;
        }
        final IMonitorTableItem addedItem = item;
        items.add(addedItem);
        itemMap.put(addedItem, addedItem.getRowCount());
        addedItem.setUpdateListener(this);
        
        // The event runs later on the Swing event thread and reads the item's start row and
        // current row count at that time.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                int rowIndex = getItemStartRowIndex(addedItem);
                fireTableRowsInserted(rowIndex, rowIndex + addedItem.getRowCount() - 1);
            }            
        });
    }

    @Override
    public void removeItem(IMonitorTableItem item) {
        final IMonitorTableItem removedItem = item;
        // start row must be known before the item leaves the list
        final int rowIndex = getItemStartRowIndex(removedItem);
        items.remove(removedItem);
        final Integer storedCount = itemMap.remove(removedItem);
        // Detaching stops further reports from this item, and update also skips items that are no
        // longer in itemMap.
        removedItem.setUpdateListener(null);
        
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Uses the row count that was stored, which the table's size was based on.
                fireTableRowsDeleted(rowIndex, rowIndex + storedCount - 1);
            }            
        });
        
    }

    @Override
    public void update(final IMonitorTableItem updatedItem) {
        // Refreshes the cached count on the Swing thread. If the count changed, the rows of all
        // later items shift, so the whole table is reported changed; otherwise only this item's
        // rows are repainted.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                int rowIndex = getItemStartRowIndex(updatedItem);
                Integer storedSize = itemMap.get(updatedItem);
                if (storedSize == null) {
                    return;
                }
                int currentSize = updatedItem.getRowCount();
                itemMap.put(updatedItem, currentSize);
                if (currentSize != storedSize) {
                    fireTableDataChanged();
                } else {
                    fireTableRowsUpdated(rowIndex, rowIndex + currentSize - 1);
                }
            }
        });
    }
    
        /**
         * Paints each cell in the colours its item supplies, converting view indices to model
         * indices because the table may be sorted. For a selected cell the background keeps its
         * hue and saturation but drops to 80% brightness, so brightness 1.0 becomes 0.8 and the
         * selection stays visible. Cells of other table models keep the default look.
         */
        public static class ColorCoderRenderer extends DefaultTableCellRenderer {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                TableModel m = table.getModel();
                if (m instanceof MonitorTableModel) {
                    MonitorTableModel model = (MonitorTableModel) m;
                    Color bg = model.getBackgroundColorAt(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
                    Color fg = model.getForegroundColorAt(table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
                    if (isSelected && bg != null) {
                        float[] hsbVals = Color.RGBtoHSB(bg.getRed(), bg.getGreen(), bg.getBlue(), null);
                        bg = Color.getHSBColor(hsbVals[0], hsbVals[1], 0.8f * hsbVals[2]);
                    }
                    c.setBackground(bg);
                    c.setForeground(fg);
                }
                return c;
            }
        }
}
