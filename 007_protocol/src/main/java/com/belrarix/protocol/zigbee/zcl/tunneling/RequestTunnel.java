package com.belrarix.protocol.zigbee.zcl.tunneling;

import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TunnelingProtocolId;

/**
 * A Request Tunnel command (Smart Energy specification, tunneling cluster): the protocol, the
 * manufacturer code of a manufacturer specific protocol (0xFFFF for none), whether flow control is
 * supported and the largest transfer the client takes.
 */
public class RequestTunnel extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The fields of the command. */
	public enum FieldId implements IFieldId {
		PROTOCOL_ID, MANUFACTURER_CODE, FLOW_CONTROL_SUPPORT, MAX_INCOMING_TRANSFER_SIZE
	}

	public RequestTunnel() {
		super("Request Tunnel", ZclCommand.RequestTunnel);
		field(FieldId.PROTOCOL_ID, "Protocol", 1, Format.ENUM).enumOf(TunnelingProtocolId.class);
		field(FieldId.MANUFACTURER_CODE, "Manufacturer code", 2, Format.HEX).initial(0xFFFF);
		field(FieldId.FLOW_CONTROL_SUPPORT, "Flow control support", 1, Format.BOOLEAN);
		field(FieldId.MAX_INCOMING_TRANSFER_SIZE, "Maximum incoming transfer size", 2, Format.UNSIGNED);
	}

	public void setProtocolId(TunnelingProtocolId protocolId) throws ProtocolPartException {
		if (protocolId == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No tunneling protocol");
		}
		setEnum(FieldId.PROTOCOL_ID, protocolId);
	}

	public void setIsFlowControlSupported(boolean supported) {
		setLong(FieldId.FLOW_CONTROL_SUPPORT, supported ? 1 : 0);
	}

	public void setMaxIncomingTransferSize(int size) throws ProtocolPartException {
		TransferData.checkUInt16(size, "transfer size");
		setLong(FieldId.MAX_INCOMING_TRANSFER_SIZE, size);
	}
}
