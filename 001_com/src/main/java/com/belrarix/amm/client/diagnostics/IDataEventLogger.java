package com.belrarix.amm.client.diagnostics;

import com.belrarix.amm.client.logging.ILogField;

import java.util.List;

/**
 * Sink for data events, each a list of log fields with a time value.
 */
public interface IDataEventLogger {
    /**
     * Log a new data event in the system
     * @param values a <<em>live</em>> value collection. Implementing classes should not and must not modify this.
     */
    boolean dataLog(List<ILogField> values, long time);
}
