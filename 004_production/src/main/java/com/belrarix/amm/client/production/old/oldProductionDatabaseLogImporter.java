package com.belrarix.amm.client.production.old;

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

/**
 * A tool for dealing with log imports from production into the production database.
 * You can import CSV strings or single CSV files.
 * This class automatically checks for existing Logs and devices and updates the production database.
 * It is also possible to set the label counters, params and product type of the production data based on log entries.
 *
 */
public class oldProductionDatabaseLogImporter {    
    private static Logger log = LoggerFactory.getLogger(oldProductionDatabaseLogImporter.class);
    private static JSONParser jsonParser = new JSONParser();
    
    /** Supported Date formats for log entry timestamps */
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
        "EEE MMM dd HH:mm:ss z yyyy"};
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * Shared mutable state read by getTimestamp. Every parse uses whatever zone was set last, so
     * setTimeZone must run before parsing, and concurrent imports would share it.
     */
    private static TimeZone timeZone = utcTimeZone;
    
    /** Sets the timezone used for parsing timestamps; null means UTC */
    public static void setTimeZone(TimeZone newTimeZone) {
        // A null zone falls back to UTC rather than the JVM default.
        if(newTimeZone == null) {
            log.debug("Using default UTC timezone");
            newTimeZone = utcTimeZone;
        }
        log.trace("Setting timezone to: {}", newTimeZone.getID());
        timeZone = newTimeZone;
    }
    
    /**
     * @param timestampStr A String representing a timestamp in one of the supported formats in dateFormatterStrings
     * @return The parsed timestamp
     * @throws SQLException If the String could not be parsed as a supported format
     */
    private static Date getTimestamp(String timestampStr) throws SQLException {
        Date timestamp;
        // Formats are tried in order and the first strict match wins.
        // SimpleDateFormat.parse(String) ignores trailing text, so "yyyy-MM-dd HH:mm" also accepts
        // "2020-01-02 10:20:30" and drops the seconds. The order therefore decides which fields
        // are kept. A zone written in the string ("z") takes priority over the configured zone.
        // Brackets are matched as literals, as in "... [UTC]".
        for(String dateFormatString : dateFormatterStrings) {
            try {
                SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatString, Locale.ENGLISH);
                dateFormatter.setLenient(false);
                dateFormatter.setTimeZone(timeZone);
                timestamp = dateFormatter.parse(timestampStr);
                log.debug("TimeStampStr ["+timestampStr+"] parsed with [{}] to [{}]", dateFormatString, timestamp.toString());
                return timestamp;
            } catch (ParseException ex) {
                log.trace("Could not parse timestamp [{}] using formatter [{}]", timestampStr, dateFormatString);
            }
        }
        // Parse failures are reported as SQLException, so the callers abort the import the same
        // way as database errors.
        throw new SQLException("Failed parsing timestamp ["+timestampStr+"]");
    }
    
    /**
     * Import a single CSV File (from a local file)
     * For every device ID that is parsed from the File an entry will be written to the DB and productionData will be updated.
     * 
     * @param csvFile The CSV file to import
     * @param databaseUtil The database util to fascilitate db access of logs and productionData
     * @throws SQLException
     * @throws IOException If the file was not found or could not be read
     */
    public static void importCsvLogFile(File csvFile, oldProductionDatabaseUtil databaseUtil, boolean updateProductionData, boolean overwriteExistingData, boolean createMissingOnUpdate) throws SQLException, IOException {
        // With a null zone, each row is first parsed in UTC and then re-parsed in the zone chosen
        // from its author. Entries with a null or empty device id are skipped. This includes a
        // change row whose DUT column was missing.
        for( oldProductionLogEntry logEntry : getLogsFromCsv(csvFile, null)) {   // No timezone given, so timestamps are adjusted by author
            if (logEntry.getDeviceId() != null && !logEntry.getDeviceId().isEmpty()) {
                importLogEntry(databaseUtil, logEntry, csvFile.getName(), updateProductionData, overwriteExistingData, createMissingOnUpdate);
            } else {
                log.debug("Ignoring log entry with no device id set");
            }
        }
    }
    /**
     * Parses a CSV file and creates logEntry objects for each line of information 
     * @param csvFile
     * @throws SQLException
     * @throws IOException 
     */
    public static List<oldProductionLogEntry> getLogsFromCsv(File csvFile, TimeZone timeZone) throws SQLException, IOException {
        log.debug("Importing [" + csvFile + "]");
        try(BufferedReader fileReader = new BufferedReader(new FileReader(csvFile))) {
            return getLogsFromCsv(fileReader, timeZone);
        }
    }
    
    // =========
    //  Methods for parsing CSV strings
    // =========
    
    /**
     * Takes a separate header line and a list of log data lines and creates log entries for each line
     * 
     * @param header
     * @param logStrings
     * @throws SQLException
     * @throws IOException 
     */
    public static void importCsvLogs(oldProductionDatabaseUtil databaseUtil, boolean updateProductionData, String header, String... logStrings) throws SQLException, IOException {
        // String imports always parse in UTC, never adjust by author, never overwrite and never
        // create missing prodData. The empty file name is only used when creating prodData, which
        // is disabled here.
        for( oldProductionLogEntry logEntry : getLogsFromCsv(header, logStrings)) {
            if (logEntry.getDeviceId() != null && !logEntry.getDeviceId().isEmpty()) {
                importLogEntry(databaseUtil, logEntry, "", updateProductionData, false, false);
            } else {
                log.debug("Ignoring log entry with no device id set");
            }
        }
    }
    
    public static List<oldProductionLogEntry> getLogsFromCsv(String header, String... logStrings) throws SQLException, IOException {
        // A header with no data lines gives an empty list rather than an error.
        if(header == null || logStrings == null || logStrings.length == 0) {
            log.warn("Cannot parse null header or null logEntries");
            return new ArrayList<>();
        }
        // Build a String out of the header and log data so we can create a reader that knows where a new line begins
        StringBuilder builder = new StringBuilder();
        builder.append(header);
        for(String logLine : logStrings) {
            // Lines are joined with newlines so the CSV reader sees one record per log string.
            builder.append('\n');
            builder.append(logLine);
        }
        try(StringReader stringReader = new StringReader(builder.toString())){
            return getLogsFromCsv(stringReader, utcTimeZone);
        }
    }
    
    // =========
    //  Helper methods for log collection and merging
    // =========
    
    /**
     * Reads a CSV file/String (from Reader) and transforms each line into a logEntry
     * For programming logs each step is read and then all steps are merged into a single logEntry.
     * 
     * @param csvReader
     * @throws SQLException 
     * @throws java.io.IOException 
     */
    private static List<oldProductionLogEntry> getLogsFromCsv(Reader csvReader, TimeZone timeZone) throws SQLException, IOException {
        // Semicolon-separated with double-quote quoting. Closing the CSVReader also closes the
        // given reader.
        try( CSVReader reader = new CSVReader(csvReader, ';', '"', false) ) {
            List<oldProductionLogEntry> logEntries = new ArrayList<>();
            oldProductionLogEntry logEntry;
            
            String[] columnTitles = reader.readNext();
            // A header that does not split on ';' (for example a comma-separated file) yields an
            // empty list, not an exception.
            if(columnTitles == null || columnTitles.length <= 1 ) {    // Check if first line is columns and if the line can be separated into multiple columns
                log.debug("Couldn't read or seperate columns of CSV file/string");
                return logEntries; 
            }
            String[] values;
            while(( values = reader.readNext()) != null) {
                log.trace("Parsing values " + Arrays.deepToString(values));
                // Resets the shared zone for every row: the caller's zone, or UTC when none is
                // given. adjustTimestamp on the previous row may have left the zone set for that
                // row's author, and without this reset the next row would be parsed in that zone.
                setTimeZone(timeZone);
                if(isDeviceIdChangeLog(columnTitles)) {
                    log.trace("Parsing as device change log");
                    logEntries.addAll(getDeviceIdChange(columnTitles, values, timeZone));
                } else {
                    logEntry = importLogEntry(columnTitles, values);
                    
                    log.trace("Parsing logEntry for device {} with timestamp {}", logEntry.getDeviceId(), logEntry.getTimestampText());
                    // Without a given timezone the timestamp is re-parsed in a timezone chosen by the author
                    if(timeZone == null) {
                        adjustTimestamp(logEntry);
                    }
                    logEntries.add(logEntry);
                }
            }
            
            // Merging happens only after all rows are read, because it consumes consecutive rows
            // of the same session.
            if(isProgrammingLog(columnTitles)) {
                logEntries = mergeProgrammingLogs(logEntries);
            }
            log.debug("Parsed {} CSV log entries", Integer.valueOf(logEntries.size())); 
            return logEntries;
        }
    }
    
    private static List<oldProductionLogEntry> getDeviceIdChange(String[] columnTitles, String[] values, TimeZone timeZone) throws SQLException {
    	List<oldProductionLogEntry> logEntries = new ArrayList<>();
    	
    	// Find the status of the change log to discover if it was successful
    	// If this was not successful, we should discard it, since this is not interesting
    	// If this was successful, we need to create logs for both dutNew and dutOld
        boolean status = false;
        String dutNew = "";
        String dutOld = "";
     	for (int i = 0; i < columnTitles.length; i++) {
            switch(columnTitles[i]) {
                case "status":
                    status = Boolean.parseBoolean(values[i]);
                    break;
                case "DUT_NEW":
                    dutNew = values[i];
                    break;
                case "DUT_OLD":
                	dutOld = values[i];
                    break;
            }
        }
    	
     	// A successful change produces two entries from the same row, the old id first and then
     	// the new one. An unsuccessful row produces none.
     	if(status)
     	{
    		logEntries.add(deviceIDChangeEntry(columnTitles, values, dutOld, timeZone));
    		logEntries.add(deviceIDChangeEntry(columnTitles, values, dutNew, timeZone));
     	}
     	
    	return logEntries;
    }
    
    private static oldProductionLogEntry deviceIDChangeEntry(String[] columnTitles, String[] values, String deviceId, TimeZone timeZone) throws SQLException {
    	oldProductionLogEntry logEntry;
    	
        logEntry = importLogEntry(columnTitles, values);
		// The id from the row's own device id column, if any, is replaced by the old or new DUT
		// id.
		logEntry.setDeviceId(deviceId);

        if(timeZone == null) {
            adjustTimestamp(logEntry);
        }
           
        return logEntry;
    }
    
    private static List<oldProductionLogEntry> mergeProgrammingLogs(List<oldProductionLogEntry> logEntries) {
        List<oldProductionLogEntry> summaryLogEntries = new ArrayList<>();
        
        log.debug("Merging programming logs");
        oldProductionLogEntry summaryLogEntry;
        while(logEntries.size() > 0) {
            summaryLogEntry = logEntries.remove(0);
            String session = summaryLogEntry.getParam("session"); // Shouldn't be null since we actually have a programming log right now
            Map<String, String> summaryParams = summaryLogEntry.getParams();
            // Each step becomes one param keyed "stepNumber-action" with the step's result. For
            // example, step 1 "erase" with result "OK" becomes "1-erase" -> "OK". Missing parts
            // are written as "null".
            summaryParams.put(summaryLogEntry.getParam("stepNumber")+"-"+summaryLogEntry.getParam("action"), summaryLogEntry.getParam("result"));

            // Remove the short params
            summaryParams.remove("stepNumber");
            summaryParams.remove("action");
            summaryParams.remove("result");
            
            // As long as the next log entry has the same session, add its params to the summary log entry
            while(logEntries.size() > 0 && session != null && session.equals(logEntries.get(0).getParam("session"))) {
                // The summary variable moves to the last row of the run. That row's own fields
                // (timestamp, device id, success or failure type) are kept. Its params are
                // replaced by the first row's map plus every step result.
                summaryLogEntry = logEntries.remove(0);
                summaryParams.put(summaryLogEntry.getParam("stepNumber")+"-"+summaryLogEntry.getParam("action"), summaryLogEntry.getParam("result"));
            }
            summaryLogEntry.setParams(summaryParams);
            summaryLogEntries.add(summaryLogEntry);
        }
        
        return summaryLogEntries;
    }
    
    private static boolean isTestLog(String[] columnTitles){
        for(String title : columnTitles) {
            if(title.equals("script")) { return true; }
        }
        return false;
    }
    
    private static boolean isDeviceIdChangeLog(String[] columnTitles){
        for(String title : columnTitles) {
            if(title.equals("DUT_OLD")) { return true; }
        }
        return false;
    }
    
    private static boolean isProgrammingLog(String[] columnTitles){
        for(String title : columnTitles) {
            if(title.equals("session")) { return true; }
        }
        return false;
    }
    
    private static boolean isPackagingLog(String[] columnTitles) {
        for(String title : columnTitles) {
            if(title.contains("DP Packaging Tool")) { return true; }
        }
        return false;
    }
    
    
    // =========
    //  Product type detection methods
    // =========
    
    private static oldProductionProductType getProductType(oldProductionLogEntry logEntry, List<oldProductionProductType> productTypes) throws SQLException {
        // For new generation devices use the device ID as a key to identify product type
        for(oldProductionProductType productType : productTypes) {
            // Types with both address bounds set are matched by device id first; the name lookup
            // is only reached when none of them contains the id.
            if(productType.getPrimaryAddrStartLong() != -1 && productType.getPrimaryAddrEndLong() != -1) {
                if(productType.isWithinRange(logEntry.getDeviceIdLong())) {
                    return productType;
                }
            }
        }
        
        // For old generation devices, get the script param from the log and guess which type it is
        String productTypeName = null;
        String script = logEntry.getParam("script");
        if(script != null) {
            if(script.contains("Reed-Window-Magnetic Sensor")) {
                productTypeName = "Magnetic Sensor";
            } else if(script.contains("Remote-KeyFob")) {
                productTypeName = "Key Fob";
            } else if(script.contains("Occupancy Light Temperature Sensor")) {
                productTypeName = "HA - ZigBee-Motion Detector";
            } else if(script.contains("Smoke Sensor")) {
                productTypeName = "Optical Smoke Sensor";
            } else if(script.contains("HA Ethernet Gateway")) {
                productTypeName = "HA - ZigBee-Ethernet Gateway";
            } else if(script.contains("ZigBee EMI")) {
                productTypeName = "HA - ZigBee-External Meter Interface";
            } else if(script.contains("Relay Calibration") || script.contains("WallPlug Validation Test")) {
                productTypeName = "HA - ZigBee-Wallplug";
            }
        }
        
        // For old generation devices, get the target param from the log and guess which type it is
        String target = logEntry.getParam("targetName");
        // When both match, the targetName result replaces the script result.
        if(target != null) {
             if(target.contains("DP - HA - Occupancy Light Temperature Sensor")) {
                productTypeName = "HA - ZigBee-Motion Detector";
            } else if(target.contains("Yoga - HA - Occupancy Light Temperature Sensor")) {
                productTypeName = "HA - ZigBee-Motion Detector (Yoga)";
            } else if(target.contains("KamstrupHeatMeter")) {
                productTypeName = "DevCom 04-SB Kamstrup";
            } else if(target.contains("Yoga Reed")) {
                productTypeName = "Magnetic Sensor";
            } else if(target.contains("Yoga Remote")) {
                productTypeName = "Key Fob";
            } else if(target.contains("Yoga Smoke Detector")) {
                productTypeName = "Optical Smoke Sensor";
            } else if(target.contains("HA - ZigBee-Ethernet Gateway")) {
                productTypeName = "HA - ZigBee-Ethernet Gateway";
            } else if(target.contains("SE - ZigBee-Ethernet Gateway")) {
                productTypeName = "SE - ZigBee-Ethernet Gateway";
            } else if(target.contains("Wallplug")) {
                productTypeName = "HA - ZigBee-Wallplug";
            } else if(target.contains("SE - RT - ElectricMeterWithRelay")) {
                productTypeName = "SE - ZigBee-Meter Relay 30A";
            } else if(target.contains("SE - RT - RangeExtender")) {
                productTypeName = "SE - ZigBee-Range Extender";
            } else if(target.contains("Nano USB Dongle Gateway")) {
                productTypeName = "HA - ZigBee-Nano USB Gateway";
            } else if(target.contains("External Meter Interface")) {
                productTypeName = "HA - ZigBee-External Meter Interface";
            } else if(target.contains("EMI")) {
                productTypeName = "HA - ZigBee-External Meter Interface";
            }
           
        }
        
        // From the guessed name, retrieve the product type from the database
        for(oldProductionProductType productType : productTypes) {
            // Only types owned by DPEndProductTest are matched by name. If no name was found,
            // nothing matches and null is returned.
            if(productType.getIdRangeOwner() == oldProductionProductType.IdRangeOwner.DPEndProductTest && productType.getName().equals(productTypeName)) {
                return productType;
            }
        }
        return null;
    }
    
    // =========
    //  Log entry creation and modification methods
    // =========
    
    private static void adjustTimestamp( oldProductionLogEntry logEntry ) throws SQLException{
        Date timestamp;
        String timeStampStr;
        String author;
        
        author = logEntry.getAuthor();
        if(author == null){
        	log.debug("No author - skip timestamp adjusting");
        	return;
        }

        // Re-parses the raw timestamp in the zone for the author, and leaves that zone set as
        // shared state until the next row resets it. Entries without an author keep the timestamp
        // parsed at import, which is UTC when no zone was given.
        switch(author) {
        // The timezone used to re-parse the timestamp depends on the author of the log
            case "BelrarixProducts@DP-Test7-EthGW":
            case "BelrarixProducts@DP-Test8-EthGW":
            case "BelrarixProducts@DP-Test9":
            case "BelrarixProducts@DP-Test10":
            case "BelrarixProducts@DP-Test11":
            case "Relay test@Relaytest-DP":
            case "BelrarixProducts@DP-PC2-China":
                setTimeZone(TimeZone.getTimeZone("Asia/Chongqing"));
                break;
            default:
                setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));  
      }
    
      timeStampStr = logEntry.getParam("timestamp");
      if(timeStampStr != null) {
          timestamp = getTimestamp(timeStampStr);
          log.trace("Log entry timstamp set to {}", timestamp);
          logEntry.setTimestamp(timestamp);
      }
    }
 
    /**
     * The columnTitles and values will be used to create a logEntry object.
     * For all columns it will check the contents and and detect which fields to set for the logEntry.
     * 
     * @param columnTitles
     * @param values
     * @throws SQLException 
     */
    private static oldProductionLogEntry importLogEntry(String[] columnTitles, String[] values) throws SQLException {
        // A row whose column count differs from the header throws. Since it is not caught, this
        // aborts the whole file or string import.
        if(columnTitles.length != values.length) {
            log.warn("Columns length is ["+columnTitles.length+"], but values length is ["+values.length+"]");
            throw new SQLException("Columns length is ["+columnTitles.length+"], but values length is ["+values.length+"]");
        }
        oldProductionLogEntry logEntry = new oldProductionLogEntry();
        
        // The default type comes from the header columns with this priority: DUT_OLD, then script,
        // then session, then a packaging title. "logType", "labelType" and "status" columns can
        // replace it later. When more than one of them is present, the column that comes later in
        // the header wins.
        if(isDeviceIdChangeLog(columnTitles)) {
            logEntry.setLogType(oldLogType.DeviceIdChange);
        } else if(isTestLog(columnTitles)) {
            logEntry.setLogType(oldLogType.DeviceTestFailure);
        } else if(isProgrammingLog(columnTitles)) {
            logEntry.setLogType(oldLogType.DeviceProgrammingFailure);
        } else if(isPackagingLog(columnTitles)) {
            logEntry.setLogType(oldLogType.PackagingFailure);
        } else {
            logEntry.setLogType(oldLogType.Other);
        }
            
        for(int i = 0; i < columnTitles.length; i++) {
            if(columnTitles[i] == null || columnTitles[i].isEmpty()) {
                log.warn("Invalid CSV log entry column!");
            } else if(values[i] == null || values[i].isEmpty()) {
                log.debug("Skipping empty values for column {}", columnTitles[i]);
            } else {
                log.trace("Parsing column [{}] with value [{}]", columnTitles[i], values[i]);
                Date timestamp;
                switch(columnTitles[i]) { 
                    case "timestamp":
                    case "timeStamp":
                        timestamp = getTimestamp(values[i]);
                        logEntry.setTimestamp(timestamp);
                        // The raw text is kept under "timestamp" for both spellings, so
                        // adjustTimestamp can re-parse it in another zone.
                        logEntry.setParam("timestamp", values[i]);
                        log.trace("Log entry adjusted timestamp set to [{}] based on param [{}]", timestamp, values[i]);
                        break;
                    case "deviceId":
                    case "EUI64":
                    case "IEEE":
                    case "ieeeAddr":
                    case "PrimaryAddress":
                    case "DUT_IEEE":
                    case "DUT IEEE":
                    case "DeviceId":
                        logEntry.setDeviceId(values[i]);
                        break;
                    case "logType":
                    case "labelType":
                        if(!logEntry.setLogType(values[i])) {
                            log.warn("Failed setting log type {}", values[i]);
                        }
                        break;
                    case "params":
                        try {
                            String paramsString = values[i];
                            if (paramsString != null) {
                                if(!paramsString.isEmpty()) {
                                    // A JSON parse failure is only logged; the entry is kept
                                    // without these params.
                                    logEntry.setParams((JSONObject )jsonParser.parse(paramsString));
                                }
                            }
                        } catch (org.json.simple.parser.ParseException e) {
                           log.warn("Failed parsing params for DB log:", e);
                        }
                        break;
                    case "status":
                        // Boolean.parseBoolean is true only for "true", ignoring case; any other
                        // text counts as a failure.
                        boolean status = Boolean.parseBoolean(values[i]);
                        // Set the log type to success or failure based on status param, if the log entry has the status param at all
                        if (isTestLog(columnTitles) && !isDeviceIdChangeLog(columnTitles)) {
                            logEntry.setLogType(status ? oldLogType.DeviceTestSuccess : oldLogType.DeviceTestFailure);
                        } else if(isProgrammingLog(columnTitles)) {
                            logEntry.setLogType(status ? oldLogType.DeviceProgrammingSuccess : oldLogType.DeviceProgrammingFailure);
                        } else {
                            log.warn("Failed parsing status param {} for log type", status, logEntry.getLogType());
                        }
                        break;
                    case "host":
                        logEntry.setUser(values[i]);
                        break;
                    case "toolName":
                        logEntry.setToolName(values[i]);
                        break;
                    case "author":
                        logEntry.setAuthor(values[i]);
                        break;
                    case "comment":
                    case "Comment":
                        logEntry.setComment(values[i]);
                        break;
                    default:
                        // Columns not handled above become params after cleaning; a value that
                        // cleans to empty is dropped.
                        String value = cleanTestParam(columnTitles[i], values[i]);
                        if(value != null && !value.isEmpty()) {
                            if(logEntry.setParam(columnTitles[i], value)) {
                                log.trace("Setting cleaned param for column [{}]: [{}]->["+value+"]", columnTitles[i], values[i]);
                            } else {
                                log.warn("Failed setting cleaned param for column [{}]: [{}]->["+value+"]", columnTitles[i], values[i]);
                            }
                        } else {
                            log.warn("Value [{}] for column [{}] could not be cleaned", values[i], columnTitles[i]);
                        }
                }
            }
        }
        return logEntry;
    }
    
    public static oldProductionLogEntry getLatestLog(oldLogType logType, List<oldProductionLogEntry> logs) {
        oldProductionLogEntry latestLog = null;
        for(oldProductionLogEntry currentLog : logs) {
            // Timestamps must be non-null. On equal timestamps the first log in the list is kept.
            // Returns null when no log has the type.
            if(currentLog.getLogType().equals(logType) && (latestLog == null || currentLog.getTimestamp().after(latestLog.getTimestamp()))) {
                latestLog = currentLog;
            }
        }
            
        return latestLog;
    }
    
    private static void handlePackageLog(oldProductionLogEntry logEntry, oldProductionDatabaseUtil databaseUtil) throws SQLException {
        // Package handling only touches devices that already have prodData.
        if(logEntry.getDeviceId() == null) { return; }
        oldProductionDataEntry prodData = databaseUtil.getProdData(logEntry.getDeviceId());
        if(prodData == null) { return; }
        
        String packId = prodData.getInPackage();
        
        boolean updateProdData;
        
        // A pack log only sets the package when no stored pack log is newer. This keeps an older
        // log imported late from undoing a later packing. The current log is not yet stored at
        // this point.
        if(logEntry.getLogType() == oldLogType.DevicePacked) {
            updateProdData = true;
            // If packId is already set, then ProdData has been packaged previously
            if(packId != null && !packId.isEmpty()) {
                // Check if any pack log is newer than this log
                oldProductionLogEntry latestPack = getLatestLog(oldLogType.DevicePacked, databaseUtil.readLog( prodData.getDeviceId() ));
                if(latestPack != null && latestPack.getTimestamp().after(logEntry.getTimestamp())) {
                    // This device has been packed again since this log
                    updateProdData = false;
                }
            }
            if(updateProdData) {
                prodData.setInPackage(logEntry.getParam("packageId"));
                databaseUtil.editProdData(prodData, "Auto edited by \"ProductionDatabaseLogImporter\"");
            }
        }
        
        // An unpack is ignored if the device was packed again after it. The comparison is against
        // stored DevicePacked logs only.
        if(logEntry.getLogType() == oldLogType.DeviceUnpacked) {
            updateProdData = true;
            // If packId is already set, then ProdData has been packaged previously
            if(packId != null && !packId.isEmpty()) {
                // Check if any pack log is newer than this unpack log
                oldProductionLogEntry latestPack = getLatestLog(oldLogType.DevicePacked, databaseUtil.readLog( prodData.getDeviceId() ));
                if(latestPack != null && latestPack.getTimestamp().after(logEntry.getTimestamp())) {
                    // This device has been packed again since this unpack log
                    updateProdData = false;
                }
            }
            if(updateProdData) {
                prodData.removeInPackage();
                databaseUtil.editProdData(prodData, "Auto edited by \"ProductionDatabaseLogImporter\"");
            }
        }
        
        // Package-unpacked always sets the flag; there is no timestamp check.
        if(logEntry.getLogType() == oldLogType.PackageUnpacked) {
            prodData.setPackageUnpacked(true);
            databaseUtil.editProdData(prodData, "Auto edited by \"ProductionDatabaseLogImporter\"");
        }
    }
    
    public static boolean importLogEntry(oldProductionDatabaseUtil databaseUtil, oldProductionLogEntry logEntry, String outFileName, boolean updateProductionData, boolean overwriteExistingData, boolean createMissingProdData) throws SQLException {
        String deviceId = logEntry.getDeviceId();
        
        // Packaging logs are trustworthy and should always update data and always overwrite other data
        // Failure logs are untrustworthy and should never be able to update data and never be allowed to overwrite anything
        if(logEntry.getLogType().isPackagingLog()) {
            updateProductionData = true;
            overwriteExistingData = true;
        }
        // This runs after the packaging override. A PackagingFailure that also counts as a
        // packaging log therefore ends up unable to update or overwrite.
        if(logEntry.getLogType() == oldLogType.DeviceProgrammingFailure
                || logEntry.getLogType() == oldLogType.DeviceTestFailure
                || logEntry.getLogType() == oldLogType.PackagingFailure) {
            updateProductionData = false;
            overwriteExistingData = false;
        }
        
        // The prodData is created before handlePackageLog and the update step, because both need
        // an existing row. productType may be null when nothing in the log matches.
        if(createMissingProdData && deviceId != null && !databaseUtil.prodDataExists(deviceId)) {
                oldProductionProductType productType = getProductType(logEntry, databaseUtil.getProductTypes());
                oldProductionDataEntry prodData = new oldProductionDataEntry();
                prodData.setDeviceId(deviceId);
                prodData.setProductTypeNoCheck(productType);
                // Label logs leave the counters for incrementLabelCounters in
                // updateProdDataFromLog, which runs only when updating is enabled.
                if(!logEntry.getLogType().isLabelLog()) {
                    prodData.setLabelInfoCnt(1);
                    prodData.setLabelIdCnt(1);
                }
                databaseUtil.createProdData(prodData, "Autocreated from import of ["+outFileName+"]", logEntry.getTimestamp());
            }
        
        handlePackageLog(logEntry, databaseUtil);
        
        // The prodData changes are only made from a log that was not stored before, so a
        // re-imported label log is not counted again. Returns true only when the log is newly written.
        boolean isNewLog = !databaseUtil.logExists(logEntry);
        if(updateProductionData && isNewLog) {
            updateProdDataFromLog(logEntry, databaseUtil, overwriteExistingData);
        }
        
        if(isNewLog) {
            databaseUtil.writeLog(logEntry);
            return true;
        }
        return false;
    }
    
    // =========
    //  Parsing methods for prodData params and id conversion methods
    // =========
    /**
     * Cleans certain values of e.g. excess texts or flips hex values to the format, which is used in prodData
     * @param oldColumTitle
     * @param value
     */
    private static String cleanTestParam(String oldColumTitle, String value) {
        String newValue = value;
        switch(oldColumTitle) {
            case "3rdPartySWVersion":
            case "BtlSWVersion":
            case "HWVersion":
            case "LastDebugLogErrorCode":
            case "SWVersion":
                // Keeps the text between the first brackets, for example "v [1.2.3]" -> "1.2.3".
                if(value.contains("[") && value.contains("]")) {newValue = value.substring(value.indexOf('[')+1, value.indexOf(']'));}
                break;
            case "IlluminanceLux":
                // "[120 Lux]" -> "120".
                if(value.contains("[") && value.contains(" Lux")) {newValue = value.substring(value.indexOf('[')+1, value.indexOf(" Lux"));}
                break;
            case "LQI":
                // Starts at the minus sign, for example "LQI -45 dBm" -> "-45".
                if(value.contains(" -") && value.contains(" dBm")) {newValue = value.substring(value.indexOf(" -") + 1, value.indexOf(" dBm"));}
                break;
            case "SWName":
                // Keeps only the last line of a multi-line name.
                if(value.contains("\n")) {newValue = value.substring(value.lastIndexOf('\n') + 1);}
                break;
            case "ETH_EUI48":
                // "0xABCD" -> "ABCD".
                if(value.contains("0x")) {newValue = value.substring(value.indexOf("0x") + 2);}
                break;
            case "InstallationCode":
                log.debug("Reversing installation code {}", value);
                newValue = (Tools.reverseHexString(value));
                log.debug("Reversed installation code {}", newValue);
                break;
        }
        return newValue;
    }
    
    /**
     * Updates prodData with values parsed from a logEntry
     * If the logtype is label related the appropriate labelNumberCnt is increased.
     * The params that can coexist in prodData are handled automatically.
     * Whether conflicting values in the logEntry may overwrite those in prodData is decided by allowConflictingParams.
     * 
     * @param logEntry The log entry associated with the label information 
     * @param util The class used to get and edit the productionData
     */
    public static void updateProdDataFromLog(oldProductionLogEntry logEntry, oldProductionDatabaseUtil util, boolean allowConflictingParams) throws SQLException {
        // Passing a null product type means this path never changes the product type.
        updateProdDataFromLog(logEntry, null, util, allowConflictingParams);
    }
    
    public static void updateProdDataFromLog(oldProductionLogEntry logEntry, oldProductionProductType productType, oldProductionDatabaseUtil databaseUtil, boolean allowConflictingParams) throws SQLException {
        if(logEntry == null || logEntry.getDeviceIdLong() == -1) {
            log.warn("No device ID set in logEntry. Nothing to update");
            throw new SQLException("No device ID set in logEntry. Nothing to update");
        }
        String reasonStr = null;
        
        String deviceId = logEntry.getDeviceId();
        oldLogType logType = logEntry.getLogType();
        
        boolean success;

        if(logType.isLabelLog()) {
            // Counters are incremented before prodData is read and before the conflict checks. A
            // later SQLException leaves the counter already incremented.
            success = databaseUtil.incrementLabelCounters(deviceId, logType);
            if(!success) {
                throw new SQLException("Failed incrementing "+ logType +" counter for device with ID ["+deviceId+"]");
            }
        }
        
        oldProductionDataEntry prodData = databaseUtil.getProdData(deviceId);
        if(prodData == null) {
            throw new SQLException("Could not find device with ID ["+deviceId+"] to update with log data");
        }
        
        // Going by use below, each map key is the param name in the log entry and each value is
        // the name in prodData.
        Map<String,String> matchingParams = logEntry.getMatchingParamKeys(oldProductionDataEntry.ParamType.values());
        if(matchingParams == null) {
            log.debug("Log entry contains no params matching prod data params");
        } else {
            for(Map.Entry<String,String> param : matchingParams.entrySet()) {
                String prodParamKey = param.getKey();
                String logParamKey = param.getValue();
                String newProdParam = logEntry.getParam(prodParamKey);
                String oldProductParam = prodData.getParam(logParamKey);

                if(newProdParam == null) {
                    log.warn("Failure when reading param data with key [{}] from log entry for device [{}]", prodParamKey, deviceId);
                } else if(oldProductParam != null && oldProductParam.equals(newProdParam)) {
                    log.debug("Param [" + logParamKey +  " : " + oldProductParam + "] already exists for device [{}]", deviceId);
                } else if(oldProductParam != null && !allowConflictingParams) {
                    log.warn("Overwrite for device [{}] of param ["+ logParamKey +" : "+ oldProductParam +"] not allowed, but log value [" + newProdParam + "] is not equal.", deviceId);
                    throw new SQLException("Param conflict: ["+ logParamKey +" : "+ oldProductParam +"] != ["+newProdParam +"]");
                } else {
                    prodData.setParam(logParamKey, newProdParam);
                    if(oldProductParam != null) {
                        log.debug("Overwriting existing param ["+ logParamKey +" : "+ oldProductParam +"] with new value [" + newProdParam + "] for device [{}]", deviceId);
                        // The overwrite reason is kept even if later params are only newly set.
                        reasonStr = "Params updated (overwritten) from log data";
                    } else {
                        log.debug("Setting param ["+ logParamKey +" : "+ newProdParam + "] for device [{}]", deviceId);
                        if(reasonStr==null) {reasonStr = "Params updated from log data";}
                    }
                }
            }
        }
        
        if(productType != null) {
            // -1 means the device has no product type yet; that case is always set, even without
            // overwrite permission.
            if(prodData.getProductTypeId() == productType.getId()) {
                log.debug("Product Type is already [{}] for device [{}]", productType.getName(), deviceId);
            } else if(prodData.getProductTypeId() != -1 && !allowConflictingParams) {
                log.warn("Overwrite for device [{}] of product type with ID ["+prodData.getProductTypeId()+"] not allowed, but new log product type [{}] has id ["+productType.getId()+"].", deviceId, productType.getName());
                throw new SQLException("Product type conflict: [id "+prodData.getProductTypeId() +"] != [id "+ productType.getId() +"]");
            } else {
                if(prodData.getProductTypeId() != -1) {
                    log.debug("Overwriting existing product type with ID ["+prodData.getProductTypeId()+"] to new product type [{}] for device [{}]", productType.getName(), deviceId);
                } else {
                    log.debug("Setting product type to [{}] for device [{}]", productType.getName(), deviceId);
                }
                prodData.setProductTypeId(productType.getId());
                if(reasonStr != null) {
                    reasonStr += " and product type updated to [" + productType.getName() + "]";
                } else {
                    reasonStr = "Product type updated to [" + productType.getName() + "]";
                }
            }
        } else {
            log.debug("No product type set to update device [{}]", deviceId);
        }
        
        // The data is saved at most once per log, and only if a param or the product type changed.
        if(reasonStr != null) {
            databaseUtil.editProdData(prodData, reasonStr);
        } else {
            log.debug("Device [{}] was not updated with any log params or changed productType", deviceId);
        }
    }

}
