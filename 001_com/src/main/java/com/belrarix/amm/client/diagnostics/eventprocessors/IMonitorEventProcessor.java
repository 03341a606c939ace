/*
 * Defines what every monitor event processor does: take events, clear its state and describe
 * itself as text. The nested Util lists the thirteen known processor classes and the two, loss and
 * duplicate, used by default; each call builds a new list, so callers can change it without
 * affecting later calls.
 */
package com.belrarix.amm.client.diagnostics.eventprocessors;

import java.util.ArrayList;
import java.util.List;

public interface IMonitorEventProcessor {
	
	public void parseEvent(MonitorEvent event);
	public void reset();
	public String getDetails(String lineAppend);
	
	public static class Util {
		public static List<Class<? extends IMonitorEventProcessor>> getAllEventProcessors() {
			List<Class<? extends IMonitorEventProcessor>> all = new ArrayList<Class<? extends IMonitorEventProcessor>>();
			all.add(LossMonitor.class);
			all.add(DuplicateMonitor.class);
			all.add(PrematureMonitor.class);
			all.add(DebugLogMonitor.class);
			all.add(SequentialLossMonitor.class);
			all.add(RoundTripTimeMonitor.class);
			all.add(OfflineMonitor.class);
			all.add(RejoinMonitor.class);
			all.add(TimeOfDayLossMonitor.class);
			all.add(DayOfWeekLossMonitor.class);
			all.add(SystemEventLogger.class);
			all.add(DataEventLogger.class);
			all.add(DataPointValueDisplay.class);
			return all;
		}
		
		public static List<Class<? extends IMonitorEventProcessor>> getDefaultEventProcessors() {
			List<Class<? extends IMonitorEventProcessor>> def = new ArrayList<Class<? extends IMonitorEventProcessor>>();
			def.add(LossMonitor.class);
			def.add(DuplicateMonitor.class);
			return def;
		}
	}
}
