package com.belrarix.amm.common;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tailored thread pool that lets the core pool size increase when more threads are needed up to the max pool size
 * and decreases the core pool size again to minimize resource usage
 * 
 */
public class LimitedThreadPool extends ThreadPoolExecutor {
	private static final Logger log = LoggerFactory.getLogger(LimitedThreadPool.class);
	
	/**
	 * Shared across all pools to give unnamed ones distinct names such as "limited-pool-1".
	 */
	private static AtomicLong pools = new AtomicLong(0);

	private String threadName;

	/**
	 * Creates a new limited thread pool. The starting core pool size is 1 and will
	 * increase by one when all the core's threads are in use. The growth will continue until
	 * the max pool size is reached. The threads in excess of the core pool size get killed
	 * after 60 seconds of inactivity (keep alive time)
	 * 
	 * @param maxPoolSize The absolute maximum number of threads in this pool
	 * @throws IllegalArgumentException if one of the following holds:<br>
	 *         {@code corePoolSize < 0}<br/>
	 *         {@code keepAliveTime < 0}<br>
	 *         {@code maximumPoolSize <= 0}<br>
	 *         {@code maximumPoolSize < corePoolSize}
	 */
	public LimitedThreadPool(int maxPoolSize) {
		this(maxPoolSize, 60, TimeUnit.SECONDS);
	}

	/**
	 * Creates a new limited thread pool. The starting core pool size is 1 and will
	 * increase by one when all the core's threads are in use. The growth will continue until
	 * the max pool size is reached. The threads in excess of the core pool size get killed
	 * after the keep alive time of inactivity
	 * 
	 * @param maxPoolSize The absolute maximum number of threads in this pool
	 * @param keepAliveTime when the number of threads is greater than
     *        the core, this is the maximum time that excess idle threads
     *        will wait for new tasks before terminating.
	 * @param unit unit of time to use
	 * @throws IllegalArgumentException if one of the following holds:<br>
	 *         {@code corePoolSize < 0}<br/>
	 *         {@code keepAliveTime < 0}<br>
	 *         {@code maximumPoolSize <= 0}<br>
	 *         {@code maximumPoolSize < corePoolSize}
	 */
	public LimitedThreadPool(int maxPoolSize, long keepAliveTime, TimeUnit unit) {
		this(maxPoolSize, keepAliveTime, unit, 
				"limited-pool-" + pools.incrementAndGet(), false);
	}
	
	/**
	 * Creates a new limited thread pool. The starting (minimum) core pool size is 
	 * 1 and will increase by one when all the core's threads are in use. The growth will 
	 * continue until the max pool size is reached. The threads in excess of the 
	 * core pool size get killed after the keep alive time of inactivity
	 * 
	 * @param maxPoolSize The absolute maximum number of threads in this pool
	 * @param keepAliveTime when the number of threads is greater than
     *        the core, this is the maximum time that excess idle threads
     *        will wait for new tasks before terminating.
	 * @param unit unit of time to use
	 * @param poolName Name of pool to use for threads spawned to service the requests
	 * @param daemon <code>true</code> if the threads should be configured as daemon threads 
	 * 			(they will die abruptly when shutdown of main program is made)
	 * @throws IllegalArgumentException if one of the following holds:<br>
	 *         {@code corePoolSize < 0}<br/>
	 *         {@code keepAliveTime < 0}<br>
	 *         {@code maximumPoolSize <= 0}<br>
	 *         {@code maximumPoolSize < corePoolSize}
	 */
	public LimitedThreadPool(int maxPoolSize, long keepAliveTime, TimeUnit unit, String poolName, boolean daemon) {
		// With an unbounded queue, the executor never starts threads beyond the core size. Growth
		// toward maxPoolSize therefore comes only from raising the core size in evalCore.
		super(1, maxPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>(),
				 new SimpleThreadFactory(poolName, daemon));
		// Core threads also time out after the keep-alive time, so an idle pool can shrink to no
		// threads.
		this.allowCoreThreadTimeOut(true);	// Kill unused core threads
		this.threadName = poolName;
	}

	/**
	 * Evaluates the core pool size and adjusts it accordingly
	 */
	private synchronized void evalCore() {
		// Get the current core and max pool sizes
		int maxPoolSize = getMaximumPoolSize();
		int corePoolSize = getCorePoolSize();
		
		int activeCount = getActiveCount();
		int poolSize = getPoolSize();
		
		int newCorePoolSize = calculateCorePoolSize(maxPoolSize, poolSize, corePoolSize, activeCount, threadName);

		// Raising the core size makes the executor start new threads for tasks already queued.
		setCorePoolSize(newCorePoolSize);
	}
	
	/**
	 * Calculate a new core pool size based on the input
	 * 
	 * @param maxPoolSize
	 * @param poolSize
	 * @param corePoolSize
	 * @param activeCount
	 * @param threadName
	 * @return the new core pool size
	 */
	public static int calculateCorePoolSize(int maxPoolSize, int poolSize, int corePoolSize, int activeCount, String threadName) {
		// See if we're at the limit - if so, skip and return
		if (poolSize>=maxPoolSize) {
			// While the pool is full, the core size is pinned at the maximum.
			return maxPoolSize;
		}

		// Examples with a maximum of 4: core 3, pool 1 and 0 active gives 1; core 3, pool 1 and 1
		// active gives 2; a core of 1 never shrinks.
		int	 newCorePoolSize = corePoolSize;
		
		// Growth happens only when the active count exactly equals the core size, and queued tasks
		// are not counted. With core 2 and 2 active, the result is 3.
		if (corePoolSize==activeCount) {
			// The core pool is full so we want to expand
			newCorePoolSize = corePoolSize +1;	// Just increase by one
			log.debug("{}", Tools.toStringLazy("Increasing ", threadName, " core pool from ", corePoolSize, " to ", newCorePoolSize));
		} else if (corePoolSize>1 && corePoolSize>poolSize && activeCount<corePoolSize) {
			// Shrink to the actual pool size, plus one if all pool threads are active
			newCorePoolSize = (poolSize==activeCount) ? (poolSize +1 ) : poolSize;
			log.debug("{}", Tools.toStringLazy("Decreasing ", threadName, " core pool from ", corePoolSize, " to ", newCorePoolSize));
		}
		
		return newCorePoolSize;
	}

	/**
	 * Evaluates the core pool size and executes the delegated task after evaluation
	 * 
	 * @param command the task to wrap (refer to the Java API for more details)
	 */
	@Override
	public synchronized void execute(Runnable command) {
		// Evaluation and hand-off happen under the pool's lock, so concurrent submissions see each
		// other's core size changes.
		evalCore();
		super.execute(command);
	}

	
	/**
	 * Evaluates the core pool size and calls the submit() method of the delegated 
	 * task after evaluation
	 * 
	 * @param task the task to wrap (refer to the Java API for more details)
	 */
	@Override
	public <T> Future<T> submit(Callable<T> task) {
		evalCore();
		// super.submit ends in this class's execute, so the core size is evaluated a second time
		// there.
		return super.submit(task);
	}

	/**
	 * Evaluates the core pool size and calls the submit() method of the delegated 
	 * task after evaluation
	 * 
	 * @param task the task to wrap (refer to the Java API for more details)
	 */
	@Override
	public Future<?> submit(Runnable task) {
		evalCore();
		return super.submit(task);
	}

	/**
	 * Evaluates the core pool size and calls the submit() method of the delegated 
	 * task after evaluation
	 * 
	 * @param task the task to wrap (refer to the Java API for more details)
	 */
	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		evalCore();
		return super.submit(task, result);
	}

	
}
