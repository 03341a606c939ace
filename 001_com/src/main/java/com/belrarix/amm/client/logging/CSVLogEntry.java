package com.belrarix.amm.client.logging;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is Comma Separated Values (CSV) log entry of highest level where new fields are added in the constructor.
 * Any class wanting to export logs should implement a class which extends this class.
 */
public class CSVLogEntry extends GenericLogEntry {

    private static Logger log = LoggerFactory.getLogger(CSVLogEntry.class);

    public CSVLogEntry() {
    }

    public CSVLogEntry(List<? extends ILogField> fields) {
        super(fields);
    }

    /**
     * Fields are joined with ";" and no leading separator. With a null or empty field list this
     * returns "" and logs a warning, and FileLogger then writes nothing for it.
     */
    protected String getCsvLine(boolean hdr) {
        if (getLogFields() == null || getLogFields().isEmpty()) {
            log.warn("Cannot export CSV log entry with no fields");
            return "";
        }

        StringBuilder builder = new StringBuilder();

        getLogFieldsAsCSV(builder, false, hdr);

        return builder.toString();
    }

    /**
     * appendSeparator only affects the first field; every later field is always preceded by ";".
     * Subclasses that have already written columns pass true.
     */
    protected void getLogFieldsAsCSV(StringBuilder builder, boolean appendSeparator, boolean hdr) {
        if (getLogFields() == null) {
            return;
        }

        String text;
        for (ILogField field : getLogFields()) {
            text = hdr ? field.getId() : field.getText();
            addTextToCSVentry(builder, text, appendSeparator);
            appendSeparator = true;
        }
    }

    /**
     * Every value is wrapped in quotes, and null or empty text gives "". Backslashes are doubled
     * before quotes are doubled, so a"b\c becomes "a""b\\c".
     */
    protected void addTextToCSVentry(StringBuilder builder, String text, boolean appendSeparator) {
        if (appendSeparator) {
            builder.append(";");
        }
        builder.append("\"");
        if (text != null && !text.isEmpty()) {
            text = text.replace("\\","\\\\"); // Replace the \ char with \\
            text = text.replace("\"", "\"\""); // Replace the " with ""
            builder.append(text);
        }
        builder.append("\"");
    }

    public String getCsvHeader() {
        return getCsvLine(true);
    }

    public String getCsvEntry() {
        return getCsvLine(false);
    }

    /**
     * Returns CSV entry
     */
    @Override
    public String serialize() {
        return getCsvEntry();
    }

    /**
     * Returns CSV header. It is the responsibility of the caller to write this at the top of the file
     */
    @Override
    public String serializeFileHeader() {
        return getCsvHeader();
    }
}
