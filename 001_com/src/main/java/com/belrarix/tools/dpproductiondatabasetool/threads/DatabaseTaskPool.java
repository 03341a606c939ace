package com.belrarix.tools.dpproductiondatabasetool.threads;

import com.belrarix.amm.common.LimitedThreadPool;

import java.util.concurrent.TimeUnit;

// this class only has one worker, so database tasks run one at a time
public class DatabaseTaskPool {
    /**
     * One thread, 30 s keep-alive, worker threads named "database-worker".
     */
    private static LimitedThreadPool exec = new LimitedThreadPool(  1, // 1 thread
                                                                    30L, // 30s keep alive
                                                                    TimeUnit.SECONDS,
                                                                    "database-worker",
                                                                    true);
    
    public static void executeTask(DatabaseTask threat)
    {
        exec.execute(threat);
    }
    
    public static boolean isRunning()
    {
        // True only while a task is executing at the moment of the call, per getActiveCount.
        if (exec.getActiveCount() > 0)
        {
            return true;
        }
        return false;
    }
}
