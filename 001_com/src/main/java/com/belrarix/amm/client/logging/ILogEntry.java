package com.belrarix.amm.client.logging;

/**
 * FileLogger writes serializeFileHeader once at the top of each new or rolled file and skips an
 * empty header.
 */
public interface ILogEntry {
    /**
     * Serializes the log entry to a string
     *
     * @return String read to be written to a log file
     */
    String serialize();

    /**
     * Returns the file header as a string. May return empty if not needed
     *
     * @return String to be used as file header
     */
    String serializeFileHeader();
}
