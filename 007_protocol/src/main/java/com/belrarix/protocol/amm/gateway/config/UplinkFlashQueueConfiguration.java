package com.belrarix.protocol.amm.gateway.config;

import com.belrarix.protocol.DefaultProtocolPart;

/**
 * The payload of an UplinkFlashQueueEnabled item: one byte, 1 when the gateway keeps uplink
 * telegrams it cannot send in a queue in flash, 0 when it does not. There is no byte reference; a
 * flag byte is the plainest layout.
 */
public class UplinkFlashQueueConfiguration extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of the configuration. */
	public enum FieldId implements IFieldId {
		ENABLED
	}

	public UplinkFlashQueueConfiguration() {
		super("Uplink Flash Queue Configuration");
		field(FieldId.ENABLED, "Enabled", 1, Format.BOOLEAN);
	}

	public void setEnabled(boolean enabled) {
		setLong(FieldId.ENABLED, enabled ? 1 : 0);
	}
}
