package com.belrarix.amm.client.telegram;

import com.belrarix.amm.client.serverAPI.IGenericTransportReceiver;
import com.belrarix.amm.transport.IGenericTelegramTransport;

import java.io.File;
import java.util.List;

/**
 * Also receives incoming transports as an IGenericTransportReceiver. Row numbers from
 * getTransportRowId key getTransport and the comment methods, and -1 means the transport is not
 * held. Ordering in getAllTransports and sortRepository follows the row entries' compareTo:
 * timestamp first, then telegram number with wrap-around.
 */
public interface ITelegramRepository extends IGenericTransportReceiver {
    
    /**
     * Get the row id containing the transport
     * @param transport The transport to get row ID for
     * @return The row ID holding the transport or -1 if transport cannot be found
     */
    public int getTransportRowId(IGenericTelegramTransport transport);

    /**
     * Get the transport with a given row number
     * @param rowNo - the row number to get transport for
     * @return The transport containing within the row entry or null if no row with the given row number exist
     */
    public IGenericTelegramTransport getTransport(int rowNo);

    /**
     * Get all transports contained in the repository list. Sorted based
     * on received time stamps and telegram numbers, in case different
     * telegrams have been received at the same time.
     * @return all transports
     */
    public List<IGenericTelegramTransport> getAllTransports();

    /**
     * Get the current row id
     * @return The current row number id
     */
    public int getCurrentRowId();

    /**
     * Export the current telegram repository into a file
     * @param file - the file to write the telegram repository into
     * @return true if the file was exported successfully, otherwise false
     */
    public boolean exportRepository(File file);

    /**
     * Determine if the telegram repository is empty
     * @return true if the repository is empty, otherwise false
     */
    public boolean isRepositoryEmpty();

    /**
     * Sorted the repository based on the compareTo method
     */
    public void sortRepository();

    /**
     * Empty the telegram repository
     */
    public void emptyRepository();
    
    /**
     * Get the row entry comment
     * @param rowId - the row number to get comment for
     * @return The comment
     */
    public String getTelegramComment(int rowId);
    
    /**
     * Set the row entry comment and update the log mode accordingly
     * @param rowNo - the row number to set the comment for
     * @param comment - the comment to set
     * @param updateLogMode - the flag is set to true if the log mode has to be updated accordingly
     * @return true if the comment has been set successfully, otherwise false
     */
    public boolean setTelegramComment(int rowNo, String comment, boolean updateLogMode);

    /**
     * Add a transport to repository
     * @param transport - transport to be added to the repository
     * @return - true if successfully added, otherwise false
     */
    public boolean addTransport(IGenericTelegramTransport transport);
}
