package com.belrarix.amm.common;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A class using a timerTask to monitor a specific file/directory. It may be used in some
 * GUIs that monitor specific files for modifications</p>
 *
 */
public class FileMonitor {
	
	/**
	 * File monitoring interval if not specified in start method.
	 */
	public final static int DEFAULT_MONITOR_INTERVAL_MS = 10_000;
	/**
	 * Smallest interval allowed
	 */
	public final static int MIN_MONITOR_INTERVAL_MS = 1_000;

	// For debugging and warnings
	private static final Logger log = LoggerFactory.getLogger(FileMonitor.class);

	/**
	 * List of possible states of the file monitor
	 */
	public enum FileState {
		/** The state is unknown */
		UNKNOWN,
		/** The specified file cannot be found or accessed */
		MISSING,
		/** The specified file was found but it cannot be read */
		UNREADABLE,
		/** File can be read */
		READABLE
	}

	/**
	 * The file to monitor. Known if != null
	 */
	private File file;
	
	/**
	 * The monitor timer
	 */
	private Timer monitor;
	/**
	 * The file watcher
	 */
	private IFileWatcher watcher;
	
	private volatile boolean stop;
	
	/**
	 * Create an instance of this class to use it when monitoring a file.
	 * 
	 * @param fileToMonitor
	 */
	public FileMonitor(String fileToMonitor) {
		if (fileToMonitor == null) {
			throw new IllegalArgumentException("The argument 'file' cannot be null!");
		}
		file = new File(fileToMonitor);
	}

	/**
	 * Flags the monitor to stop and cancels the timer.
	 * Sets the file watcher to null.
	 */
	public void stop() {
		// A run already in progress completes; no further runs follow.
		stop = true;
		watcher = null;
		if (monitor != null) {
			monitor.cancel();
		}
	}
	
	/**
	 * Starts the monitoring of the specified file with the default interval
	 * 
	 * @param watcher watchdog to use
	 */
	public void start(IFileWatcher watcher) {
		log.info("Setting default monitor interval of {} ms.", DEFAULT_MONITOR_INTERVAL_MS);
		start(watcher, DEFAULT_MONITOR_INTERVAL_MS);
	}

	/**
	 * Starts the monitoring of the specified file with the specified interval
	 * 
	 * @param watcher watchdog to use
	 * @param interval monitoring interval in ms
	 */
	public void start(IFileWatcher watcher, long interval) {
		// A second start while a watcher is set throws.
		if (this.watcher != null) {
			throw new IllegalStateException("Monitor already started!");
		}

		if (watcher == null) {
			throw new IllegalArgumentException("a file watcher must be supplied!!");
		}

		// For example, 500 ms is raised to 1000 ms.
		if (interval < MIN_MONITOR_INTERVAL_MS) {
    			log.warn("Supplied interval too low. Setting minimum interval of {} ms.", MIN_MONITOR_INTERVAL_MS);
    			interval = MIN_MONITOR_INTERVAL_MS;
		}

		this.watcher = watcher;
		stop = false;
				
		String monitorName = "Monitor (" + file.getName() + ")";
		// The timer runs as a daemon, so monitoring never keeps the JVM alive.
		monitor = new Timer(monitorName, true);
		
		log.info("Starting monitoring file \"" + file.getAbsolutePath() + "\" with an interval of " + interval + " ms.");
		
		// The first check runs immediately. At a fixed rate, delayed runs are caught up in quick
		// succession.
		monitor.scheduleAtFixedRate(new TimerTask() {
			// Starting from UNKNOWN makes the first run always report the actual state to the
			// watcher, since fileState never returns UNKNOWN.
			FileState knownState = FileState.UNKNOWN;
			long lastModified = 0;
			@Override
			public void run() {
				if (stop) {
					this.cancel();
					return;
				}
				// Update the state
				FileState state = fileState();
				if (!state.equals(knownState)) {
					if (log.isDebugEnabled()) {
						log.debug("file changed from " + knownState + " to " + state);
					}
					// Watcher callbacks run on the timer thread, not on the caller's thread.
					watcher.onStateChanged(knownState, state);
					knownState = state;
				}

				// Check for modifications if the file is readable
				if (FileState.READABLE.equals(knownState)) {
					long lModified = file.lastModified();
					// A value of 0 means no timestamp has been recorded yet, so the first readable
					// run only stores the time and reports no modification.
					if (lastModified != 0 && (lastModified != lModified)) {
						// Indicate modification
						if (log.isDebugEnabled()) log.debug("file modified");
						watcher.onFileModified();
					}
					lastModified = lModified;
				}
			}
		}, 0, interval);
	}

	/**
	 * Finds the current state of the monitored file
	 * 
	 * @return the the state as above
	 */
	public FileState fileState() {
		int fileState = 0;				// Uninitialised

		// Check the file state
		boolean canRead;
		try {
			canRead = file.canRead();
		} catch (SecurityException e) {
			return FileState.UNREADABLE;
		}
		// A file that can neither be read nor found is MISSING. One that exists but cannot be read
		// is UNREADABLE, as is any SecurityException from the check.
		if (!canRead && !file.exists()) return FileState.MISSING;
		if (!canRead) return FileState.UNREADABLE;

		// File is readable
		return FileState.READABLE;
	}

	/**
	 * Interface to use as a watchdog in conjunction with a {@link FileMonitor}
	 * object. A method addressing a change of file state and a file that has been
	 * modified.
	 *
	 */
	public interface IFileWatcher {
		/**
		 * Called when the state of the monitored file changes.
		 * 
		 * @param from The state that this event came from. See {@link FileState} for options
		 * @param to The state that the monitor is now in. See {@link FileState} for options
		 */
		public void onStateChanged(FileState from, FileState to);
		/**
		 * Called when the last-modified time of the readable file has changed
		 */
		public void onFileModified();
	}
		
}
