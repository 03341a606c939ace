package com.belrarix.amm.common;

/**
 * Thread factory of daemon threads with cool names
 *
 */
public class DaemonThreadFactory extends SimpleThreadFactory {
	/**
	 * @param name Name used for creating the thread names
	 */
	public DaemonThreadFactory(String name) {
		// Threads are always daemon threads named "name-N", so they never keep the JVM running.
		super(name, true);
	}

	/**
	 * Creates a daemon thread factory using the specified <code>threadGroupName</code> as name
	 * for the thread group to use
	 * 
	 * @param name Name used for creating the thread names
	 * @param threadGroupName Name used for creating the thread group
	 */
	public DaemonThreadFactory(String name, String threadGroupName) {
		super(name, true, threadGroupName);
	}
}
