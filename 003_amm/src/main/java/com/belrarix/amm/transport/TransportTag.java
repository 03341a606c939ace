package com.belrarix.amm.transport;

/**
 *  This class contains utility methods to handle the various transport tags.
 *  
 *
 *
 */
public class TransportTag {
	
	/**
	 * For front ends only. This tag is not transferred when the object is serialized.
	 */
	public static final String ORIGINATOR_ID = "OriginatorId";
	
	/**
	 * For front ends only. This tag is not transferred when the object is serialized.
	 */
	public static final String CORRELATION_ID = "CorrelationId";
	
	/**
	 * This tag is stored when a telegram is sent from a script.
	 * Back end transports shall echo the tag in any subsequent replies.
	 */
	public static final String SENDER_TAG = "SenderTag";
	
	/**
	 * Writes value only when key is absent or mapped to null, so an existing non-null tag is kept.
	 * A null transport is ignored.
	 */
	public static void ensureTag(GenericTelegramTransport<?> gtt, Object key, Object value) {
		if (gtt != null && gtt.getTag(key) == null) {
			gtt.addTag(key, value);
		}
	}

}
