package com.belrarix.amm.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Small thread factory to make up some convenience when using threads
 * 
 */
public class SimpleThreadFactory implements ThreadFactory {
	/**
	 * The counter belongs to each factory, so numbering starts at 1 for every factory.
	 */
	private final AtomicLong tCount = new AtomicLong(0l);
	private final String name;
	private final ThreadGroup threadGroup;
	private final boolean daemon;
	
	/**
	 * Creates a simple thread factory to create threads with the name <code>name</code>.
	 * The names are given like "name-N" where N a running number. If name equals
	 * <code>"my-thread"</code>, the threads will be named like "my-thread-1", "my-thread-2"
	 * 
	 * @param name Name used for creating the thread names
	 */
	public SimpleThreadFactory(String name) {
		this(name, false, null);
	}

	/**
	 * Creates a simple thread factory to create threads with the name <code>name</code>.
	 * 
	 * @param name Name used for creating the thread names
	 * @param daemon Makes daemon threads if <code>true</code>, otherwise regular threads are created
	 */
	public SimpleThreadFactory(String name, boolean daemon) {
		this(name, daemon, null);
	}

	/**
	 * Creates a simple thread factory to create threads with the name <code>name</code>.
	 * If the <code>threadGroupName</code> is specified, a new thread 
	 * group will be used instead of the default in the <code>newThread()</code> calls. If the
	 * <code>daemon</code> flag is raised, the created threads will be set up as daemon threads.
	 * 
	 * @param name Name used for creating the thread names
	 * @param daemon Makes daemon threads if <code>true</code>, otherwise regular threads are created
	 * @param threadGroupName Name used for creating the thread group
	 */
	public SimpleThreadFactory(String name, boolean daemon, String threadGroupName) {
		this.name = name;
		this.daemon = daemon;
		// One group is created here and shared by every thread this factory makes.
		this.threadGroup = threadGroupName != null ? new ThreadGroup(threadGroupName) : null;
	}
	
	@Override
	public Thread newThread(Runnable r) {
		// For example, the name "worker" gives "worker-1", then "worker-2".
		final String threadName = name + "-" + tCount.incrementAndGet();
		// Take threadgroup name into account
		Thread t = (threadGroup != null)
				? new Thread(threadGroup, r, threadName)
				: new Thread(r, threadName);
		// Without the flag, a new thread inherits the daemon status of the thread calling
		// newThread, so false does not force a non-daemon thread.
		if (daemon) {
			t.setDaemon(true);
		}
		return t;
	}
}
