/*
 * Records the outcome of a sequence run as one CSV row and writes it through FileLogger to a
 * timestamped file, imports it into a production database when the settings enable that, or does
 * both. Each row has eight fixed columns (time, host, tool name, gateway address, script, last
 * step, pass flag, result text) followed by the current field values. Field values come either
 * from an explicit list or from a substitute-text repository, and setting one source clears the
 * other. Before writing, callers set the log file path or enable the database. The two static date
 * formatters are created once and shared, so each is used under the class lock.
 */
package com.belrarix.amm.client.logging;

import com.belrarix.amm.client.UserHomeFolderHandler;
import com.belrarix.amm.client.production.ProductionDatabaseLogImporter;
import com.belrarix.amm.client.production.ProductionDatabaseUtils;
import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.ISubstituteTextRepos;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.settings.SequenceSettings;
import com.belrarix.amm.client.settings.UserSettings;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of production fields and saves them to a CSV log file on write
 */
public class ProductionLogger implements IExecutionLogger, ILogManager {
    private static Logger log = LoggerFactory.getLogger(ProductionLogger.class);

    /**
     * fmt stamps rows and fmtFile stamps file names; both use UTC, and the file form has no
     * colons.
     */
    private static SimpleDateFormat fmt = null;
    private static SimpleDateFormat fmtFile = null;

    /**
     * Stays null until setLogFilePath is first called.
     */
    private FileLogger myFileLogger = null;
    /**
     * Chosen once at construction from the settings and null when database logging is off; later
     * settings changes are not picked up.
     */
    private ProductionDatabaseUtils dbUtil;
    private String host;
    private String toolName;
    private String gwAddr;
    private String script;

    private List<? extends ILogField> fields = null;
    private ISubstituteTextRepos substituteTextRepos = null;

    public ProductionLogger(String gwAddr, String script) {
        host = ToolUserUtil.getHost();
        toolName = ToolUserUtil.getToolName();
        setGatewayAddress(gwAddr);
        this.script = script;

        setDataFormatter();
        setProductionDatabaseUtil();
    }

    public ProductionLogger(String script) {
        // "-" fills the gateway column when no address is known.
        this("-", script);
    }

    private static synchronized void setDataFormatter() {
        if (fmt == null || fmtFile == null) {
            TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

            // Create date format
            fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss [z]", Locale.ENGLISH);
            fmtFile = new SimpleDateFormat("yyyy-MM-dd HHmmss z", Locale.ENGLISH);
            fmt.setTimeZone(utcTimeZone);
            fmtFile.setTimeZone(utcTimeZone);
        }
    }

    /** The shared formats are used by several runner windows at once, so each use takes the lock. */
    private static synchronized String now(SimpleDateFormat format) {
        return format.format(new Date());
    }

    public final void setGatewayAddress(String gwAddr) {
        this.gwAddr = gwAddr;
    }

    @Override
    public boolean isLogFilePathSet() {
        return (myFileLogger != null && myFileLogger.getLogFilePath() != null);
    }

    /**
     * Log file path may be a absolute or may be relative.
     * The latter will prepend with the default
     */
    @Override
    public void setLogFilePath(String filePath) throws IOException {
        // The given path acts as a prefix: the UTC time and ".csv" are appended directly, so
        // "runs/boardA_" gives "runs/boardA_<time> UTC.csv". Each call therefore names a new file
        // unless two calls fall in the same second.
        String filename = filePath + now(fmtFile) + ".csv";
        File file = new File(filename);
        if (!file.isAbsolute()) {
            log.trace("Log file [{}] is not absolute. Using production log base path", filename);
            file = new File(getProductionLogBasePath(), filename);
        }

        // The first call creates the file logger with a 5 second delayed close. Later calls
        // re-point the same logger, which keeps its close settings and restarts roll numbering.
        if (myFileLogger == null) {
            myFileLogger = new FileLogger(file.getPath());
            myFileLogger.setDoCloseLogFileBetweenLines(true, 5);
        } else {
            myFileLogger.setLogFilePath(file.getPath());
        }
    }

    /**
     * Uses the base path stored in the settings. Otherwise it picks "productionLogs" under the
     * default user home folder and saves that choice, so later calls reuse it.
     */
    private File getProductionLogBasePath() {
        File basePath = null;

        // Check if path is already set in settings
        SequenceSettings settings = UserSettings.get(SequenceSettings.class);
        if (settings != null) {
            basePath = settings.getProductionLogBasePath();
            if (basePath != null) {
                log.trace("Using pre-defined production log base path: {}", basePath.getPath());
                return basePath;
            }
        } else {
            settings = new SequenceSettings();
        }

        // Set default production log base path
        basePath = new File(UserHomeFolderHandler.getDefaultUserHomeFolder(), "productionLogs");
        settings.setProductionLogBasePath(basePath);
        log.debug("No production log base path previously set. Setting to default: {}", basePath.getAbsolutePath());

        // Save settings
        UserSettings.set(settings);

        return basePath;
    }

    private void setProductionDatabaseUtil() {
        SequenceSettings settings = UserSettings.get(SequenceSettings.class);
        if (settings != null && settings.doLogToProductionDB()) {

            // Log to production DB enabled
            dbUtil = ProductionDatabaseUtils.getInstance();
            // A connection failure is only logged; dbUtil stays set, and later imports may then
            // fail and return false.
            try {
                dbUtil.setDatabase(settings.getProductionDBURL(), settings.getMySQLUsername(), settings.getMySQLPassword());
            } catch (SQLException ex) {
                log.warn("Failed setting production DB for Production Logger: ", ex);
            }
        } else {
            dbUtil = null;
        }
    }

