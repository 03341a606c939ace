/*
 * An id/text pair, plus static helpers that find fields in a list by id to read or set their text
 * and that build a field list from a map. Lookups scan the list in order and act on the first
 * matching id, so later fields with a duplicate id are never reached. A missing id yields "" or
 * false, and a null list is logged and treated the same way.
 */
package com.belrarix.amm.client.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogField implements ILogField {

    private static Logger log = LoggerFactory.getLogger(LogField.class);

    private String id = "";
    private String text = "";

    /**
     * Text stays "" when only the id is given.
     */
    public LogField(String id) {
        this.id = id;
    }

    public LogField(String id, String text) {
        this.id = id;
        setText(text);
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final String getText() {
        return text;
    }

    @Override
    public final void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return getId();
    }

    /**
     * Returns the text of the first field whose id equals the given one.
     */
    public static String getTextById(List<? extends ILogField> fields, String id) {
        if (fields == null) {
            log.warn("Cannot get text by Id when fields is null");
            return "";
        }

        for (ILogField field : fields) {
            if (field.getId().equals(id)) {
                return field.getText();
            }
        }

        log.debug("Failed to get production log field text for id [{}]", id);
        return "";
    }

    /**
     * Sets the text of the first field with a matching id only; any later duplicates keep their
     * old text.
     */
    public static boolean updateTextById(List<? extends ILogField> fields, String id, String text) {
        if (fields == null) {
            log.warn("Cannot update text by Id when fields is null");
            return false;
        }

        for (ILogField field : fields) {
            if (field.getId().equals(id)) {
                field.setText(text);
                return true;
            }
        }

        log.debug("Failed to update production log field for id [{}] with text [{}]", id, text);
        return false;
    }

    /**
     * Returns null for a null map. Field order follows the map's iteration order, and that order
     * becomes the CSV column order wherever the list is serialized.
     */
    public static List<LogField> getLogFields(Map<String, String> idTextMap) {
        if (idTextMap == null) return null;

        List<LogField> fields = new ArrayList<>(idTextMap.size());
        LogField field;

        for (Map.Entry<String, String> entry : idTextMap.entrySet()) {
            field = new LogField(entry.getKey(), entry.getValue());
            fields.add(field);
        }
        return fields;
    }
}
