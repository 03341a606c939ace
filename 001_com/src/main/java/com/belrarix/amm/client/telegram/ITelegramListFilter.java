package com.belrarix.amm.client.telegram;

/**
 * Telegram list filter 
 */
public interface ITelegramListFilter {
    
    /**
     * Get the filter name
     * @return filter name
     */
    public String getFilterName();
    
    /**
     * Set the filter name
     * @param filterName - filter name
     */
    public void setFilterName(String filterName);
    
    /**
     * Determine if the filter matches a row entry
     * @param row - row entry to check if filter matches
     * @return true if the row entry matches filter. Otherwise false
     */
    public boolean doesMatchFilter(IRowEntry row);
    
}
