/*
 * Sorts lists of PowerMeterEvent by timestamp, oldest or newest first, with two comparators that
 * are created on first use and then shared. Both comparators fall back to rank() whenever an event
 * or its timestamp is null. The sort methods are synchronized, and this also guards the lazy
 * creation of the comparators.
 */
package com.belrarix.amm.v2.data;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataHelper {

	private static EventComparerOldestFirst comparerOldestFirst;

	private static EventComparerOldestFirst getEventComparerOldestFirst() {
		if (comparerOldestFirst==null)
			comparerOldestFirst = new EventComparerOldestFirst();
		return comparerOldestFirst;
	}
	
	private static EventComparerNewestFirst comparerNewestFirst;

	private static EventComparerNewestFirst getEventComparerNewestFirst() {
		if (comparerNewestFirst==null)
			comparerNewestFirst = new EventComparerNewestFirst();
		return comparerNewestFirst;
	}

	/** Null events rank first, then events without a timestamp, then the rest. */
	private static int rank(PowerMeterEvent event) {
		return (event==null) ? 0 : (event.getTimestamp()==null ? 1 : 2);
	}

	/**
	 * If either event or either timestamp is null, null events sort first, then events without a
	 * timestamp, then the rest.
	 */
	static class EventComparerOldestFirst implements Comparator<PowerMeterEvent> {

		@Override
		public int compare(PowerMeterEvent o1, PowerMeterEvent o2) {
	
			if (o1==null || o2==null || o1.getTimestamp()==null || o2.getTimestamp()==null)
				return rank(o1) - rank(o2);
			
			return o1.getTimestamp().compareTo(o2.getTimestamp());
		}
		
	}

	static class EventComparerNewestFirst implements Comparator<PowerMeterEvent> {

		@Override
		public int compare(PowerMeterEvent o1, PowerMeterEvent o2) {
	
			if (o1==null || o2==null || o1.getTimestamp()==null || o2.getTimestamp()==null)
				return rank(o1) - rank(o2);
			
			return o2.getTimestamp().compareTo(o1.getTimestamp());
		}
		
	}

	public static synchronized void sortEventsOldestFirst(
			List<PowerMeterEvent> eventList) {
		// A null list is left untouched.
		if (eventList != null) {
			Collections.sort(eventList, getEventComparerOldestFirst());
		}
	}

	public static synchronized void sortEventsNewestFirst(
			List<PowerMeterEvent> eventList) {
		Collections.sort(eventList, getEventComparerNewestFirst());
	}

}
