/*
 * Keeps telegram transports as rows of a Swing table and also serves them as a telegram
 * repository. Incoming transports arrive through receive, receiveStatusUpdate or addTransport.
 * Each is matched by its transport UID to an existing row, which it updates, or else appended as a
 * new row numbered one past the last row. Every row sits in an unfiltered list and in lookup maps
 * by string id and by row number, and the rows matching the current filter are copied into a
 * second list that the table reads by row index. The list can be capped at a maximum size, sorted,
 * exported to and imported from CSV, and appended to a CSV file at intervals by a Swing timer.
 */
package com.belrarix.amm.client.telegram;

import com.belrarix.amm.client.logging.FileLogger;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramListModel extends AbstractTableModel implements ITelegramRepository {

    /**
     * Passed to setViewMode, which stores it on the GenericTransportRowEntry class itself, so it
     * applies to the rows of every model at once.
     */
    public enum ViewMode {
        RawHexView, TextView
    }

    private static Logger log = LoggerFactory.getLogger(TelegramListModel.class);
    private static final long serialVersionUID = 1L;
    /**
     * Rows by string id, used to find the row that a later transport with the same UID updates;
     * rows with a null or empty id are never stored here.
     */
    private HashMap<String, IRowEntry> rowEntries = null;
    /**
     * Rows by row number, used by the repository methods that take a row id; a second row with the
     * same number replaces the first one here.
     */
    private HashMap<Integer, IRowEntry> rowNoToRows = null;
    /**
     * All rows, oldest first until sortAscending reorders them; trimming removes rows from the
     * front.
     */
    private LinkedList<IRowEntry> rows = null;
    /**
     * The rows that pass listFilter, in the same order as rows; the table's row indexes are
     * positions in this list.
     */
    private ArrayList<IRowEntry> filteredRows = null;
    /**
     * Row limit; zero or below, the default -1 included, means no limit.
     */
    private int maxRows = -1;
    private ITelegramListFilter listFilter = null;
    /**
     * Newest row already written by autoSave, so the next run starts just after it.
     */
    private IRowEntry lastAutoSavedRow = null;
    private FileLogger autoSaveLogger = null;
    private boolean useFilteredListForAutoSave = false;
    private Timer autoSaveTimer = null;

    /**
     * clear() creates the empty lists and maps, so every other method can assume they are
     * non-null.
     */
    public TelegramListModel() {
        clear();
    }

    public TelegramListModel(int maxRows) {
        this();
        setMaxRows(maxRows);
    }

    public void setTelegramListFilter(ITelegramListFilter listFilter) {
        this.listFilter = listFilter;
        if (listFilter != null) {
            log.debug("Telegram list filter set {}", listFilter.getFilterName());
        } else {
            log.debug("No telegram list filter set");
        }
        updateFiltering();
    }

    /**
     * Being final, it cannot be overridden, so the constructor that calls it always runs this
     * version. A lower limit is not applied at once: the excess is trimmed on the next added row
     * or on an explicit limitListToMaxRows call.
     */
    public final void setMaxRows(int maxRows) {
        log.debug("Max rows set to {}", maxRows);
        this.maxRows = maxRows;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public int[] columnWidths() {
        return GenericTransportRowEntry.getColumnWidths();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public String getColumnName(int column) {
        return GenericTransportRowEntry.getColumnHeader(column);
    }

    /**
     * Appends a new row for the transport and returns false only for a null transport. The row
     * number is one past the last row's number, or 0 for an empty list; for example, with the last
     * row at 7 the new row gets 8 and, when no id is given, instantiateRowEntry receives the id
     * "8".
     */
    private boolean addTelegram(String id, IGenericTelegramTransport transport, boolean fireTableEvent) {
        if (transport == null) {
            log.warn("Cannot add null transport");
            return false;
        }

        int rowId = 0;
        if (rows.peekLast() != null) {
            rowId = rows.peekLast().getRowNo() + 1;
        }
        if (id == null || id.isEmpty()) {
            // If transport is of unknown type, ID is set string representing the row ID.
            id = Integer.toString(rowId);
        }

        // The base instantiateRowEntry builds the row from rowId and transport only, so the id
        // passed here matters only to subclasses that override it.
        return addRowEntry(instantiateRowEntry(id, transport, rowId), fireTableEvent);
    }

    /**
     * Adds the row under lock, trims to maxRows, and then fires an insert event at the row's
     * position in filteredRows. No event is fired when the filter hides the row or when the trim
     * has already removed it. Import passes false and fires one data-changed event at the end
     * instead.
     */
    private boolean addRowEntry(IRowEntry row, boolean fireTableEvent) {
        if (row == null) {
            log.warn("Cannot add null row entry");
            return false;
        }

        addRowEntry(row);
        // Trimming runs before the index lookup, so the inserted index refers to the list after
        // old rows were removed, and the delete event comes before the insert event.
        limitListToMaxRows(fireTableEvent);
        if (fireTableEvent) {
            int index = filteredRows.indexOf(row);
            if (-1 != index) {
                log.trace("Calling fireTableRowsInserted() for row index {}", index);
                fireTableRowsInserted(index, index);
            }
        } else {
            log.trace("fireTableEvent not set when adding row entry");
        }
        return true;
    }

    /**
     * Registers the row in both maps and in the unfiltered list, and in filteredRows only if no
     * filter is set or the filter accepts it. A repeated id replaces the map entry but leaves the
     * older row in the lists.
     */
    private synchronized void addRowEntry(IRowEntry row) {
        String id = row.getId();
        if (id == null || id.isEmpty()) {
            log.warn("Adding telegram with row no {}, but no id set!", row.getRowNo());
        } else {
            log.trace("Adding telegram with row no {} and string id {}", row.getRowNo(), id);
            if (id != null) {
                rowEntries.put(id, row);
            }
        }
        rowNoToRows.put(row.getRowNo(), row);
        rows.addLast(row);

        // Check whether it is within filter or not
        if (listFilter != null && !listFilter.doesMatchFilter(row)) {
            log.debug("Telegram with row no {} not visible due to filter {}", row.getRowNo(), listFilter.getFilterName());
        } else {
            filteredRows.add(row);
            log.trace("Telegram with row no {} is shown in filtered list", row.getRowNo());
        }
    }

    /**
     * Factory for new rows, called with a null id and transport during import. Subclasses can
     * override it to supply other row types, and a null return makes import skip the line.
     */
    protected IRowEntry instantiateRowEntry(String id, IGenericTelegramTransport transport, int rowId) {
        return new GenericTransportRowEntry(rowId, transport);
    }

    /**
     * Uses the id to choose between adding and updating. A null id is rejected with false, an
     * empty or unknown id adds a new row, and a known id with a non-null transport updates that
     * row and fires an update event at its visible index. Every call past the null check returns
     * true, also when a null transport adds nothing or when row.update fails.
     */
    protected synchronized boolean updateTelegramStatus(String id, IGenericTelegramTransport transport) {

        if (id == null) {
            log.warn("Cannot update telegram status when id is null");
            return false;
        }

        // If id is empty, create new row for every transaction
        IRowEntry row = null;
        if (!id.isEmpty()) {
            row = rowEntries.get(id);
        }
        if (row == null) { // create new row
            addTelegram(id, transport, true);
        } else if (transport != null) { // add transport message to existing row

            log.trace("Updating telegram with row no {} and id {}", row.getRowNo(), id);
            if (row.update(transport)) {

                int index = filteredRows.indexOf(row);
                if (-1 != index) {
                    fireTableRowsUpdated(index, index);
                    log.trace("fireTableRowsUpdated() for row index {}", index);
                }
            } else {
                log.warn("Failed updating telegram with row no {} and id {}", row.getRowNo(), id);
            }
        }
        return true;
    }

    /**
     * Limits the list to the maximum number of rows, if this is specified.
     * @param fireTableEvent If set to true, {@link #fireTableRowsDeleted(int, int)} is called.
     * @return True, if rows have been deleted.
     */
    public boolean limitListToMaxRows(boolean fireTableEvent) {
        // Counts the visible rows before trimming, so the difference tells how many filtered rows
        // went, which can be fewer than all removed rows. For example, trimming 3 rows of which 1
        // was hidden by the filter gives rowsDeleted 3 and visibleDeleted 2.
        int visibleBefore = filteredRows.size();
        int rowsDeleted = limitRows();
        int visibleDeleted = visibleBefore - filteredRows.size();

        if (rowsDeleted > 0) {
            log.trace("Telegram list limit reached. {} rows have been removed. Max rows limit is {}", rowsDeleted, maxRows);
            if (fireTableEvent && visibleDeleted > 0) {
                // The event reports the removed visible rows as view indexes 0 to visibleDeleted - 1.
                fireTableRowsDeleted(0, visibleDeleted - 1);
                log.trace("fireTableRowsDeleted() for row index 0-{}", visibleDeleted - 1);
            }
        }
        return rowsDeleted > 0;
    }

    /**
     * Removes the oldest rows from all lists and maps until at most maxRows remain; with 101 rows
     * and a limit of 100, one row goes. A row's id entry is removed only when both its transport
     * and its id are non-null.
     */
    private synchronized int limitRows() {
        int rowsDeleted = 0;
        while (maxRows > 0 && getRealRowCount() > maxRows) {
            IRowEntry removed = rows.removeFirst();
            filteredRows.remove(removed);
            rowNoToRows.remove(removed.getRowNo());
            if (removed.getTransport() != null && removed.getId() != null) {
                rowEntries.remove(removed.getId());
            }
            rowsDeleted++;
        }
        return rowsDeleted;
    }

    @Override
    public int getColumnCount() {
        return GenericTransportRowEntry.getNoOfColumns();
    }

    @Override
    public int getRowCount() {
        // The table sees only filtered rows; getRealRowCount gives the full count.
        return filteredRows.size();
    }

    /**
     *
     * Get the number of un-filtered rows
     *
     * @return Number of un-filtered rows
     */
    public int getRealRowCount() {
        return rows.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Indexes outside filteredRows give null instead of throwing.
        Object res = null;
        if (filteredRows.size() > rowIndex && rowIndex >= 0) {
            IRowEntry rowEntry = filteredRows.get(rowIndex);
            res = rowEntry.getData(columnIndex);
        }
        return res;
    }

    /**
     * Colors come from the row at the given view index, which is a position in filteredRows; an
     * index past its end gives null.
     */
    public Color getForegroundColorCode(int rowIndex, int columnIndex) {
        Color res = null;
        if (filteredRows.size() > rowIndex) {
            IRowEntry rowEntry = filteredRows.get(rowIndex);
            res = rowEntry.getForegroundColorCode(columnIndex);
        }
        return res;
    }

    public Color getBackgroundColorCode(int rowIndex, int columnIndex) {
        Color res = null;
        if (filteredRows.size() > rowIndex) {
            IRowEntry rowEntry = filteredRows.get(rowIndex);
            res = rowEntry.getBackgroundColorCode(columnIndex);
        }
        return res;
    }

    /**
     * Replaces the lists and maps with empty ones and tells listeners that all data changed.
     */
    private void clear() {
        resetLists();
        fireTableDataChanged();
    }

    private synchronized void resetLists() {
        rowEntries = new HashMap<>();
        rowNoToRows = new HashMap<>();
        rows = new LinkedList<>();
        filteredRows = new ArrayList<>();
        // Reset so that the next auto save starts from the first row of the new list.
        lastAutoSavedRow = null;
        log.debug("Telegram list cleared");
    }

    /**
     * Rebuilds filteredRows from rows under the current filter, then fires a full data-changed
     * event, because every visible index can shift.
     */
    private void updateFiltering() {
        if (listFilter != null) {
            log.debug("Updating filtering using filter {}", listFilter.getFilterName());
        } else {
            log.debug("Clearing all filtering");
        }
        updateFilterList();
        fireTableDataChanged();
    }

    /**
     * Keeps the order of rows in filteredRows, which limitListToMaxRows relies on when it reports
     * the removed visible rows as starting at index 0.
     */
    private synchronized void updateFilterList() {
        filteredRows.clear();
        for (IRowEntry entry : rows) {
            if (listFilter == null ? true : listFilter.doesMatchFilter(entry)) {
                filteredRows.add(entry);
            }
        }
    }

    /**
     * Maps a view index to the row's number; an index outside filteredRows gives -1.
     */
    public synchronized int getRowId(int rowIndex) {

        // Filtering applied
        if (rowIndex < 0 || rowIndex >= filteredRows.size()) {
            log.info("Cannot retrieve row id for row with index " + rowIndex);
            return -1;
        } else {
            IRowEntry rowEntry = filteredRows.get(rowIndex);
            log.trace("Fetched row id {}", rowEntry.getRowNo());
            return rowEntry.getRowNo();
        }
    }

    /**
     * Maps a row number back to its current view index, which is -1 both for unknown numbers and
     * for rows hidden by the filter.
     */
    public synchronized int getRowIndex(int rowId) {

        IRowEntry rowEntry = rowNoToRows.get(rowId);
        if (rowEntry != null) {
            return filteredRows.indexOf(rowEntry);
        } else {

            log.info("Cannot retrieve row index for row with id " + rowId);
            return -1;
        }
    }

    /**
     * Unknown row numbers give null; for a known row, whatever its getTransport returns is passed
     * on as it is.
     */
    private IGenericTelegramTransport getTelegramTransport(int rowId) {

        IRowEntry rowEntry = rowNoToRows.get(rowId);
        if (rowEntry != null) {
            log.trace("Fetched transport for row id {}", rowId);
            return rowEntry.getTransport();
        } else {
            log.warn("Cannot retrieve transport for row with id " + rowId);
            return null;
        }
    }

    /**
     * Finds the row number of the row stored under a string id, or -1 if there is none.
     */
    protected synchronized int getRowId(String uid) {
        IRowEntry rowEntry = rowEntries.get(uid);
        if (rowEntry != null) {
            log.trace("Fetched row id {}", rowEntry.getRowNo());
            return rowEntry.getRowNo();
        } else {
            log.warn("Failed to retrieve row id for transport with UID: {}", uid);
        }
        return -1;
    }

    /**
     * sortRows reorders rows, then updateFiltering rebuilds filteredRows in the new order, since
     * filteredRows is a separate list that sorting does not touch.
     */
    private void sortAscending() {
        log.debug("Sorting telegrams list ascending");
        sortRows();
        updateFiltering(); // re-filter sorted list
        fireTableDataChanged(); // Shows sorted telegrams list
    }

    private synchronized void sortRows() {
        // Collections.sort is stable and uses the rows' own natural ordering.
        Collections.sort(rows);
    }

    private int getListCount(boolean useFilteredList) {
        List<IRowEntry> listToUse = useFilteredList ? filteredRows : rows;
        return listToUse.size();
    }

    /**
     * Produces a CSV file from the telegram data table. Stops at the first
     * row that cannot be written.
     *
     * @param filePath Full path to the CSV file to create.
     * @param useFilteredList If true, filtered telegram list is used. Otherwise
     * unfiltered telegram list is used.
     * @return True, if the file was successfully created
     */
    private synchronized boolean exportTable(String filePath, boolean useFilteredList) {
        // Returns false for an empty list, for the first row that appendLogEntry rejects, and for
        // any IO error while writing or closing; rows written before a rejected row stay in the
        // file.
        boolean res = true;
        List<IRowEntry> listToUse = useFilteredList ? filteredRows : rows;
        if (listToUse.isEmpty()) {
            log.debug("List is empty. Nothing to export");
            return false;
        }
        FileLogger fileLogger = null;
        try {
            fileLogger = new FileLogger(filePath);
            fileLogger.setDoCloseLogFileBetweenLines(false, 0);
            for (IRowEntry row : listToUse) {
                if (!fileLogger.appendLogEntry(row)) {
                    log.warn("Row entry no {} returned invalid serialized string", row.getRowNo());
                    res = false;
                    break;
                }
            }

            if (res) {
                if (useFilteredList) {
                    log.debug("Successfully exported {} telegrams in filtered list using filter: {}", filteredRows.size(), String.valueOf(listFilter));
                } else {
                    log.debug("Successfully exported {} telegrams in un-filtered list", rows.size());
                }
            }
        } catch (IOException ex) {
            log.warn("IO exception when exporting file", ex);
            res = false;
        } finally {
            if (fileLogger != null) {
                try {
                    fileLogger.closeLogFile();
                } catch (IOException ex) {
                    log.warn("IO exception when closing file", ex);
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Sets up automatic saving of the telegram list using a CSV file. Only
     * incremental changes are saved as a new rows are added to the CSV file.
     *
     * @param filePath If this is not null, auto save can be on. If null, auto
     * save is off.
     * @param secInterval Number of seconds between each CSV file save.
     * @param maxFileSize Max CSV file size in bytes. Only applied if greater
     * than 0.
     * @param useFilteredList If true, filtered telegram list is used. Otherwise
     * unfiltered telegram list is used.
     * @return True, if auto save is actually on.
     */
    public boolean setupAutoSave(String filePath, int secInterval, long maxFileSize, boolean useFilteredList) {
        // Closes the earlier auto-save file and stops its timer before the new settings are
        // applied, so the old timer no longer fires.
        if (autoSaveLogger != null) {
            try {
                autoSaveLogger.closeLogFile();
            } catch (IOException ex) {
                log.warn("Failed closing log file", ex);
            }
        }
        if (autoSaveTimer != null) {
            autoSaveTimer.stop();
        }
        // Cleared so the new file receives the whole list on its first save, not only the rows
        // added after the last save to the old file.
        lastAutoSavedRow = null;
        // Auto save turns off for a null or empty path or for an interval of zero or less; both
        // references are then dropped.
        if (filePath == null || filePath.isEmpty() || secInterval <= 0) {
            log.trace("Auto save disabled");
            autoSaveLogger = null;
            autoSaveTimer = null;
            return false;
        } else {
            try {
                log.trace("Setting up auto save with interval {}, using {} list and file path: " + filePath, secInterval, useFilteredList ? "filtered" : "unfiltered");
                autoSaveLogger = new FileLogger(filePath);
                autoSaveLogger.setDoCloseLogFileBetweenLines(true, 2);
                if (maxFileSize > 0) {
                    autoSaveLogger.setMaxFileSize(maxFileSize);
                }
                useFilteredListForAutoSave = useFilteredList;
                ActionListener timeoutAction = new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        // javax.swing.Timer runs this on the event dispatch thread.
                        autoSave();
                    }
                };
                // The interval is in seconds, so 30 gives a delay of 30000 ms. The timer is not
                // started here: the autoSave call below writes the current rows at once, and its
                // restart starts the timer.
                autoSaveTimer = new Timer(secInterval * 1000, timeoutAction);
                autoSave();
                return true;
            } catch (IOException ex) {
                log.warn("Failed setting up autoSaveLogger", ex);
            }
        }
        return false;
    }

    /**
     * Appends the rows after lastAutoSavedRow to the file and restarts the timer, so each run
     * schedules the next. For example, if the last saved row sits at index 4 of 10, rows 5 to 9
     * are written. When that row is no longer in the list, for instance after it was trimmed,
     * filtered out or cleared, the whole list is written again from index 0.
     */
    private synchronized void autoSave() {
        log.trace("Checking auto save");
        if (autoSaveLogger == null) {
            log.warn("Cannot auto save when no FileLogger is set");
            return;
        }
        List<IRowEntry> listToUse = useFilteredListForAutoSave ? filteredRows : rows;
        if (listToUse.isEmpty()) {
            log.debug("List is empty. Nothing to auto save");
        } else {
            try {
                int indexToSave = 0;
                if (lastAutoSavedRow != null) {
                    indexToSave = listToUse.indexOf(lastAutoSavedRow);
                    if (indexToSave < 0) {
                        log.warn("lastAutoSavedRow is not in rows!");
                        indexToSave = 0;
                    } else {
                        indexToSave++;
                    }
                }
                if (indexToSave >= listToUse.size()) {
                    log.trace("Nothing new to auto save");
                }
                for (int row = indexToSave; row < listToUse.size(); row++) {
                    IRowEntry entry = listToUse.get(row);
                    autoSaveLogger.appendLogEntry(entry);
                    // lastAutoSavedRow moves with each written row, so an IOException part way
                    // through leaves it at the last row written before the failure.
                    lastAutoSavedRow = entry;
                }
            } catch (IOException ex) {
                log.warn("Failed auto saving telegram list: ", ex);
            }
        }
        // The restart also runs after an empty list or a failed write, so saving is tried again at
        // each interval.
        if (autoSaveTimer != null) {
            autoSaveTimer.restart();
        } else {
            log.error("Auto save timer is null. Cannot restart");
        }
    }

    /**
     * Subclasses with other row formats can override this header check together with
     * instantiateRowEntry.
     */
    protected boolean isValidDeserializableHeader(String header) {
        return GenericTransportRowEntry.isValidDeserializableHeader(header);
    }

    /**
     * Reads a CSV export back. The first line is the header, and each further line is trimmed,
     * split into one line per telegram and deserialized into a new row. Returns false for an empty
     * stream or an unrecognized header; with doClear the table is cleared as soon as a header line
     * exists, so an invalid header still leaves it empty. Rows are added without events, and one
     * data-changed event follows the loop.
     */
    public boolean importTable(FileInputStream input, boolean doClear) throws IOException {
        boolean result = false;
        log.debug("Attempting to import telegram list");

        // Closing the DataInputStream on exit also closes the given input stream. The reader
        // decodes with the platform default charset.
        try (DataInputStream in = new DataInputStream(input)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            int telegramsCounter = 0;
            String header;
            //Read File Line By Line
            if ((header = br.readLine()) != null) {
                if (doClear) {
                    clear(); // Clear current table model before importing
                }

                if (isValidDeserializableHeader(header)) {
                    log.debug("Importing serialized table with header: {}", header);
                    // Rows added to a table that already holds rows are numbered on from its last
                    // row, also where the file gives row numbers of its own.
                    boolean appending = !rows.isEmpty();

                    while ((strLine = br.readLine()) != null) {
                        strLine = strLine.trim();
                        List<String> lines;
                        try {
                            lines = splitLinesPerTelegram(strLine);
                        } catch (ProtocolPartException ex) {
                            log.warn("Failed splitting lines", ex);
                            // A line that cannot be split is imported whole.
                            lines = new ArrayList<>(1);
                            lines.add(strLine);
                        }
                        for (String line : lines) {
                            // Imported rows are numbered on from the last row in the table, or
                            // from 1 when the table is empty.
                            IRowEntry lastRow = rows.peekLast();
                            int rowNo = lastRow == null ? telegramsCounter + 1 : lastRow.getRowNo() + 1;
                            IRowEntry rowEntry = instantiateRowEntry(null, null, rowNo);
                            if (rowEntry == null) {
                                log.warn("RowEntry is null. Cannot deserialize line as Generic Transport Row Entry: {}", line);
                            } else if (rowEntry.deserialize(line, header)) {
                                if (appending && rowEntry instanceof GenericTransportRowEntry) {
                                    ((GenericTransportRowEntry) rowEntry).setRowNo(rowNo);
                                }
                                // Each added row passes through the maxRows limit, so a large
                                // import into a capped table keeps only the newest rows.
                                addRowEntry(rowEntry, false);
                                telegramsCounter++;
                                log.trace("Imported telegram with row no {}", rowEntry.getRowNo());
                            } else {
                                log.warn("Failed deserializing line as Generic Transport Row Entry: {}", line);
                            }
                        }
                    }
                    log.debug("Imported {} telegrams", Integer.toString(telegramsCounter));
                    result = true;
                    fireTableDataChanged();
                }
            } else {
                log.warn("No data received from BufferedReader when importing telegrams");
            }
        }
        log.debug("Result when importing telegrams list: " + Boolean.toString(result));
        return result;
    }

    /**
     * The mode is global to GenericTransportRowEntry. The structure event makes listeners rebuild
     * the columns before the data event refreshes the cells.
     */
    public void setViewMode(ViewMode viewMode) {
        log.debug("View mode set to {}", viewMode.toString());
        GenericTransportRowEntry.setViewMode(viewMode);
        fireTableStructureChanged();
        fireTableDataChanged();
    }

    /**
     * Splits a line with exactly five semicolon fields into one line per telegram found in the hex
     * of the fifth field, each copy with that field replaced by one telegram's hex; a fifth field
     * holding two telegrams yields two lines. Other lines are returned alone. Because String.split
     * drops trailing empty fields, a line ending in an empty fifth field counts as four fields.
     */
    protected List<String> splitLinesPerTelegram(String importedLine) throws ProtocolPartException {
        List<String> lines = new ArrayList<>(1);
        String[] parts = importedLine.split(";");
        if (parts.length == 5) {
            List<SmartAMMTelegramProtocol> telegrams = SmartAMMTelegramProtocol.getMultipleTelegrams(parts[4]);
            for (SmartAMMTelegramProtocol tg : telegrams) {
                lines.add(importedLine.replace(parts[4], tg.getToHexString()));
            }
        } else {
            lines.add(importedLine);
        }
        return lines;
    }

    @Override
    public int getTransportRowId(IGenericTelegramTransport transport) {
        if (transport == null) {
            log.warn("Cannot derive row ID for null transport");
            return -1;
        }
        // TODO: Handle transport agnostically
        String msgId = "";
        if (transport instanceof GenericTelegramTransportVer01) {
            try {
                msgId = ((GenericTelegramTransportVer01) transport).getTransportUID();
            } catch (ProtocolPartException ex) {
                log.warn("Could not derive transport UID: ", ex);
            }
        }
        return getRowId(msgId);
    }

    @Override
    public IGenericTelegramTransport getTransport(int rowId) {
        return getTelegramTransport(rowId);
    }

    @Override
    public synchronized List<IGenericTelegramTransport> getAllTransports() {
        // One entry per unfiltered row, in list order, each as the row returns it.
        List<IGenericTelegramTransport> myTgList = new ArrayList<>(rows.size());
        for (IRowEntry rowEntry : rows) {
            myTgList.add(rowEntry.getTransport());
        }
        return myTgList;
    }

    @Override
    public int getCurrentRowId() {
        log.warn("Current row id cannot be retrieved from the telegram list model directly");
        return -1;
    }

    @Override
    public boolean exportRepository(File fileToExport) {
        // Exports the unfiltered list; success means that exportTelegramList returned a file.
        return (null != exportTelegramList(fileToExport, false));
    }

    /**
     * Returns the written file, or null for an empty list, a null file, an unresolvable path or a
     * failed export. A name without the .csv ending gets it added, so "log" becomes "log.csv" in
     * the same directory, and the File returned is the renamed one.
     */
    public File exportTelegramList(File fileToExport, boolean useFilteredList) {
        if (getListCount(useFilteredList) == 0) {
            log.info("No data in telegrams list to export");
            return null;
        }

        if (fileToExport == null) {
            log.warn("Cannot export telegram repos to null file");
            return null;
        }

        // Check if filename have right ending
        String filename = fileToExport.getName();
        if (!filename.endsWith(".csv")) {
            filename = filename + ".csv";
            fileToExport = new File(fileToExport.getParentFile(), filename);
        }
        try {
            // exportTable writes to the canonical path; a failure to resolve it stops the export.
            filename = fileToExport.getCanonicalPath();
        } catch (IOException ex) {
            log.warn("Cannot export to invalid file: " + fileToExport.getAbsolutePath(), ex);
            return null;
        }

        log.debug("Exporting telegram repos list to file: " + filename);
        // Export data to CSV file
        if (exportTable(filename, useFilteredList)) {
            return fileToExport;
        } else {
            return null;
        }
    }

    @Override
    public boolean isRepositoryEmpty() {
        return (getListCount(false) == 0);
    }

    @Override
    public void sortRepository() {
        sortAscending();
    }

    @Override
    public void emptyRepository() {
        clear();
    }

    @Override
    public String getTelegramComment(int rowId) {
        // Not synchronized; an unknown row number gives an empty string.
        IRowEntry rowEntry = rowNoToRows.get(rowId);
        if (rowEntry != null) {
            return rowEntry.getComment();
        } else {
            log.info("Cannot retrieve comment for row with id " + rowId);
            return "";
        }
    }

    @Override
    public synchronized boolean setTelegramComment(int rowId, String comment, boolean append) {
        IRowEntry rowEntry = rowNoToRows.get(rowId);
        if (rowEntry != null) {
            if (!append || rowEntry.getComment() == null || rowEntry.getComment().isEmpty()) {
                // Insert comment
                log.debug("Comment inserted in row {}: {}", rowId, comment);
                rowEntry.setComment(comment);
            } else {
                log.debug("Comment appended in row {}: {}", rowId, comment);
                rowEntry.setComment(rowEntry.getComment() + "\n" + comment);
            }

            int index = filteredRows.indexOf(rowEntry);
            if (index != -1) {
                fireTableRowsUpdated(index, index);
                log.trace("fireTableRowsUpdated() for row index {}", index);
            } else {
                log.warn("Could not derive row index for rowEntry {}", rowId);
            }
            return true;
        } else {
            log.debug("No row entry {}. Cannot set comment {}", rowId, comment);
            return false;
        }
    }

    @Override
    public boolean addTransport(IGenericTelegramTransport transport) {
        // TODO: Handle transport agnostically
        String msgId = "";
        if (transport instanceof GenericTelegramTransportVer01) {
            try {
                msgId = ((GenericTelegramTransportVer01) transport).getTransportUID();
            } catch (ProtocolPartException ex) {
                log.warn("Could not derive transport UID: ", ex);
            }
        }
        boolean res = updateTelegramStatus(msgId, transport);

        // updateTelegramStatus returns false only for a null id.
        if (!res) {
            log.warn("Failed adding/updating transport with messageId {} in telegram list: {}", msgId, transport);
        }

        return res;
    }

    @Override
    public void receive(IGenericTelegramTransport transport) {
        // Both receive paths go through addTransport, so a status update is handled like a new
        // transport: it is matched by UID or appended.
        addTransport(transport);
    }

    @Override
    public void receiveStatusUpdate(IGenericTelegramTransport transport) {
        addTransport(transport);
    }

}
