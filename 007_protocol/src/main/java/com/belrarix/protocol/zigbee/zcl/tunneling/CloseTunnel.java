package com.belrarix.protocol.zigbee.zcl.tunneling;

import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;

/**
 * A Close Tunnel command (Smart Energy specification, tunneling cluster): the tunnel id.
 */
public class CloseTunnel extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The fields of the command. */
	public enum FieldId implements IFieldId {
		TUNNEL_ID
	}

	public CloseTunnel() {
		this("Close Tunnel", ZclCommand.CloseTunnel);
	}

	/**
	 * A command of the same layout.
	 */
	protected CloseTunnel(String protocolName, ZclCommand command) {
		super(protocolName, command);
		field(FieldId.TUNNEL_ID, "Tunnel id", 2, Format.UNSIGNED);
	}

	public void setTunnelId(int tunnelId) throws ProtocolPartException {
		TransferData.checkUInt16(tunnelId, "tunnel id");
		setLong(FieldId.TUNNEL_ID, tunnelId);
	}
}
