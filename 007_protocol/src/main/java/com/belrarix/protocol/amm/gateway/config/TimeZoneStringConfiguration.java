package com.belrarix.protocol.amm.gateway.config;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;

/**
 * The payload of a TimeZoneStringConfig item: the gateway's time zone as a POSIX TZ string, e.g.
 * "CET-1CEST,M3.5.0,M10.5.0/3". There is no byte reference; the string takes 64 zero filled bytes,
 * as the access point name of the 002 {@link com.belrarix.amm.gateway.config.GatewayWanConfig}
 * does.
 */
public class TimeZoneStringConfiguration extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The bytes of the string, which ends with at least one zero byte. */
	private static final int TIME_ZONE_LENGTH = 64;

	/** The fields of the configuration. */
	public enum FieldId implements IFieldId {
		TIME_ZONE
	}

	public TimeZoneStringConfiguration() {
		super("Time Zone Configuration");
		field(FieldId.TIME_ZONE, "Time zone", TIME_ZONE_LENGTH, Format.TEXT);
	}

	/**
	 * @throws ProtocolPartException for no string, an empty one or one of more than 63 characters
	 */
	public void setTimeZone(String timeZone) throws ProtocolPartException {
		if (timeZone == null || timeZone.trim().isEmpty() || timeZone.length() >= TIME_ZONE_LENGTH) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid time zone string [" + timeZone + "]");
		}
		setText(FieldId.TIME_ZONE, timeZone);
	}
}
