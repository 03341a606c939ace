package com.belrarix.protocol.amm.gateway.config;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;

/**
 * The payload of a DebugTunnelServerConfig item: the debug tunnel server's name and port. The
 * fields are those of the server in the 002
 * {@link com.belrarix.amm.protocol.configuration.GprsServiceConfiguration}: a name of 56 bytes,
 * zero filled, and a port of two bytes, least significant first.
 */
public class DebugTunnelServerConfiguration extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The bytes of the name, which ends with at least one zero byte. */
	private static final int SERVER_NAME_LENGTH = 56;

	/** The fields of the configuration. */
	public enum FieldId implements IFieldId {
		SERVER_NAME, SERVER_PORT
	}

	public DebugTunnelServerConfiguration() {
		super("Debug Tunnel Server Configuration");
		field(FieldId.SERVER_NAME, "Server name", SERVER_NAME_LENGTH, Format.TEXT);
		field(FieldId.SERVER_PORT, "Server port", 2, Format.UNSIGNED);
	}

	/**
	 * @throws ProtocolPartException for no name or one of more than 55 characters
	 */
	public void setTunnelServerName(String name) throws ProtocolPartException {
		if (name == null || name.length() >= SERVER_NAME_LENGTH) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid tunnel server name [" + name + "]");
		}
		setText(FieldId.SERVER_NAME, name);
	}

	/**
	 * @throws ProtocolPartException for a port outside 0 to 65535
	 */
	public void setTunnelServerPort(int port) throws ProtocolPartException {
		if (port < 0 || port > 0xFFFF) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid tunnel server port " + port);
		}
		setLong(FieldId.SERVER_PORT, port);
	}
}
