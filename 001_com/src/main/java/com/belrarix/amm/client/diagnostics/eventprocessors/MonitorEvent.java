package com.belrarix.amm.client.diagnostics.eventprocessors;

import com.belrarix.amm.client.diagnostics.datapoint.DataPointValue;
import com.belrarix.protocol.ProtocolPartFilter;

import java.util.List;

public class MonitorEvent {
	
	public static enum Type
	{
	    TX, 			/** For a data point change the TX represents some type of data output to the common data consumer (AMM). Note that this isn't necessarily whats put on the air (and what the HW sees) */
	    RX,  			/** For a data point changes the RX represents the point when the remote updated data point was accepted and thus a reflection of the remote device data point */
		LOSS, 			/** A loss is that a sent message to a node didn't receive any indication that it was accepted */
		PREMATURE, 		/** A premature is that a reported value was received out of order on the RX side. This means that we missed an earlier change */
		DUPLICATE,		/** A reported value received on the RX side that was identical to the latest value received on the RX side.  AKA Duplicate or Dup */
		LOG_TRIGGER   	/** An event to trigger someone to execute a log retrieval sequence */
	};

	/**
	 * Protected so that processors in this package read the fields directly.
	 */
	protected Type type;
	protected long timestamp;
	protected ProtocolPartFilter source;
	protected List<DataPointValue> values;
	
	public MonitorEvent(Type type, long timestamp, ProtocolPartFilter source, List<DataPointValue> values) {
		this.type = type;
		this.timestamp = timestamp;
		this.source = source;
		this.values = values;
	}
	
	/**
	 * The shorter constructors leave values, and then source as well, set to null.
	 */
	public MonitorEvent(Type type, long timestamp, ProtocolPartFilter source) {
		this(type, timestamp, source, null);
	}
	
	public MonitorEvent(Type type, long timestamp) {
		this(type, timestamp, null);
	}
	
	@Override
	public String toString() {
		// E.g. "LOSS-event@<millis>".
		return type + "-event@" + timestamp;
	}
}
