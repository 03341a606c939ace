/*
 * Periodically asks the protocol session repository to drop sessions, using limits that are loaded
 * from and saved to the user settings. start restores or creates the single instance and schedules
 * collection on a shared one-thread executor, running at once and then every interval. It saves
 * the settings only if scheduling worked. stop cancels that schedule, and kill also shuts the
 * executor down for good.
 */
package com.belrarix.amm.client.protocol;

import com.belrarix.amm.client.settings.UserSettings;
import com.belrarix.amm.common.DaemonThreadFactory;
import com.belrarix.protocol.ProtocolPartSession;
import com.belrarix.protocol.ProtocolPartSessionRepos;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolSessionReposGarbageCollector
{
	private static Logger log = LoggerFactory.getLogger(ProtocolSessionReposGarbageCollector.class);
	
	private static ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory("SessionReposGarbageCollector"));
	private static ProtocolSessionReposGarbageCollector singleton;
	
	/**
	 * Left out of XStream serialization, so only the limit fields below are stored with the user
	 * settings.
	 */
	@XStreamOmitField
	private ScheduledFuture<?> timeoutTimer = null;
	
	@XStreamOmitField
	private ProtocolPartSessionRepos repos;
	
	/**
	 * Read once when scheduling, so a changed interval takes effect only on the next start.
	 */
	private int garbageCollectInterval = 30; // Seconds
	private int maxNoOfSessions = 2000;
	private long maxTimeSinceLastLookup = -1;
	private boolean removeClosedSessions = false;
	
	private ProtocolSessionReposGarbageCollector()
	{
		
	}
	
	private boolean startTimeoutTimer()
	{
		repos = ProtocolPartSessionRepos.getRepos();
		
		if (repos == null)
		{
			log.warn("Repos is null - cannot run garbage collector");
			return false;
		}
		else
		{
			timeoutTimer = executor.scheduleAtFixedRate(new Runnable(){
				@Override
				public void run()
				{
					log.debug("Running Protocol Session Repos Garbage Collector ({} sec interval)", garbageCollectInterval);
					// If this call throws, the executor suppresses all later runs of this task.
					repos.garbageCollect(maxNoOfSessions, maxTimeSinceLastLookup, removeClosedSessions);
					
					// The session array is fetched only when trace output would use it.
					if (log.isTraceEnabled())
					{
						ProtocolPartSession[] sessions = repos.getSessions();
						
						for (ProtocolPartSession session: sessions)
						{
							log.trace("Remaining session after garbage collect: {}", session);
						}
					}
				}
				
			}, 0, garbageCollectInterval, TimeUnit.SECONDS);
			
			return true;
		}
	}
	
	private boolean cancelTimeoutTimer()
	{
		if (timeoutTimer != null)
		{
			// Passing true interrupts a collection that is running at this moment.
			timeoutTimer.cancel(true);
			timeoutTimer = null;
			log.trace("Timeout timer has been stopped");
			return true;
		}
		else
		{
			log.warn("Timeout timer has not been started");
			return false;
		}
	}
	
	public static boolean start()
	{
		log.debug("Loading in ProtocolSessionReposGarbageCollector settings");
		singleton = UserSettings.get(ProtocolSessionReposGarbageCollector.class);
		
		if (singleton == null)
		{
			singleton = new ProtocolSessionReposGarbageCollector();
		}
		
		boolean res = singleton.startTimeoutTimer();
		
		if (res)
		{
			// Saving here writes the loaded or default limits back, so a first start creates the
			// stored settings.
			UserSettings.set(singleton);
		}
		
		return res;
	}
	
	public static boolean stop()
	{
		if (singleton == null)
		{
			log.warn("Garbage Collector has not been started");
			return false;
		}
		else
		{
			log.debug("Stopping Garbage Collector");
			return singleton.cancelTimeoutTimer();
		}
	}
	
	/**
	 * Stop the garbage collector so long it is running. As opposed to {@link #stop()} do
	 * this also destroy the executor used to run the collector.
	 */
	public static void kill()
	{
		stop();
		
		// The executor is static and cannot be restarted, so a start after kill fails when it
		// tries to schedule.
		if (!executor.isShutdown())
		{
			executor.shutdownNow();
		}
	}
}
