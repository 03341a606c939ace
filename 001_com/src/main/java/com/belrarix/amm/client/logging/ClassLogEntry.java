/*
 * Formats one message as text lines, prefixed with a UTC timestamp and the simple name of a source
 * class, and indents every later line of the message under the first. All instances share one
 * static date formatter, which is created lazily under the class lock; because SimpleDateFormat
 * keeps mutable state, each use of it also takes that lock.
 */
package com.belrarix.amm.client.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class ClassLogEntry implements ILogEntry {

    private static SimpleDateFormat fmt = null;
    private Date timestamp;
    private Class src;
    private String message;

    public ClassLogEntry(Class src, String message, long timestamp) {
        // A timestamp of zero or below falls back to the current time.
        if (timestamp > 0) {
            this.timestamp = new Date(timestamp);
        } else {
            this.timestamp = new Date();
        }
        this.src = src;
        this.message = message;

        setDataFormatter();
    }

    public ClassLogEntry(Class src, String message) {
        this(src, message, System.currentTimeMillis());
    }

    private static synchronized void setDataFormatter() {
        if (fmt == null) {
            // Create format
            fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS [z]", Locale.ENGLISH);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    // ***************** ILogEntry USAGE *********************

    @Override
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        synchronized (ClassLogEntry.class) {
            sb.append(fmt.format(timestamp));
        }
        sb.append(" [");
        sb.append(src.getSimpleName());
        sb.append("] ");

        // indentStr holds as many spaces as the prefix "time [Name] " is long.
        String indentStr = StringUtils.leftPad("", sb.length());
        for (String line : message.split("[\\r\\n]+")) {
            // The buffer length equals the indent length only before the first line is appended.
            // So the first line follows the prefix directly and each later line gets the padding.
            // Runs of CR/LF characters, including blank lines, collapse into a single break.
            if (sb.length() != indentStr.length()) {
                sb.append(indentStr);
            }
            sb.append(line);
            sb.append(System.lineSeparator());
        }

        return sb.toString();
    }

    @Override
    public String serializeFileHeader() {
        return "";
    }
}
