package com.belrarix.amm.client.telegram;

import com.belrarix.amm.client.logging.ILogEntry;
import com.belrarix.amm.transport.IGenericTelegramTransport;

import java.awt.Color;

/**
 * Raw Comparable, so compareTo receives Object and must handle any type. GenericTransportRowEntry
 * orders by timestamp and then telegram number, returning -1 for foreign objects. getTransport may
 * return null for an entry that holds no transport.
 */
public interface IRowEntry extends Comparable, ILogEntry {
    
    /**
     * Get the row no
     * @return row no
     */
    public int getRowNo();
    
    /**
     * Get the Id of this row entry
     * @return id
     */
    public String getId();

    /**
     * Get the timestamp
     * @return The timestamp of this telegram row entry
     */
    public long getTimestamp();
    
    /**
     * @return Comment associated with this row entry
     */
    public String getComment();
    
    /**
     * @param comment Updates the comment associated with this row entry
     */
    public void setComment(String comment);
    
    /**
     * Get the transport associated with this row entry
     * @return the transport associated with this row entry
     */
    public IGenericTelegramTransport getTransport();
    
    /**
     * Update the row entry with a transport
     * @param transport - the transport to update the row entry with
     * @return true if the row entry has been updated, otherwise false
     */
    public boolean update(IGenericTelegramTransport transport);
    
    /**
     * Get the data in a specific column
     * @param columnIndex - the index of the column to get data from 
     * @return the data in the column
     */
    public String getData(int columnIndex);
    
    /**
     * Get the foreground color code for a column
     * @param columnIndex - the index of the column to get color code for
     * @return the foreground color code
     */
    public Color getForegroundColorCode(int columnIndex);
    
    /**
     * Get the background color code for a column
     * @param columnIndex - the index of the column to get color code for
     * @return the background color
     */
    public Color getBackgroundColorCode(int columnIndex);
    
    /**
     * Deserialize a row entry
     * @param line - the deserialized line
     * @param header - the header of the file
     * @return true if the row entry has been deserialized correctly, otherwise false
     */
    public boolean deserialize(String line, String header);
}
