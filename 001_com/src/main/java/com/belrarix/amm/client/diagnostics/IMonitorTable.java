package com.belrarix.amm.client.diagnostics;

/**
 * All classes inheriting this interface should hint to the user they can be cast to IMonitorTableItem or an IMonitorTableItem itself.
 * @see IMonitorTableItem IMonitorItem
 */
public interface IMonitorTable {

    /**
     * The dummy item fixes the columns and the class that every later item must have.
     */
    void setItemType(IMonitorTableItem dummyItem);
    Class<? extends IMonitorTableItem> getItemType();
    
    void addItem(IMonitorTableItem item);
    void removeItem(IMonitorTableItem item);

    int getItemCount();
}
