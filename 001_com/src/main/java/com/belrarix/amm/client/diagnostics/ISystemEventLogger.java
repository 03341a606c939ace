/*
 * Contract for recording a message from a source class at a given time.
 */
package com.belrarix.amm.client.diagnostics;

public interface ISystemEventLogger {
    boolean systemLog(Class source, String message, long time);
}
