package com.belrarix.protocol.amm.gateway.config;

import com.belrarix.amm.gateway.config.LinkMode;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;

/**
 * The payload of an EthernetWANConfig or a GPRS_Service item: the access point name (64 bytes) and
 * the server name (56 bytes), both zero filled, the server port (2), the link mode (1) and the
 * reconnect timeout, or for GPRS the idle timeout (2), numbers least significant byte first. The
 * layout is that of the 002 {@link com.belrarix.amm.gateway.config.GatewayWanConfig}, which the 002
 * {@link com.belrarix.amm.protocol.configuration.GprsServiceConfiguration} shares; the link mode
 * is the 002 {@link LinkMode}.
 */
public class WanConfiguration extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The bytes of the access point name, which ends with at least one zero byte. */
	private static final int APN_LENGTH = 64;
	/** The bytes of the server name, which ends with at least one zero byte. */
	private static final int SERVER_NAME_LENGTH = 56;

	/** The fields of the configuration. */
	public enum FieldId implements IFieldId {
		APN, SERVER_NAME, SERVER_PORT, LINK_MODE, TIMEOUT
	}

	public WanConfiguration() {
		super("WAN Configuration");
		field(FieldId.APN, "Access point name", APN_LENGTH, Format.TEXT);
		field(FieldId.SERVER_NAME, "Server name", SERVER_NAME_LENGTH, Format.TEXT);
		field(FieldId.SERVER_PORT, "Server port", 2, Format.UNSIGNED);
		field(FieldId.LINK_MODE, "Link mode", 1, Format.ENUM).enumOf(LinkMode.class);
		field(FieldId.TIMEOUT, "Timeout", 2, Format.UNSIGNED);
	}

	/**
	 * @throws ProtocolPartException for no name or one of more than 63 characters
	 */
	public void setAccessPointName(String apn) throws ProtocolPartException {
		setName(FieldId.APN, apn, APN_LENGTH, "access point name");
	}

	/**
	 * @throws ProtocolPartException for no name or one of more than 55 characters
	 */
	public void setServerName(String name) throws ProtocolPartException {
		setName(FieldId.SERVER_NAME, name, SERVER_NAME_LENGTH, "server name");
	}

	/**
	 * @throws ProtocolPartException for a port outside 0 to 65535
	 */
	public void setServerPort(int port) throws ProtocolPartException {
		setLong(FieldId.SERVER_PORT, checkUnsigned16(port, "server port"));
	}

	/**
	 * @throws ProtocolPartException for no link mode or Unknown
	 */
	public void setLinkMode(LinkMode linkMode) throws ProtocolPartException {
		if (linkMode == null || linkMode == LinkMode.Unknown) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid link mode " + linkMode);
		}
		setEnum(FieldId.LINK_MODE, linkMode);
	}

	/**
	 * Sets the reconnect timeout (ms), or for GPRS the idle timeout.
	 * @throws ProtocolPartException for a timeout outside 0 to 65535
	 */
	public void setTimeout(int timeout) throws ProtocolPartException {
		setLong(FieldId.TIMEOUT, checkUnsigned16(timeout, "timeout"));
	}

	private void setName(FieldId id, String name, int length, String what) throws ProtocolPartException {
		if (name == null || name.length() >= length) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid " + what + " [" + name + "]");
		}
		setText(id, name);
	}

	private static int checkUnsigned16(int number, String what) throws ProtocolPartException {
		if (number < 0 || number > 0xFFFF) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid " + what + " " + number);
		}
		return number;
	}
}
