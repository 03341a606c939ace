package com.belrarix.amm.client.logging;

import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.SequenceException;

import java.io.IOException;

/**
 * Writes one record describing how a sequence run ended. Returns false when nothing could be
 * written; the step and exception may be null.
 */
public interface IExecutionLogger {

    boolean isLogFilePathSet();

    /**
     * Log file path may be a absolute or may be relative.
     * It will be saved and used with a filename extension and timestamp
     */
    void setLogFilePath(String path) throws IOException;

    boolean writeExecutionLog(ISequenceRunner.SequenceRunEvent seqState, ISequenceStep lastStep, SequenceException exception) throws IOException;
}
