package com.belrarix.amm.transport;

public class TransportTag {
	public static final String ORIGINATOR_ID = "OriginatorId";
	public static final String CORRELATION_ID = "CorrelationId";

	/** Adds the tag only if the transport doesn't already have it. */
	public static void ensureTag(GenericTelegramTransport<?> gtt, Object key, Object value) {
		// A key mapped to null counts as absent and is overwritten.
		if(gtt!=null && gtt.getTag(key)==null) {
			gtt.addTag(key, value);
		}
	}
}
