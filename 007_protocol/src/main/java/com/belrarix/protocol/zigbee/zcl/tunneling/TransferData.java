package com.belrarix.protocol.zigbee.zcl.tunneling;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.mbus.MbusPhyLayer;
import com.belrarix.protocol.zigbee.zcl.AbstractZclData;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;
import com.belrarix.protocol.zigbee.zcl.tunneling.resources.TunnelingProtocolId;

/**
 * A Transfer Data command, sent either way (Smart Energy specification, tunneling cluster): the
 * tunnel id, then the tunneled data. The data is read as the part of the tunnel's protocol: an
 * M-Bus frame, a SmartAMM telegram, or raw bytes for the other protocols.
 */
public class TransferData extends AbstractZclData {
	private static final long serialVersionUID = 1L;

	/** The fields of the command. */
	public enum FieldId implements IFieldId {
		TUNNEL_ID
	}

	/** The protocol data is read as when no other is set. */
	private static TunnelingProtocolId defaultDecodeProtocol;

	private TunnelingProtocolId decodeProtocolId = defaultDecodeProtocol;

	/**
	 * Data from the client.
	 */
	public TransferData() {
		this(Direction.client2server);
	}

	public TransferData(Direction direction) {
		super("Transfer Data", direction == Direction.server2client ? ZclCommand.TransferDataFromServer : ZclCommand.TransferData);
		field(FieldId.TUNNEL_ID, "Tunnel id", 2, Format.UNSIGNED);
		payload((parent, bytes) -> ((TransferData) parent).dataClass());
	}

	/**
	 * Sets the protocol the data of the Transfer Data parts made later is read as.
	 */
	public static void setDefaultDecodeProtocol(TunnelingProtocolId protocolId) {
		defaultDecodeProtocol = protocolId;
	}

	public void setDecodeProtocolId(TunnelingProtocolId protocolId) throws ProtocolPartException {
		if (protocolId == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No tunneling protocol");
		}
		decodeProtocolId = protocolId;
	}

	public void setTunnelId(int tunnelId) throws ProtocolPartException {
		checkUInt16(tunnelId, "tunnel id");
		setLong(FieldId.TUNNEL_ID, tunnelId);
	}

	/**
	 * Sets the data to tunnel.
	 * @return false if the data is not of the tunnel's protocol
	 * @throws ProtocolPartException if the data cannot be encoded
	 */
	public boolean setTunneledData(IProtocolPart data) throws ProtocolPartException {
		Class<? extends IProtocolPart> dataClass = dataClass();
		if (data == null || (dataClass != null && !dataClass.isInstance(data))) {
			return false;
		}
		data.getToHexString();
		setPayload(data);
		return true;
	}

	/**
	 * @return the part of the data of the protocol, or null for raw bytes
	 */
	private Class<? extends IProtocolPart> dataClass() {
		if (decodeProtocolId == TunnelingProtocolId.M_BUS) {
			return MbusPhyLayer.class;
		}
		return decodeProtocolId == TunnelingProtocolId.SmartAMM ? SmartAMMTelegramProtocol.class : null;
	}

	/**
	 * @throws ProtocolPartException if the value does not fit two bytes
	 */
	static void checkUInt16(int value, String name) throws ProtocolPartException {
		if (value < 0 || value > 0xFFFF) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid " + name + " " + value);
		}
	}
}
