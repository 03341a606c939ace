package com.belrarix.protocol.amm.gateway.config;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;

/**
 * The payload of an NTPServerConfig item: the name of the NTP server the gateway sets its clock
 * from. There is no byte reference; the name takes 56 zero filled bytes, as the server names of the
 * 002 {@link com.belrarix.amm.gateway.config.GatewayWanConfig} do.
 */
public class NTPServerConfiguration extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The bytes of the name, which ends with at least one zero byte. */
	private static final int SERVER_NAME_LENGTH = 56;

	/** The fields of the configuration. */
	public enum FieldId implements IFieldId {
		SERVER_NAME
	}

	public NTPServerConfiguration() {
		super("NTP Server Configuration");
		field(FieldId.SERVER_NAME, "Server name", SERVER_NAME_LENGTH, Format.TEXT);
	}

	/**
	 * @throws ProtocolPartException for no name, an empty one or one of more than 55 characters
	 */
	public void setNTPServerName(String name) throws ProtocolPartException {
		if (name == null || name.trim().isEmpty() || name.length() >= SERVER_NAME_LENGTH) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid NTP server name [" + name + "]");
		}
		setText(FieldId.SERVER_NAME, name);
	}
}
