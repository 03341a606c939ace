/*
 * Stops a second copy of the application from running by holding an exclusive lock on a ".tmp"
 * file in the system temp directory. isAppAlreadyRunning opens the file and tries the lock, ending
 * the process with exit code 0 if the lock is held elsewhere or the file cannot be opened. The
 * lock and channel stay in fields until releaseLock frees them, so releaseLock needs a successful
 * isAppAlreadyRunning first.
 */
package com.belrarix.amm.client.SingleAppInstance;

import com.belrarix.tools.dpproductiondatabasetool.ProdDBTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllowSingleInstance {

    private FileChannel lockChannel;
    private FileLock lock;
    private String fileName;
    private static Logger log = LoggerFactory.getLogger(AllowSingleInstance.class);

    public AllowSingleInstance(String _fileName) {
        this.fileName = _fileName;
    }

    public void isAppAlreadyRunning() {
        try {
            // Adds the suffix only when it is missing, so "app" and "app.tmp" name the same lock
            // file.
            if (!fileName.endsWith(".tmp")) {
                fileName += ".tmp";
            }
            File file = new File(System.getProperty("java.io.tmpdir"), fileName);
            lockChannel = new RandomAccessFile(file, "rw").getChannel();

            log.debug("Lock file absolute path: " + file.getAbsolutePath());

            lock = lockChannel.tryLock();
            if (lock == null) {
                ProdDBTools.info("Only one instance of the application allowed.");
                System.exit(0);
            }
        } catch (IOException ex) {
            ProdDBTools.failure("Only one instance of the application allowed.", ex, true);
            System.exit(0);
        }
    }

    public void releaseLock() {
        try {
            lock.release();
            lockChannel.close();
        } catch (IOException ex) {
            log.debug("Was not able to release lock: " + ex);
        }
    }
}
