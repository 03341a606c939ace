package com.belrarix.amm.client.telegram;

import java.util.List;

/**
 * Interface for objects providing access to a list of filtered fields
 */
public interface ITelegramFieldsProvider {
    /**
     * Get the list of all selected fields in the Telegram view to export
     * @return The list of headers for the export
     */
    public List<String> getSelectedFields();
    
    /**
     * Get the list of interpreted field text to export
     * @return The list of small descriptions for the selected/filtered fields
     */
    public List<String> getSelectedInterpretedTexts();
}
