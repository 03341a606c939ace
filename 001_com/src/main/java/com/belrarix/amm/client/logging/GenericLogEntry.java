/*
 * Base for log entries that hold a caller-supplied list of fields and read or set field text by id
 * through LogField's lookup helpers. Subclasses supply the serialization. The list is kept by
 * reference, so updates change the caller's field objects.
 */
package com.belrarix.amm.client.logging;

import java.util.List;

public abstract class GenericLogEntry implements ILogEntry, ILogManager {
    private List<? extends ILogField> fields = null;

    public GenericLogEntry() {
    }

    public GenericLogEntry(List<? extends ILogField> fields) {
        setLogFields(fields);
    }

    public final void setLogFields(List<? extends ILogField> fields) {
        this.fields = fields;
    }

    protected final List<? extends ILogField> getLogFields() {
        return fields;
    }

    @Override
    public boolean updateField(String id, String text) {
        return LogField.updateTextById(fields, id, text);
    }

    @Override
    public String getFieldText(String id) {
        return LogField.getTextById(fields, id);
    }
}
