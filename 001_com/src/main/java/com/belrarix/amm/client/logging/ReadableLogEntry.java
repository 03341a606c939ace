/*
 * Renders fields as a human-readable block: a leading line break, one "id:<tab>text" entry per
 * field, and a dashed separator line. The file header is whatever the caller set; the default ""
 * is skipped by FileLogger.
 */
package com.belrarix.amm.client.logging;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadableLogEntry extends GenericLogEntry {

    private static Logger log = LoggerFactory.getLogger(ReadableLogEntry.class);

    private String fileHeader = "";

    public ReadableLogEntry(List<? extends ILogField> fields) {
        super(fields);
    }

    public void setFileHeader(String fileHeader) {
        this.fileHeader = fileHeader;
    }

    @Override
    public String serialize() {
        // Returns "" here, which FileLogger does not write.
        if (getLogFields() == null || getLogFields().isEmpty()) {
            log.warn("Cannot export readable log entry with no fields");
            return "";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("\n");

        for (ILogField entry : getLogFields()) {
            builder.append(entry.getId());
            builder.append(":\t");
            // Multi-line text starts on its own line below the id, and a newline is added only
            // when the text does not already end with one. For example, "a\nb" renders as
            // "id:\t\na\nb\n".
            if (entry.getText().contains("\n")) {
                builder.append("\n");
                builder.append(entry.getText());
            } else {
                builder.append(entry.getText());
            }
            if (!entry.getText().endsWith("\n")) {
                builder.append("\n");
            }
        }

        builder.append("\n-------------------");

        return builder.toString();
    }

    @Override
    public String serializeFileHeader() {
        return fileHeader;
    }
}
