package com.belrarix.amm.client.production;

import au.com.bytecode.opencsv.CSVReader;

import com.belrarix.amm.common.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductionDatabaseLogImporter {
    private static Logger log = LoggerFactory.getLogger(ProductionDatabaseLogImporter.class);
    private static JSONParser jsonParser = new JSONParser();
    /**
     * The order matters because the first pattern that parses wins. SimpleDateFormat.parse(String)
     * ignores trailing text, so a short pattern placed earlier would accept a longer stamp and
     * silently drop its seconds or zone. Brackets are literal characters, so "[z]" matches a value
     * like "[UTC]".
     */
    private static final String[] dateFormatterStrings = {
        "yyyy.MM.dd HH:mm:ss:SSS [z]",
        "yyyy.MM.dd HH:mm:ss:SSS z",
        "yyyy.MM.dd HH:mm:ss:SSS",
        "yyyy.MM.dd HH:mm:ss [z]",
        "yyyy.MM.dd HH:mm:ss z",
        "yyyy.MM.dd HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss:SSS [z]",
        "yyyy-MM-dd HH:mm:ss:SSS z",
        "yyyy-MM-dd HH:mm:ss:SSS",
        "yyyy-MM-dd HH:mm:ss.SSS [z]",
        "yyyy-MM-dd HH:mm:ss.SSS z",
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss [z]",
        "yyyy-MM-dd HH:mm:ss z",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "dd-MM-yyyy HH:mm:ss",
        "dd-MM-yyyy HH:mm",
        "EEE MMM dd HH:mm:ss z yyyy"
    };
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * Shared by every parse in this class: getTimestamp reads this field, and setTimeZone and
     * adjustTimestamp overwrite it. The zone in force is whichever was set last, so the order of
     * setTimeZone calls decides how a time stamp without a zone is read.
     */
    private static TimeZone timeZone = utcTimeZone;

    /**
     * Set the timezone used when parsing time stamps of log entries. Falls
     * back to UTC when no timezone is given.
     *
     * @param timeZone - TimeZone set as default to convert time stamp to UTC.
     */
    public static void setTimeZone(TimeZone timeZone) {
        // The parameter shadows the field. A null argument means UTC, which callers rely on when
        // they pass a null default zone.
        if (timeZone == null) {
            log.debug("Using default UTC timezone");
            timeZone = utcTimeZone;
        }
        log.trace("Setting timezone to: {}", timeZone.getID());
        ProductionDatabaseLogImporter.timeZone = timeZone;
    }

    /**
     * Converts time stamps from string to Date object. Should rather be done
     * inside {@link ProductionLogEntry} in case of a Date.toString() (instead
     * of string as now), with timezone adjustments done externally.
     *
     * @param timeStampStr - time stamp to convert
     * @return - converted Date.
     * @throws SQLException - If time stamp does not fit any of the specified
     * formats.
     */
    private static Date getTimestamp(String timeStampStr) throws SQLException {
        Date date;

        for (String formatterString : dateFormatterStrings) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(formatterString, Locale.ENGLISH);
                formatter.setLenient(false);
                formatter.setTimeZone(timeZone);

                // Non-lenient parsing rejects out-of-range fields such as month 13, so the loop
                // moves on to the next pattern instead of rolling the date over. When the string
                // carries its own zone, that zone is used; the formatter zone applies only to
                // patterns without z.
                date = formatter.parse(timeStampStr);
                log.debug("TimeStampStr [" + timeStampStr + "] parsed with [{}] to [{}]", formatterString, date.toString());
                return date;

            } catch (ParseException ex) {
                log.trace("Could not parse timestamp [{}] using formatter [{}]", timeStampStr, formatterString);
            }
        }

        // One unparseable stamp aborts the whole CSV import, because this exception propagates out
        // of getLogsFromCsv.
        throw new SQLException("Failed parsing timestamp [" + timeStampStr + "]");
    }

    /*
     * Example of 23 label log entry (May not have packaging status columns at all): 
     * 
     * DUT_IEEE;DUT_DOCKIT;user;status;timestamp;author;comment;params;Status packaging;Packaged-On timestamp;Packaged-By;Packaging-Tool-Version;Packageing-Tool-OS....
     * 00-12-4b-00-19-63-d3-38;106923/4;relay-test;ok;2015-10-07 13:23:20:062 +0200;;;;ok  ;2015-10-07 13:23:20;;DP Packaging Tool 0.2.1;Darwin 14.5.0
     */
    /**
     * Goes through the lines in a label log CSV file and adds them too on a
     * peripheral list of ProductionLogEntry. Reads and imports the log entries
     * from the label log CSV file into the MySQL database.
     *
     * @param file - CSV file containing import data.
     * @param utils - {@link ProductionDatabaseUtils} instance for utilities
     * like writing to MySQL database.
     * @param updateProdData - Should be set to <code>TRUE</code> to update
     * {@link ProductionDataEntry} when importing the CSV {@link LogEntry}s.
     * @param allowOverwriteLabel - Should be set to <code>TRUE</code> to allow
     * exchanging existing label data by using {@link ProductionDataEntry} when
     * importing the CSV {@link LogEntry}'s.
     * @throws SQLException - If the reading of file data fails.
     * @throws IOException - If the file cannot be read.
     */
    public static void importCsvLogFile(File file, ProductionDatabaseUtils utils, boolean updateProdData, boolean allowOverwriteLabel)
            throws SQLException, IOException {

        // A null zone makes each entry's time stamp follow its author's site zone.
        List<ProductionLogEntry> logEntries = getLogsFromCsv(file, null);
        for (ProductionLogEntry entry : logEntries) {
            if ((entry.getDeviceId() != null) && !entry.getDeviceId().isEmpty()) {
                // A device missing from the database throws here. This stops the loop, and the
                // remaining entries of the file are not imported.
                importLogEntry(utils, entry, file.getName(), updateProdData, allowOverwriteLabel);
            } else {
                log.debug("Ignoring log entry with no device id set");
            }
        }
    }

    public static List<ProductionLogEntry> getLogsFromCsv(File file, TimeZone timeZone) throws SQLException, IOException {
        log.debug("Importing [" + file + "]");

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return getLogsFromCsv(reader, timeZone);
        }
    }

    /**
     * Builds a CSV string from a header and data lines, parses it and imports
     * the resulting log entries into the production database.
     *
     * @param utils - {@link ProductionDatabaseUtils} instance for utilities
     * like writing to MySQL database.
     * @param updateProdData - Should be set to <code>TRUE</code> to update
     * {@link ProductionDataEntry} when importing the CSV {@link LogEntry}s.
     * @param header - Header line of the CSV data.
     * @param data - CSV data lines following the header.
     * @throws IOException - If reading the CSV data fails.
     * @throws SQLException - If import of file data fails in general.
     */
    public static void importCsvLogs(ProductionDatabaseUtils utils, boolean updateProdData, String header, String... data) throws SQLException, IOException {
        for (ProductionLogEntry entry : getLogsFromCsv(header, data)) {
            if ((entry.getDeviceId() != null) && !entry.getDeviceId().isEmpty()) {
                importLogEntry(utils, entry, "", updateProdData, false);
            } else {
                log.debug("Ignoring log entry with no device id set");
            }
        }
    }

    public static List<ProductionLogEntry> getLogsFromCsv(String header, String... data) throws SQLException, IOException {
        // An empty data array yields an empty list, since a header alone has no entries to parse.
        if ((header != null) && (data != null) && (data.length != 0)) {
            StringBuilder builder = new StringBuilder();
            builder.append(header);
            for (String line : data) {
                builder.append('\n').append(line);
            }

            try (StringReader reader = new StringReader(builder.toString())) {
                // Lines given as strings are always read as UTC, so adjustTimestamp is never
                // applied to them.
                return getLogsFromCsv(reader, utcTimeZone);
            }
        }

        log.warn("Cannot parse null header or null logEntries");
        return new ArrayList<>();
    }

    private static List<ProductionLogEntry> getLogsFromCsv(Reader reader, TimeZone defaultTimezone) throws SQLException, IOException {
        List<ProductionLogEntry> logEntries = new ArrayList<>();

        // The separator is ';' and the quote character is '"', matching the label log example
        // above.
        try (CSVReader csvReader = new CSVReader(reader, ';', '"', false)) {
            final String[] header = csvReader.readNext();
            // A file that does not split on ';' reads as a single column. It is treated like an
            // unreadable file and returns an empty list.
            if ((header == null) || (header.length <= 1)) {
                // If, for some reason, the file cannot be read or separated into columns then return the empty list
                log.debug("Couldn't read or seperate columns of CSV file/string");
                return logEntries;
            }

            String[] values;
            // Each row first resets the shared zone to defaultTimezone. This undoes any
            // author-based zone that adjustTimestamp left behind on the previous row, so the reset
            // must stay at the top of the loop.
            while ((values = csvReader.readNext()) != null) { // Read until EOF
                log.trace("Parsing values " + Arrays.deepToString(values));
                //Set DB TimeZone of the log file
                setTimeZone(defaultTimezone);

                if (isDeviceIdChangeLog(header)) {
                    log.trace("Parsing as device change log");
                    logEntries.addAll(getDeviceIdChange(header, values, defaultTimezone));
                } else {
                    ProductionLogEntry logEntry = importLogEntry(header, values);
                    log.trace("Parsing logEntry for device {} with timestamp {}", logEntry.getDeviceId(), logEntry.getTimestampText());
                    if (defaultTimezone == null) {
                        // With no zone given, the stamp was first parsed in UTC by importLogEntry
                        // (setTimeZone(null) falls back to UTC). It is then parsed again in the
                        // zone chosen from the author. With a zone given, the first parse is kept
                        // as it is.
                        adjustTimestamp(logEntry);
                    }
                    logEntries.add(logEntry);
                }
            }

            // Programming logs are merged per session
            if (isProgrammingLog(header)) {
                // This runs once, after all rows are read, because merging needs the complete row
                // order of the file.
                logEntries = mergeProgrammingLogs(logEntries);
            }
        }

        log.debug("Parsed {} CSV log entries", logEntries.size());
        return logEntries;
    }

    private static List<ProductionLogEntry> getDeviceIdChange(String[] header, String[] values, TimeZone timeZone) throws SQLException {
        List<ProductionLogEntry> list = new ArrayList<>();
        boolean status = false;
        String oldId = "";
        String newId = "";

        for (int i = 0; i < header.length; i++) {
            switch (header[i]) {
                case "status":
                    // Boolean.parseBoolean is true only for "true", case-insensitive. A value such
                    // as "ok" counts as false, and such a row then produces no entries.
                    status = Boolean.parseBoolean(values[i]);
                    break;

                case "DUT_NEW":
                    newId = values[i];
                    break;

                case "DUT_OLD":
                    oldId = values[i];
                    break;
            }
        }

        // A successful change yields two entries built from the same row, one for the old id and
        // one for the new id. A failed change yields none.
        if (status) {
            list.add(deviceIDChangeEntry(header, values, oldId, timeZone));
            list.add(deviceIDChangeEntry(header, values, newId, timeZone));
        }

        return list;
    }

    private static ProductionLogEntry deviceIDChangeEntry(String[] header, String[] values, String id, TimeZone timeZone) throws SQLException {
        // The row is parsed with its original columns, and the device id is replaced afterwards.
        // Any id column that the row itself contains is therefore overridden.
        ProductionLogEntry entry = importLogEntry(header, values);
        entry.setDeviceId(id);
        if (timeZone == null) {
            adjustTimestamp(entry);
        }
        return entry;
    }

    /**
     * All program logs that are a part of the same session (session field)
     * are merged to the same {@link ProductionLogEntry} and the params are
     * built from stepNumber, action, and result. An example of a testlog,
     * used to understand the columns:
     * <code>
     * id;status;IEEE;appBuildNumber;image;automaticIeee;author;devTimeStamp;session;stepNumber;action;result;timestamp;user;logVersion;scriptVersion;ltVersion;cdVersion;adVersion;produciId;family;productRevisionId;manufacturerId;productTypeId;hardwareVersionId
     * [id];[success];00-12-4b-00-0f-03-65-4f;21;/home/upgrade/dp-contiki.nxImg;1;;6599;[3579114713];3;[Initializing the optional flash storage returned 0x00 (OK)];true;Thu Sep 17 06:02:48 CEST 2015;520080;1.7.8;0.3.0;1.3.0;1.3.1-3f1c56dc7e6e6c66a031018c929c28e382f99b62;1;1;2;1;1;1
     * [id];[success];00-12-4b-00-0f-03-65-4f;21;/home/upgrade/dp-contiki.nxImg;1;;6611;[3579114713];4;[Validation of flash pagewise completed successfully (OK)];true;Thu Sep 17 06:02:48 CEST 2015;520080;1.7.8;0.3.0;1.3.0;1.3.1-3f1c56dc7e6e6c66a031018c929c28e382f99b62;1;1;2;1;1;1
     * </code>
     *
     * @param entries - List of {@link ProductionLogEntry}'s to merge programing
     * data into.
     * @return List of {@link ProductionLogEntry}'s with imported programming
     * data.
     */
    private static List<ProductionLogEntry> mergeProgrammingLogs(List<ProductionLogEntry> entries) {
        List<ProductionLogEntry> mergedEntries = new ArrayList<>();

        log.debug("Merging programming logs");
        while (entries.size() > 0) {
            ProductionLogEntry entry = entries.remove(0);
            String sessionStr = entry.getParam("session");
            Map<String, String> params = entry.getParams();

            // Add the first step of the session as a param
            params.put(entry.getParam("stepNumber") + "-" + entry.getParam("action"), entry.getParam("result"));

            // Remove these, not needed for merged logs
            params.remove("stepNumber");
            params.remove("action");
            params.remove("result");

            // Merge all subsequent entries of the same session; the last one carries the merged params
            while ((entries.size() > 0) && (sessionStr != null) && sessionStr.equals(entries.get(0).getParam("session"))) {
                // The last row of the run is the entry that is kept, so its device id and
                // timestamp are the ones used. Only step, action and result are taken from the
                // later rows; their other params are dropped.
                entry = entries.remove(0);
                params.put(entry.getParam("stepNumber") + "-" + entry.getParam("action"), entry.getParam("result"));
            }
            // The map is built from the first row's params, so the merged entry carries the first
            // row's other columns.
            entry.setParams(params);
            mergedEntries.add(entry);
        }

        return mergedEntries;
    }

    private static boolean isTestLog(String[] header) {
        for (String column : header) {
            if (column.equals("script")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDeviceIdChangeLog(String[] header) {
        for (String column : header) {
            if (column.equals("DUT_OLD")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isProgrammingLog(String[] header) {
        for (String column : header) {
            if (column.equals("session")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPackagingLog(String[] header) {
        for (String column : header) {
            if (column.contains("DP Packaging Tool")) {
                return true;
            }
        }
        return false;
    }

    private static void adjustTimestamp(ProductionLogEntry logEntry) throws SQLException {
        String author = logEntry.getAuthor();

        if (author == null) {
            log.debug("No author - skip timestamp adjusting");
            return;
        }

        switch (author) {
            case "BelrarixProducts@DP-Test7-EthGW":
            case "BelrarixProducts@DP-Test8-EthGW":
            case "BelrarixProducts@DP-Test9":
            case "BelrarixProducts@DP-Test10":
            case "BelrarixProducts@DP-Test11":
            case "Relay test@Relaytest-DP":
            case "BelrarixProducts@DP-PC2-China":
                // Any author not listed here, including the empty string, is read as Copenhagen
                // time. The zone stays set after this method returns, until the next row resets
                // it.
                setTimeZone(TimeZone.getTimeZone("Asia/Chongqing"));
                break;
            default:
                setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
                break;
        }
        // This relies on importLogEntry storing the raw stamp under the param key "timestamp" for
        // both header spellings. With an empty stamp the column was skipped, so the entry keeps no
        // timestamp.
        String stringTimestamp = logEntry.getParam("timestamp");
        if (stringTimestamp != null) {
            Date timestamp = getTimestamp(stringTimestamp);
            log.trace("Log entry timstamp set to {}", timestamp);
            logEntry.setTimestamp(timestamp);
        }
    }

    private static ProductionLogEntry importLogEntry(String[] columns, String[] values) throws SQLException {
        // Every column needs a matching value
        if (columns.length != values.length) {
            log.warn("Columns length is [" + columns.length + "], but values length is [" + values.length + "]");
            // One row whose column count differs from the header aborts the whole parse, not just
            // that row.
            throw new SQLException("Columns length is [" + columns.length + "], but values length is [" + values.length + "]");
        }
        ProductionLogEntry logEntry = new ProductionLogEntry();

        // Precedence when several markers are present: DUT_OLD, then script, then session, then
        // packaging. The status, labelType and logType columns below can still change the type.
        // Columns are processed in order, so whichever comes last wins.
        if (isDeviceIdChangeLog(columns)) {
            logEntry.setLogType(LogType.DeviceIdChange);
        } else if (isTestLog(columns)) {
            logEntry.setLogType(LogType.DeviceTestFailure);
        } else if (isProgrammingLog(columns)) {
            logEntry.setLogType(LogType.DeviceProgrammingFailure);
        } else if (isPackagingLog(columns)) {
            logEntry.setLogType(LogType.PackagingFailure);
        } else {
            logEntry.setLogType(LogType.Other);
        }

        for (int col = 0; col < columns.length; col++) {
            // Empty header names and empty values are skipped. A blank cell therefore leaves the
            // field unset instead of writing an empty string.
            if ((columns[col] == null) || columns[col].isEmpty()) {
                log.warn("Invalid CSV log entry column!");
                continue;
            }
            if ((values[col] == null) || values[col].isEmpty()) {
                log.debug("Skipping empty values for column {}", columns[col]);
                continue;
            }
            log.trace("Parsing column [{}] with value [{}]", columns[col], values[col]);

            switch (columns[col]) {
                case "DUT_IEEE": // Old docking station translation and/or gateway test logs
                case "DUT IEEE":
                case "ieeeAddr":
                case "DeviceId":
                case "deviceId":
                case "IEEE":
                case "EUI64": // In ProdData table
                case "PrimaryAddress": // ProdData with translation added directly to table
                case "gwAddr": // Execution log of the Sequence Executer Tool (ProductionLogger)
                    logEntry.setDeviceId(values[col]);
                    break;

                //"2015.08.31 09:27:21 [UTC]" from first auto test log col[1]
                //"2015.08.31 10:27:21:10 +0100" from device in Hyper
                //"2016-01-05 09:41:41.634 [UTC]" from relaytest into folder in Z
                case "timestamp":
                case "timeStamp":
                    Date timestamp = getTimestamp(values[col]);
                    logEntry.setTimestamp(timestamp);
                    // The raw text is kept so adjustTimestamp can parse it again in another zone.
                    // Both "timestamp" and "timeStamp" land under the same key.
                    logEntry.setParam("timestamp", values[col]);
                    log.trace("Log entry adjusted timestamp set to [{}] based on param [{}]", timestamp, values[col]);
                    break;

                case "host":
                    logEntry.setUser(values[col]);
                    break;

                case "toolName":
                    logEntry.setToolName(values[col]);
                    break;

                case "author":
                    logEntry.setAuthor(values[col]);
                    break;

                case "status":
                    boolean statusB = Boolean.parseBoolean(values[col]);
                    // A test log that is also a device id change log keeps its DeviceIdChange
                    // type. Status does not refine it there.
                    if (isTestLog(columns) && !isDeviceIdChangeLog(columns)) {
                        logEntry.setLogType(statusB ? LogType.DeviceTestSuccess : LogType.DeviceTestFailure);
                    } else if (isProgrammingLog(columns)) {
                        logEntry.setLogType(statusB ? LogType.DeviceProgrammingSuccess : LogType.DeviceProgrammingFailure);
                    } else {
                        log.warn("Failed parsing status param {} for log type", statusB, logEntry.getLogType());
                    }
                    break;

                case "labelType":
                case "logType":
                    if (!logEntry.setLogType(values[col])) {
                        log.warn("Failed setting log type {}", values[col]);
                    }
                    break;

                case "params":  // Complete params field of LogEntry as a JSON string
                    try {
                        String jsonString = values[col];
                        if ((jsonString != null) && !jsonString.isEmpty()) {
                            logEntry.setParams((JSONObject) jsonParser.parse(jsonString));
                        }
                    } catch (org.json.simple.parser.ParseException ex) {
                        log.warn("Failed parsing params for DB log:", ex);
                    }
                    break;

                case "comment":
                case "Comment":
                    logEntry.setComment(values[col]);
                    break;

                default:
                    // Columns without a dedicated case become params after cleaning. A value that
                    // cleans to empty is not stored.
                    String cleanedParamValue = cleanTestParam(columns[col], values[col]);
                    if ((cleanedParamValue == null) || cleanedParamValue.isEmpty()) {
                        log.warn("Value [{}] for column [{}] could not be cleaned", values[col], columns[col]);
                        break;
                    }
                    if (!logEntry.setParam(columns[col], cleanedParamValue)) {
                        log.warn("Failed setting cleaned param for column [{}]: [{}]->[" + cleanedParamValue + "]", columns[col], values[col]);
                    } else {
                        log.trace("Setting cleaned param for column [{}]: [{}]->[" + cleanedParamValue + "]", columns[col], values[col]);
                    }
            }
        }

        return logEntry;
    }

    /**
     * Return <code>ProductionLogEntry</code> with latest timestamp.
     *
     * @param logType - the type of log to find.
     * @param logEntries - a collection of logs from which to find the log with
     * the latest timestamp.
     * @return - log with latest timestamp.
     */
    public static ProductionLogEntry getLatestLog(LogType logType, List<ProductionLogEntry> logEntries) {
        ProductionLogEntry latestLog = null;
        for (ProductionLogEntry entry : logEntries) {
            // Ties keep the entry met first, since only a strictly later timestamp replaces it.
            // Returns null when no entry has the given type.
            if (entry.getLogType().equals(logType)
                    && ((latestLog == null) || entry.getTimestamp().after(latestLog.getTimestamp()))) {
                latestLog = entry;
            }
        }
        return latestLog;
    }

    private static void handlePackageLog(ProductionLogEntry packLog, ProductionDatabaseUtils dbUtils) throws SQLException {
        if (packLog.getDeviceId() == null) {
            return;
        }
        ProductionDataEntry inPackage = null;
        ProductionDataEntry prodData = dbUtils.getProdData(packLog.getDeviceId());
        if (prodData == null) {
            return;
        } else {
            inPackage = dbUtils.getInPackage(prodData);
        }
        if (packLog.getLogType() == LogType.DevicePacked) {
            boolean packThis = true;
            // A device already in a package is only moved when this pack log is at least as new as
            // the newest DevicePacked log stored for it. Older logs must not undo a later packing.
            if (inPackage != null && !inPackage.getDeviceId().isEmpty()) {
                // PACKED, HAS PACKAGE
                ProductionLogEntry latestPackLog = getLatestLog(LogType.DevicePacked, dbUtils.readDeviceLog(prodData.getDeviceId(), false));
                if (latestPackLog != null && latestPackLog.getTimestamp().after(packLog.getTimestamp())) {
                    // Newer PACKED log exists, don't pack anything, since this is older.
                    packThis = false;
                }
            }
            if (packThis) {
                dbUtils.addToPackage(packLog.getParam("packageId"), prodData.getDeviceId());
            }
        }
        if (packLog.getLogType() == LogType.DeviceUnpacked) {
            boolean unPackThis = true;
            if (inPackage != null && !inPackage.getDeviceId().isEmpty()) {
                // PACKED, HAS PACKAGE
                ProductionLogEntry latestPackLog = getLatestLog(LogType.DevicePacked, dbUtils.readDeviceLog(prodData.getDeviceId(), false));
                if (latestPackLog != null && latestPackLog.getTimestamp().after(packLog.getTimestamp())) {
                    // Newer PACKED log exists, don't unpack anything, since this is older.
                    unPackThis = false;
                }
                // The package is itself a prod data entry, so its device id is compared with the
                // log's packageId. An unpack log for a different package leaves the device where
                // it is.
                if (!inPackage.getDeviceId().equals(packLog.getParam("packageId"))) {
                    // Unpack only if packageId matches
                    unPackThis = false;
                }
            }
            if (unPackThis) {
                // When the device is in no package, removal is still called.
                dbUtils.removeFromPackage(prodData.getDeviceId());
            }
        }
        // This only flags the prod data row; package membership is not changed here.
        if (packLog.getLogType() == LogType.PackageUnpacked) {
            prodData.setPackageUnpacked(true);
            dbUtils.editProdData(prodData, "Auto edited by \"ProductionDatabaseLogImporter\"");
        }
    }

    /**
     * Writes production database log entry to database.
     *
     * @param dbUtils - {@link ProductionDatabaseUtils} instance for utilities
     * like writing to MySQL database.
     * @param logEntry - production database log entry.
     * @param userName - NOTE! UNUSED
     * @param updateProdData - Should be set to <code>TRUE</code> to update
     * {@link ProductionDataEntry} when importing the CSV {@link LogEntry}s.
     * @param allowOverwriteLabel - Should be set to <code>TRUE</code> to allow
     * exchanging existing label data by using {@link ProductionDataEntry} when
     * importing the CSV {@link LogEntry}'s.
     * @return <code>TRUE</code> if the log has been written to the database.
     * @throws SQLException - If the database is not accessible, or when writing
     * production database log entry fails.
     */
    public static boolean importLogEntry(ProductionDatabaseUtils dbUtils, ProductionLogEntry logEntry, String userName, boolean updateProdData, boolean allowOverwriteLabel) throws SQLException {
        // Always update prod data and overwrite label info!
        if (logEntry.getLogType().isPackagingLog()) {
            // Packaging logs always update prod data and may overwrite label data.
            updateProdData = allowOverwriteLabel = true;
        }

        // Checked before any package or prod data change, so an unknown device leaves the database
        // untouched.
        if (null == dbUtils.getProdData(logEntry.getDeviceId())) {
            log.debug("There is no device with the ID: [" + logEntry.getDeviceId() + "] in the database");
            throw new SQLException("There is no device with the ID: [" + logEntry.getDeviceId() + "] in the database");
        }

        switch (logEntry.getLogType()) {
            // Do not allow updates to prod data when having failure logs
            case PackagingFailure:
            case DeviceTestFailure:
            case DeviceProgrammingFailure:
                // This must come after the packaging override above, so that a PackagingFailure
                // still ends with both flags false.
                updateProdData = allowOverwriteLabel = false;
        }

        // Handle packaging special prod data - should only be done when acting on real existing logs
        handlePackageLog(logEntry, dbUtils);

        // Prod data is updated only from a log not stored before, so a re-imported label log is
        // not counted again.
        boolean isNewLog = !dbUtils.logExists(logEntry, true);
        if (updateProdData && isNewLog) {
            ProductionDatabaseLogImporter.updateProdDataFromLog(logEntry, dbUtils, allowOverwriteLabel);
        }

        // Written last, so the readDeviceLog call in handlePackageLog does not yet see this log.
        if (isNewLog) {
            dbUtils.writeDeviceLog(logEntry);
            return true;
        }

        return false;
    }

    private static String cleanTestParam(String column, String col_value) {
        String trueValue;

        switch (column) {
            case "SWVersion":
            case "HWVersion":
            case "3rdPartySWVersion": // Auto/demo log
            case "BtlSWVersion":
            case "LastDebugLogErrorCode": // Auto/demo log did get the "[pollErrorString]"
                // Example: "[1.2.3]" becomes "1.2.3". A value without both brackets is kept
                // unchanged.
                if (col_value.contains("[") && col_value.contains("]")) {
                    // Extract real data inside "[]"
                    trueValue = col_value.substring(col_value.indexOf('[') + 1, col_value.indexOf(']'));
                } else {
                    trueValue = col_value;
                }
                break;

            case "IlluminanceLux":
                // Example: "[120 Lux]" becomes "120".
                if (col_value.contains("[") && col_value.contains(" Lux")) {
                    // Extract real data between "[" and " Lux"
                    trueValue = col_value.substring(col_value.indexOf('[') + 1, col_value.indexOf(" Lux"));
                } else {
                    trueValue = col_value;
                }
                break;

            case "LQI":
                // Example: "LQI 255 -45 dBm" becomes "-45". The minus sign is kept because the cut
                // starts one character after the space.
                if (col_value.contains(" -") && col_value.contains(" dBm")) {
                    // Extract the negative value before " dBm"
                    trueValue = col_value.substring(col_value.indexOf(" -") + 1, col_value.indexOf(" dBm"));
                } else {
                    trueValue = col_value;
                }
                break;

            case "ETH_EUI48":
                if (col_value.contains("0x")) {
                    // Example: "0x001122334455" becomes "001122334455". Everything after the first
                    // "0x" is kept.
                    trueValue = col_value.substring(col_value.indexOf("0x") + 2);
                } else {
                    trueValue = col_value;
                }
                break;

            case "InstallationCode":
                // Reverse the hex installation code
                log.debug("Reversing installation code {}", col_value);
                trueValue = Tools.reverseHexString(col_value);
                log.debug("Reversed installation code {}", trueValue);
                break;

            case "SWName": // Auto test log
                // Example: "build\nSW-A" becomes "SW-A". Only the last line is kept.
                if (col_value.contains("\n")) {
                    // Extract SW name from the last line
                    trueValue = col_value.substring(col_value.lastIndexOf('\n') + 1);
                } else {
                    trueValue = col_value;
                }
                break;

            default:
                trueValue = col_value;
                break;
        }

        return trueValue;
    }

    public static void updateProdDataFromLog(ProductionLogEntry logEntry, ProductionDatabaseUtils dbUtils, boolean allowOverwriteDbValues) throws SQLException {
        updateProdDataFromLog(logEntry, null, dbUtils, allowOverwriteDbValues);
    }

    public static void updateProdDataFromLog(ProductionLogEntry logEntry, ProductionProductType importProductType, ProductionDatabaseUtils dbUtils, boolean allowOverwriteDbValues) throws SQLException {
        // -1 is the value this code treats as no usable device id.
        if ((logEntry == null) || (logEntry.getDeviceIdLong() == -1)) {
            log.warn("No device ID set in logEntry. Nothing to update");
            throw new SQLException("No device ID set in logEntry. Nothing to update");
        }

        String reason = null;
        final String deviceId = logEntry.getDeviceId();
        final LogType logType = logEntry.getLogType();

        if (logType.isLabelLog()) {
            // For label logs, the label counters are incremented before the prod data lookup and
            // the conflict checks below.
            if (!dbUtils.incrementLabelCounters(deviceId, logType)) {
                throw new SQLException("Failed incrementing " + logType + " counter for device with ID [" + deviceId + "]");
            }
        }

        final ProductionDataEntry prodData = dbUtils.getProdData(deviceId);
        if (prodData == null) {
            throw new SQLException("Could not find device with ID [" + deviceId + "] to update with log data");
        }

        // Importing params
        Map<String, String> entryParamKeys = logEntry.getMatchingParamKeys(ProductionDataEntry.ParamType.values());

        if (entryParamKeys == null) {
            log.debug("Log entry contains no params matching prod data params");
        } else {
            for (Map.Entry<String, String> params : entryParamKeys.entrySet()) {
                final String entryKey = params.getKey();
                final String dbKey = params.getValue();
                final String entryValue = logEntry.getParam(entryKey);
                final String dbValue = prodData.getParam(dbKey);

                if (entryValue == null) {
                    log.warn("Failure when reading param data with key [{}] from log entry for device [{}]", entryKey, deviceId);
                } else if ((dbValue != null) && dbValue.equals(entryValue)) {
                    log.debug("Param [" + dbKey + " : " + dbValue +  "] already exists for device [{}]", deviceId);
                } else if ((dbValue != null) && !allowOverwriteDbValues) { // Allow overwrite decides on overwrite
                    log.warn("Overwrite for device [{}] of param [" + dbKey + " : " + dbValue + "] not allowed, but log value [" + entryValue + "] is not equal.", deviceId);
                    throw new SQLException("Param conflict: [" + dbKey + " : " + dbValue + "] != [" + entryValue + "]");
                } else {
                    prodData.setParam(dbKey, entryValue);
                    if (dbValue != null) {
                        log.debug("Overwriting existing param [" + dbKey + " : " + dbValue + "] with new value [" + entryValue + "] for device [{}]", deviceId);
                        // An overwrite reason replaces any earlier reason. A plain update reason
                        // is set only when no reason exists yet, so overwrites always show in the
                        // stored reason.
                        reason = "Params updated (overwritten) from log data";
                    } else {
                        log.debug("Setting param [" + dbKey + " : " + entryValue + "] for device [{}]", deviceId);
                        if (reason == null) {
                            reason = "Params updated from log data";
                        }
                    }
                }
            }
        }

        if (importProductType != null) {
            if (prodData.getProductTypeId() == importProductType.getId()) {
                log.debug("Product Type is already [{}] for device [{}]", importProductType.getName(), deviceId);
            } else if ((prodData.getProductTypeId() != -1) && !allowOverwriteDbValues) {
                log.warn("Overwrite for device [{}] of product type with ID [" + prodData.getProductTypeId() + "] not allowed, but new log product type [{}] has id [" + importProductType.getId() + "].", deviceId, importProductType.getName());
                throw new SQLException("Product type conflict: [id " + prodData.getProductTypeId() + "] != [id " + importProductType.getId() + "]");
            } else {
                if (prodData.getProductTypeId() != -1) {
                    log.debug("Overwriting existing product type with ID [" + prodData.getProductTypeId() + "] to new product type [{}] for device [{}]", importProductType.getName(), deviceId);
                } else {
                    log.debug("Setting product type to [{}] for device [{}]", importProductType.getName(), deviceId);
                }
                prodData.setProductTypeId(importProductType.getId());
                if (reason != null) {
                    reason += " and product type updated to [" + importProductType.getName() + "]";
                } else {
                    reason = "Product type updated to [" + importProductType.getName() + "]";
                }
            }
        } else {
            log.debug("No product type set to update device [{}]", deviceId);
        }

        // The prod data row is only written when a param or the product type actually changed.
        if (reason != null) {
            dbUtils.editProdData(prodData, reason);
        } else {
            log.debug("Device [{}] was not updated with any log params or changed productType", deviceId);
        }
    }
}
