package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;

import java.util.Map;

/**
 * Wire form is a 1-byte event id followed by a timestamp: 1 + Timestamp.LENGTH bytes.
 */
public class PowerMeterEvent  {
	public static final int LENGTH = (1 + Timestamp.LENGTH); 
	
	private int eventId;
	private Timestamp timestamp;

	public PowerMeterEvent() {
		this(0,null);
	}
	
	/**
	 * This constructor constructs an event object from eventId and timestamp
	 * @param eventId id for the event
	 * @param timestamp timestamp of the event
	 */
	public PowerMeterEvent(int eventId, Timestamp timestamp) {
		this.eventId = eventId;
		// The constructors never leave timestamp null, but setTimestamp(null) does. fillFromBytes,
		// insertBytes and addValues all dereference it.
		if (timestamp==null)
			timestamp = new Timestamp();
		this.timestamp = timestamp;
	}
	
	
	
	public Map<String, Object> addValues(String head, Map<String, Object> map) {
		// The event id is shown in lowercase hex after a slash. For example, id 26 gives
		// "<timestamp>/1a".
		map.put(head, getTimestamp().toString() + "/" + Integer.toHexString(getEventId()));
		return map;
	}

	/**
	 * extracts the power meter event from the bytes.
	 * @param b byte array to extract event from
	 * @param pos offset to start reading from
	 * @return offset pointing to next data after the event.
	 */
	public int fillFromBytes(byte[] b, int pos) {
		// The event id is read unsigned, 0 to 255. insertBytes keeps only its low 8 bits.
		setEventId(Tools.uByteToInt(b[pos++]));
		pos = getTimestamp().fillFromBytes(b, pos);
		return pos;
	}
	
	/**
	 * inserts the event data into the byte array and returns the updated offset
	 * value.
	 * @param b byte array to put event data into
	 * @param pos offset pointing to the next free byte
	 */
	public int insertBytes(byte[] b, int pos) {
		b[pos++] = (byte)getEventId();
		// The returned offset is computed from Timestamp.LENGTH, not from this call, so Timestamp
		// must write exactly that many bytes.
		getTimestamp().insertBytes(b, pos);
		return pos+Timestamp.LENGTH;
	}

	/**
	 * @return the eventId
	 */
	public int getEventId() {
		return eventId;
	}

	/**
	 * @param eventId the eventId to set
	 */
	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	/**
	 * @return the timestamp
	 */
	public Timestamp getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

}