    /**
     * Setting an explicit list drops any repository, so writes use these objects and updateField
     * can change them.
     */
    public void setLogFields(List<? extends ILogField> fields) {
        this.fields = fields;
        substituteTextRepos = null;
    }

    /**
     * Blanks the text of every field in the explicit list, which leaves the columns in place for
     * the next run.
     */
    public boolean resetLogFields() {
        if (fields == null) {
            log.warn("Cannot reset fields, when no fields are set");
            return false;
        }

        for (ILogField field : fields) {
            field.setText("");
        }
        return true;
    }

    public void setSubstituteTextRepos(ISubstituteTextRepos substituteTextRepos) {
        this.substituteTextRepos = substituteTextRepos;
        // With the list cleared, each write pulls fields fresh from the repository, and
        // updateField returns false.
        fields = null;
    }

    public void kill() {
        if (myFileLogger != null) {
            myFileLogger.kill();
        }
    }

    /**
     * An inner class, so the fixed columns read the outer logger's host, tool name, gateway and
     * script at serialization time. Unlike the base class, it still writes the fixed columns when
     * the field list is empty.
     */
    private class ProductionLogEntry extends CSVLogEntry {
        private String lastStep;
        private boolean status;
        private String result;

        ProductionLogEntry(List<? extends ILogField> fields, String lastStep, boolean status, String result) {
            super(fields);
            this.lastStep = lastStep;
            this.status = status;
            this.result = result;
        }

        @Override
        protected String getCsvLine(boolean hdr) {
            StringBuilder builder = new StringBuilder();

            if (hdr) {
                getFixedPartHeader(builder);
            } else {
                getFixedPartEntry(builder);
            }

            // The separator is on from the start because the fixed part has already been written.
            getLogFieldsAsCSV(builder, true, hdr);

            return builder.toString();
        }

        private void getFixedPartHeader(StringBuilder builder) {
            addTextToCSVentry(builder, "timestamp", false);
            addTextToCSVentry(builder, "host", true);
            addTextToCSVentry(builder, "toolName", true);
            addTextToCSVentry(builder, "gwAddr", true);
            addTextToCSVentry(builder, "script", true);

            addTextToCSVentry(builder, "lastStep", true);
            addTextToCSVentry(builder, "status", true);
            addTextToCSVentry(builder, "result", true);
        }

        private void getFixedPartEntry(StringBuilder builder) {
            // The row time is taken when the row is serialized, not when the event happened. The
            // file and the database each serialize separately, so their times can differ by a
            // second.
            addTextToCSVentry(builder, now(fmt), false);
            addTextToCSVentry(builder, host, true);
            addTextToCSVentry(builder, toolName, true);
            addTextToCSVentry(builder, gwAddr, true);
            addTextToCSVentry(builder, script, true);

            addTextToCSVentry(builder, lastStep, true);
            addTextToCSVentry(builder, Boolean.toString(status), true);
            addTextToCSVentry(builder, result, true);
        }
    }

    @Override
    public boolean writeExecutionLog(ISequenceRunner.SequenceRunEvent event, ISequenceStep step, SequenceException ex) throws IOException {
        if (myFileLogger == null && dbUtil == null) {
            log.error("Cannot write execution logger when no file logger has been set and no DB util has been set");
            return false;
        }

        List<? extends ILogField> logFields = null;
        if (fields != null) {
            logFields = fields;
        } else if (substituteTextRepos != null) {
            logFields = substituteTextRepos.getSubstituteTexts();
        } else {
            log.warn("Cannot write execution log when both fields and substituteTextRepos is null");
            return false;
        }

        // Figure out all fields: logFields
        boolean status = false;
        String result = "Unknown";
        String stepName = (step != null) ? step.getStepName() : "";

        // Completed is the only event that sets status true. An event not listed here keeps result
        // "Unknown".
        switch (event) {
            case Completed:
                status = true;
                result = "Success";
                break;
            case Aborted:
                result = "User aborted";
                break;
            case TimedOut:
                result = "Timeout";
                break;
            case Failed:
                // A null exception message ends up as an empty quoted column.
                result = (ex != null) ? ex.getMessage() : "Unknown failure";
                break;
            default:
                break;
        }

        ProductionLogEntry logEntry = new ProductionLogEntry(logFields, stepName, status, result);

        boolean res = true;
        // The file is written first, and the database import runs only if that write succeeded or
        // there is no file logger. An IOException from the file propagates and skips the database.
        if (myFileLogger != null) {
            res = myFileLogger.appendLogEntry(logEntry);
        }
        if (res && dbUtil != null) {
            try {
                // The header and the single row are passed as CSV text. The commit happens only
                // after the import; an SQLException rolls back and makes the result false.
                ProductionDatabaseLogImporter.importCsvLogs(dbUtil, true, logEntry.serializeFileHeader(), new String[]{logEntry.serialize()});
                dbUtil.transactionCommit();
            } catch (SQLException ex1) {
                dbUtil.transactionRollBack();
                log.warn("Failed writing log to Production DB", ex1);
                res = false;
            }
        }
        return res;
    }

    @Override
    public boolean updateField(String id, String text) {
        // Only an explicit list can be updated; fields that come from a repository cannot be
        // changed here.
        if (fields == null) {
            log.warn("Can only update fields if fields list is set");
            return false;
        }
        return LogField.updateTextById(fields, id, text);
    }

    @Override
    public String getFieldText(String id) {
        // A null list is logged and gives "".
        return LogField.getTextById(fields, id);
    }
}
