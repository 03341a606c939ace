/*
 * Checks that FileMonitor, polling at its shortest interval, reports a file's state changes and
 * its modification to an IFileWatcher, and reports the first state again after a stop and a
 * restart. The watcher turns each callback into a string on a blocking queue, so the test thread
 * can wait for the events in order.
 */
package com.belrarix.amm.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belrarix.amm.common.FileMonitor.FileState;

public class FileMonitorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aChangedAndThenDeletedFileIsReported() throws Exception {
		File file = folder.newFile("watched.xml");
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		FileMonitor monitor = new FileMonitor(file.getPath());
		FileMonitor.IFileWatcher watcher = new FileMonitor.IFileWatcher() {
			@Override
			public void onStateChanged(FileState from, FileState to) {
				events.add(from + ">" + to);
			}

			@Override
			public void onFileModified() {
				events.add("modified");
			}
		};
		monitor.start(watcher, FileMonitor.MIN_MONITOR_INTERVAL_MS);
		try {
			// poll returns null when no event comes within 5 s, and the comparison then fails.
			assertEquals("UNKNOWN>READABLE", events.poll(5, TimeUnit.SECONDS));
			// the monitor stores the time the file had after reporting it readable
			Thread.sleep(FileMonitor.MIN_MONITOR_INTERVAL_MS / 2);
			// Moving the time back a whole minute makes it differ from the stored time, whatever
			// the file system's time resolution.
			file.setLastModified(file.lastModified() - 60_000);
			assertEquals("modified", events.poll(5, TimeUnit.SECONDS));
			file.delete();
			assertEquals("READABLE>MISSING", events.poll(5, TimeUnit.SECONDS));

			// a stopped monitor that is started again reports again
			monitor.stop();
			folder.newFile("watched.xml");
			monitor.start(watcher, FileMonitor.MIN_MONITOR_INTERVAL_MS);
			assertEquals("UNKNOWN>READABLE", events.poll(5, TimeUnit.SECONDS));
		} finally {
			monitor.stop();
		}
	}
}
