/*
 * Unchecked exception whose message DatabaseTask.run reports as a failure.
 */
package com.belrarix.tools.dpproductiondatabasetool.threads;

public class DatabaseTaskException extends RuntimeException
{
    public DatabaseTaskException() {}
    public DatabaseTaskException(String message)
    {
        super(message);
    }
}
