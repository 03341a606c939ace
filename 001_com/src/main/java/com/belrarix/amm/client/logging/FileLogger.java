/*
 * Appends serialized log entries as lines to a UTF-8 text file and rolls to a numbered file once a
 * size limit is reached. appendLogEntry drives the work. On the first write after a path change or
 * a roll it creates the parent folders, deletes any existing file unless append is set, and writes
 * the entry's file header. It then writes the entry, checks the size, and either closes the
 * writer, schedules a delayed close on a single scheduler thread, or leaves it open. The writer
 * and the close timer are shared between callers and the timer thread, so the methods that touch
 * them are synchronized.
 */
package com.belrarix.amm.client.logging;

import com.belrarix.amm.common.DaemonThreadFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class logs to a specified text file
 */
public class FileLogger {
    private static Logger log = LoggerFactory.getLogger(FileLogger.class);

    /**
     * Its single thread runs only the delayed close tasks.
     */
    private ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory("file-logger-thread"));

    private final long DEFAULT_MAX_FILE_SIZE = 5 * 1024 * 1024; // 5 Mb by default

    private long maxFileSize = DEFAULT_MAX_FILE_SIZE;
    /**
     * When this is true, closeDelaySec picks how: zero closes right after each line, and a
     * positive value closes that many seconds after the last line.
     */
    private boolean closeLogBetweenLines = true; // Close the log in between each line
    private boolean append = false; // When false an existing file is deleted on init
    private int closeDelaySec = 0;
    private ScheduledFuture<?> closeFileTimer = null; // Used to stop previous file timer on every log update
    private String logFilePath;
    private File logFile;
    /**
     * Appended to the base name of logFilePath on each roll; reset to 0 whenever the path is set.
     */
    private int fileRollNo;

    private PrintWriter writer;
    /**
     * False means the next append must prepare the file and write the header first.
     */
    private boolean isFileInitialized = false;

    public FileLogger(String logFilePath) throws IOException {
        setLogFilePath(logFilePath);
    }

    public FileLogger(String logFilePath, boolean append) throws IOException {
        this(logFilePath);
        // Assigning append after the delegating constructor is enough, because initFile reads it
        // only on the first append.
        this.append = append;
    }

    /**
     * Each new line restarts the delay, so the file stays open while lines keep arriving closer
     * together than the delay. With false the file stays open until it is closed explicitly,
     * rolled or killed.
     */
    public final void setDoCloseLogFileBetweenLines(boolean doCloseLogBetweenLines, int closeDelaySec) {
        closeLogBetweenLines = doCloseLogBetweenLines;
        if (closeLogBetweenLines) {
            log.debug("Log file set to be closed between line writes with close delay {} secs", closeDelaySec);
            this.closeDelaySec = closeDelaySec;
        } else {
            log.debug("Log file set to not be closed between line writes");
            this.closeDelaySec = 0;
        }
    }

    public final void setMaxFileSize(long maxFileSizeBytes) {
        log.debug("Max file size set to {} bytes", maxFileSizeBytes);
        maxFileSize = maxFileSizeBytes;
    }

    /**
     * Any open writer is closed and the roll counter restarts, so the next append prepares the new
     * file afresh. getCanonicalPath is called only to validate the path; its IOException is logged
     * and rethrown after the fields have already changed.
     */
    public final void setLogFilePath(String filePath) throws IOException {
        closeLogFile();
        isFileInitialized = false;
        logFilePath = filePath;
        logFile = new File(filePath);
        fileRollNo = 0;
        try {
            log.debug("Log file set to: " + logFile.getCanonicalPath());
        } catch (IOException ex) {
            log.warn("Cannot export to invalid file: {}", logFile.getAbsolutePath());
            throw ex;
        }
    }

    public final String getLogFilePath() {
        return logFilePath;
    }

    /**
     * Returns true only when it switched to a new file. The size is checked after a line is
     * written, so a file can exceed maxFileSize by one entry.
     */
    private boolean checkFileRolling() throws IOException {
        // Must be at least 1 line written and file must exist
        if (!isFileInitialized || logFile == null || !logFile.exists()) return false;

        // Check for file roll
        long fileSize = logFile.length();
        if (fileSize < maxFileSize) {
            log.trace("Log file size is below max limit: {} < {}", fileSize, maxFileSize);
            return false;
        }

        closeLogFile();
        isFileInitialized = false;

        // Roll names always derive from the original path. For example, "logs/run.csv" becomes
        // "logs/run1.csv" and then "logs/run2.csv". A dot at position 0 counts as no extension, so
        // ".log" becomes ".log1".
        fileRollNo++;

        // Calculate new filename by splitting up at extension
        String extension;
        String filePathWithoutExt;
        int extIndex = logFilePath.lastIndexOf('.');
        if (extIndex > 0) {
            extension = logFilePath.substring(extIndex);
            filePathWithoutExt = logFilePath.substring(0, extIndex);
        } else {
            extension = "";
            filePathWithoutExt = logFilePath;
        }

        String updatedFilePath = filePathWithoutExt + fileRollNo + extension;
        logFile = new File(updatedFilePath);
        log.debug("Log file size reached max limit {} Kb. File path changed to : {}",
                maxFileSize / 1024, logFile.getCanonicalPath());
        return true;
    }

    private void initFile() throws IOException {
        closeLogFile(); // Just in case it is already open

        File folder = logFile.getParentFile();
        if (folder != null && !folder.exists()) {
            log.debug("Creating parent folders for log file [{}]", logFile.getPath());
            folder.mkdirs();
        }

        // Without append, an existing file of the same name is removed so that each run starts
        // empty.
        if (logFile.exists() && !append) {
            logFile.delete();
        }

        isFileInitialized = true;
    }

    private void openLogFile() throws IOException {
        // The stream always opens in append mode: initFile has already removed the file when
        // append is off, and a writer reopened after a close must continue the same file.
        BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"));
        writer = new PrintWriter(bufWriter);
    }

    /**
     * Called from both appending threads and the timer thread. It also cancels any pending close,
     * which makes a roll or an explicit close take precedence over the timer.
     */
    public final synchronized void closeLogFile() throws IOException {
        if (writer == null) return; // Nothing to do
        writer.flush();
        writer.close();
        log.trace("Closing log file");
        writer = null;
        cancelCloseFileTimer();
    }

    private boolean writeToFile(String line, boolean doCloseFile) throws IOException {
        // A null or empty line is skipped and reported as false, so an entry whose file header is
        // "" writes no header line.
        if (line == null || line.isEmpty()) {
            log.debug("Cannot write empty line to log file");
            return false;
        }

        if (writer == null) {
            openLogFile();
        }

        // Write line
        log.trace("Writing to log file: " + line);
        writer.println(line);
        if (doCloseFile) closeLogFile();
        return true;
    }

    /**
     * Returns whether the entry line itself was written; the result of writing the header is
     * ignored. With a delay the file is left open here, so the size check runs before any timed
     * close is scheduled.
     */
    public synchronized boolean appendLogEntry(ILogEntry logEntry) throws IOException {
        if (!isFileInitialized) {

            // Create new file
            initFile();

            // Write file header
            writeToFile(logEntry.serializeFileHeader(), false);
            log.debug("Log file initialized");
        }

        // Write log entry (defer closing of file until after a file size check)
        boolean res = writeToFile(logEntry.serialize(), closeLogBetweenLines && closeDelaySec == 0);

        // After a roll the writer is already closed and its timer cancelled, so no new close timer
        // is needed.
        if (!checkFileRolling() && closeLogBetweenLines && closeDelaySec > 0) {
            // File not just rolled
            restartCloseFileTimer();
        }

        return res;
    }

    /**
     * Each call replaces the pending close. With a 5 second delay, writes at 0 s and 3 s close the
     * file at 8 s.
     */
    private void restartCloseFileTimer() {
        cancelCloseFileTimer();
        closeFileTimer = executor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    closeLogFile();
                } catch (IOException ex) {
                    log.warn("Failed closing file: ", ex);
                }
            }
        }, closeDelaySec, TimeUnit.SECONDS);
    }

    private void cancelCloseFileTimer() {
        if (closeFileTimer != null) {
            closeFileTimer.cancel(true);
            closeFileTimer = null;
            log.trace("Close File timeout timer has been stopped");
        }
    }

    /**
     * A failure to close is logged rather than thrown. shutdownNow then interrupts any pending
     * close task.
     */
    public void kill() {
        try {
            closeLogFile();
        } catch (IOException ex) {
            log.warn("Failed closing file: ", ex);
        }

        if (!executor.isShutdown()) {
            executor.shutdownNow();
        }
    }
}
