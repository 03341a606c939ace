/*
 * Holds three Phase blocks and a list of PowerMeterEvent records, and converts them to and from a
 * byte layout and a labelled value map. The layout is phase 0, phase 1, phase 2, one count byte,
 * then each event in list order. getDataLength, _insertBytesWOType and _fillFromBytesWOType all
 * follow this layout. The getters create the phases and the event list lazily, so no method here
 * sees null even before anything is set.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class PowerMeterEventLog extends AbstractMeterSpecificDataUnit {

	private Phase phase0 ;
	private Phase phase1 ;
	private Phase phase2 ;
	private LinkedList<PowerMeterEvent> events;

	/**
	 * Fixed part of the body before the events; each event adds PowerMeterEvent.LENGTH on top of
	 * it.
	 */
	static public int STATIC_LENGTH = 19;

	
	@Override
	public LinkedHashMap<String, Object> _getValues(LinkedHashMap<String, Object> map) {
		getPhase0().addValues(map, "P0 ");
		getPhase1().addValues(map, "P1 ");
		getPhase2().addValues(map, "P2 ");
		map.put("Number of logs", getNumberOfLogs());
		
		// Sorts the held list in place, so building the map also changes the order in which the
		// events are later written; keys run Event 0, Event 1 and so on.
		sortEventsOldestFirst();
		
		int count = 0;
		for (PowerMeterEvent anEvent : getEvents()) {
			anEvent.addValues("Event " + count++, map);
		}
		return map;
	}

	@Override
	protected int _getDataTypeInt() {
		return DataType.POWER_METER_EVENT_LOG.value();
	}

	@Override
	protected int getDataLength() {
		// For example, with 3 events the length is 19 + 3 * PowerMeterEvent.LENGTH.
		return STATIC_LENGTH + getNumberOfLogs()*PowerMeterEvent.LENGTH;
	}


	@Override
	protected int _insertBytesWOType(byte[] bytes, int offset) {
		offset = getPhase0().insertBytes(bytes, offset);
		offset = getPhase1().insertBytes(bytes, offset);
		offset = getPhase2().insertBytes(bytes, offset);
		
		// The count is cast to a byte, so only its low 8 bits are written, while every event in
		// the list is still written after it.
		bytes[offset++] = (byte) getNumberOfLogs();
		
		for (PowerMeterEvent event : getEvents())
		{
			offset = event.insertBytes(bytes, offset);
		}

		return offset;
	}

	@Override
	public int _fillFromBytesWOType(byte[] bytes, int offset) {
		offset = getPhase0().fillFromBytes(bytes, offset);
		offset = getPhase1().fillFromBytes(bytes, offset);
		offset = getPhase2().fillFromBytes(bytes, offset);
		
		int numLogs = Tools.uByteToInt(bytes[offset++]);
		// Parsed events are appended to the list already held; events from an earlier fill or
		// addEvent are not cleared first.
		events = getEvents();
		for (int i=0; i < numLogs; i++)
		{
			PowerMeterEvent event = new PowerMeterEvent();
			offset = event.fillFromBytes(bytes, offset);
			events.add(event);
		}
		
		return offset;
	}

	public LinkedList<PowerMeterEvent> getEvents() {
		if (events == null) events = new LinkedList<PowerMeterEvent>();
		return events;
	}

	public void setEvents(LinkedList<PowerMeterEvent> events) {
		this.events = events;
	}
	
	public void addEvent(PowerMeterEvent event)
	{
		getEvents().add(event);
	}
	
	public int getNumberOfLogs()
	{
		return getEvents().size();
	}

	public Phase getPhase0() {
		if (phase0 == null) phase0 = new Phase();
		return phase0;
	}

	public void setPhase0(Phase phase0) {
		this.phase0 = phase0;
	}

	public Phase getPhase1() {
		if (phase1 == null) phase1 = new Phase();
		return phase1;
	}

	public void setPhase1(Phase phase1) {
		this.phase1 = phase1;
	}

	public Phase getPhase2() {
		if (phase2 == null) phase2 = new Phase();
		return phase2;
	}

	public void setPhase2(Phase phase2) {
		this.phase2 = phase2;
	}
	
	public void sortEventsOldestFirst()
	{
		DataHelper.sortEventsOldestFirst(this.getEvents());
	}
	
	public void sortEventsNewestFirst()
	{
		DataHelper.sortEventsNewestFirst(this.getEvents());
	}
}
