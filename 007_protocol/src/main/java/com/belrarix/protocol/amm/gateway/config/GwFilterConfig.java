package com.belrarix.protocol.amm.gateway.config;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.amm.gateway.config.resources.FilterBitmap;
import com.belrarix.protocol.zigbee.resources.ZigBeeTime;

/**
 * The payload of a WanFilterConfig item: the filter bits (four bytes) and the time the filter is
 * valid until (four bytes, a ZigBee time: seconds since 2000-01-01 UTC, 0xFFFFFFFF for always),
 * both least significant byte first. There is no byte reference; the fields are those SetGwFilter
 * sets.
 */
public class GwFilterConfig extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The valid-until time of a filter that is always valid. */
	private static final long VALID_PERMANENT = 0xFFFFFFFFL;

	/** The fields of the configuration. */
	public enum FieldId implements IFieldId {
		FILTERS, VALID_UNTIL
	}

	public GwFilterConfig() {
		super("Gateway Filter Configuration");
		field(FieldId.FILTERS, "Filters", 4, Format.HEX);
		field(FieldId.VALID_UNTIL, "Valid until", 4, Format.UNSIGNED).initial(VALID_PERMANENT);
	}

	public void setFilters(FilterBitmap filters) {
		setLong(FieldId.FILTERS, filters.getBitmap());
	}

	/**
	 * The filter is valid until it is configured again.
	 */
	public void setValidUntil(ZigBeeTime validUntil) {
		setLong(FieldId.VALID_UNTIL, validUntil.getZigBeeTimeSecs() & 0xFFFFFFFFL);
	}

	public void setValidUntilPermanent() {
		setLong(FieldId.VALID_UNTIL, VALID_PERMANENT);
	}
}
