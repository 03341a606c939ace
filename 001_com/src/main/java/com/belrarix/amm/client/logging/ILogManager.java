/*
 * Reads and sets field text by id; an update reports whether any field matched.
 */
package com.belrarix.amm.client.logging;

public interface ILogManager {
    boolean updateField(String id, String text);
    String getFieldText(String id);
}
