/*
 * Base for background database jobs: run wraps a subclass's task() in a fixed sequence of
 * busy(true), init, task, a success or failure report through ProdDBTools, done(success), the
 * completed flag and busy(false). All instances share one static BusyListener. Cancellation is per
 * instance and cooperative: cancel only sets a flag, and nothing stops the work until the task's
 * own code calls checkForCancellation.
 */
package com.belrarix.tools.dpproductiondatabasetool.threads;

import com.belrarix.amm.client.production.GenerateProductionParams;
import com.belrarix.tools.dpproductiondatabasetool.ProdDBTools;

import java.io.IOException;
import java.sql.SQLException;

public abstract class DatabaseTask implements Runnable
{
    public interface BusyListener
    {
        public void busy(boolean busy);
    }
    /**
     * Because this is static, the listener set last receives busy calls from every task; when none
     * is set, busy does nothing.
     */
    private static BusyListener busyListener;
    public static void setBusyListener(BusyListener busyListener)
    {
        DatabaseTask.busyListener = busyListener;
    }
    private static void busy(boolean busy)
    {
        if (busyListener != null)
        {
            busyListener.busy(busy);
        }
    }
    
    /**
     * Volatile, so a cancel made from another thread is seen by the worker's next
     * checkForCancellation.
     */
    private volatile boolean cancelled = false;
    private boolean completed = false;

    @Override
    public void run()
    {
        boolean success = false;
        busy(true);
        init();
        try
        {
            task();
            ProdDBTools.success("The database transaction was successful", false);
            success = true;
        }
        catch (DatabaseTaskException | GenerateProductionParams.GenerateParamsException e)
        {
            // These exceptions carry a message meant for the user, so it is shown without a
            // prefix; a user cancellation arrives here as well.
            ProdDBTools.failure(e.getMessage(), e, true);
        }
        catch (SQLException e)
        {
            ProdDBTools.failure("SQL Exception: " + e.getMessage(), e, true);                
        }
        catch (IOException e)
        {
            ProdDBTools.failure("IO exception: " + e.getMessage(), e, true);
        }
        catch (Exception e)
        {
            // Catches everything else from task, including other unchecked exceptions, so done and
            // busy(false) still run.
            ProdDBTools.failure("Unhandled exception: " + e.getMessage(), e, true);
        }
        done(success);
        completed = true;
        busy(false);
    }
    
    protected abstract void task() throws SQLException, DatabaseTaskException, IOException, GenerateProductionParams.GenerateParamsException;
    protected void init() {}
    protected void done(boolean success) {}

    // call this from the task to see if the user has cancelled the task 
    public void checkForCancellation()
    {
        if(cancelled)
        {
            throw new DatabaseTaskException("User aborted the DB task");
        }
    }
    
    public void cancel()
    {
        cancelled = true;
    }
    
    // returns true if the task was performed. Note that this does not mean 
    // that the task was successful
    public boolean isComplete()
    {
        return completed;
    }
}
