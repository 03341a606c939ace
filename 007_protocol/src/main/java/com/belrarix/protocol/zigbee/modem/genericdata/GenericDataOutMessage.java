package com.belrarix.protocol.zigbee.modem.genericdata;

import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.zigbee.devutil.resources.BelrarixUtilityClusterId;
import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.protocol.zigbee.modem.ZigBeeModemMessageFactory;
import com.belrarix.protocol.zigbee.resources.BelrarixEndpoint;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl.Direction;
import com.belrarix.protocol.zigbee.zdp.AbstractZDPMessage;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;

/**
 * A frame for the modem to send (GenericDataOut, or GenericDataOutDirect past the modem's cache),
 * laid out as the 002 ASDUOutHeader writes it: address mode, destination address (8 bytes for EUI,
 * 2 for Network and Group, none for Indirect), profile, destination endpoint, cluster, source
 * endpoint, tx options (002 {@link TxOptions}), data length and the APS payload.
 */
public class GenericDataOutMessage extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of a generic data out message. */
	public enum FieldId implements IFieldId {
		DESTINATION_ADDRESS_MODE, DESTINATION_ADDRESS, PROFILE_ID, DESTINATION_END_POINT, CLUSTER_ID, SOURCE_END_POINT, TX_OPTIONS,
		DATA_LENGTH
	}

	/**
	 * A GenericDataOut to EUI64 address 0, Smart Energy, from the generic endpoint to endpoint 1.
	 */
	public GenericDataOutMessage() {
		super("Generic Data Out", ZigBeeModemMessageType.GenericDataOut, ZigBeeModemMessageType.GenericDataOutDirect);
		field(FieldId.DESTINATION_ADDRESS_MODE, "Destination address mode", 1, Format.ENUM).enumOf(AddressMode.class)
				.initial(AddressMode.EUI.value());
		field(FieldId.DESTINATION_ADDRESS, "Destination address", 0, Format.HEX)
				.length((p, bytes, pos, end) -> addressLength(p.getLong(FieldId.DESTINATION_ADDRESS_MODE)));
		field(FieldId.PROFILE_ID, "Profile", 2, Format.ENUM).enumOf(ProfileIDs.class).initial(ProfileIDs.SmartEnergy.value());
		field(FieldId.DESTINATION_END_POINT, "Destination endpoint", 1, Format.HEX).initial(BelrarixEndpoint.DP_Metering_EP.value());
		field(FieldId.CLUSTER_ID, "Cluster", 2, Format.HEX);
		field(FieldId.SOURCE_END_POINT, "Source endpoint", 1, Format.HEX).initial(BelrarixEndpoint.DP_Generic_EP.value() & 0xFF);
		field(FieldId.TX_OPTIONS, "Tx options", 1, Format.HEX);
		field(FieldId.DATA_LENGTH, "Data length", 1, Format.UNSIGNED).computed(p -> ((GenericDataOutMessage) p).getPayloadLength());
		payload((parent, bytes) -> ZigBeeModemMessageFactory.getApsPayloadClass((int) parent.getLong(FieldId.PROFILE_ID),
				(int) parent.getLong(FieldId.CLUSTER_ID)));
		setBytes(FieldId.DESTINATION_ADDRESS, new byte[EUI64Address.LENGTH]);
	}

	/**
	 * @return the number of address bytes of the mode, as the 002 ASDUOutHeader writes them
	 */
	private static int addressLength(long mode) {
		if (mode == AddressMode.EUI.value()) {
			return EUI64Address.LENGTH;
		}
		return mode == AddressMode.Network.value() || mode == AddressMode.Group.value() ? ZigBeeNetworkAddress.LENGTH : 0;
	}

	@Override
	protected void refresh() {
		fitLength(FieldId.DESTINATION_ADDRESS, addressLength(getLong(FieldId.DESTINATION_ADDRESS_MODE)));
	}

	@Override
	protected int payloadEnd(byte[] bytes, int payloadStart, int tailStart) throws ProtocolPartException {
		return GenericDataInMessage.dataEnd(this, FieldId.DATA_LENGTH, payloadStart, tailStart);
	}

	@Override
	protected Object[] getDecoderParams() {
		return ZigBeeModemMessageFactory.getApsPayloadParams((int) getLong(FieldId.PROFILE_ID), (int) getLong(FieldId.CLUSTER_ID));
	}

	/**
	 * @return a message to the sender of the message received, from the endpoint it was sent to
	 *         to the endpoint it came from, with its profile and cluster
	 */
	public static GenericDataOutMessage generateResponse(GenericDataInMessage received, TxOptions txOptions) throws ProtocolPartException {
		GenericDataOutMessage response = new GenericDataOutMessage();
		if (received.isSourceEUIAddress()) {
			response.setDestinationEUIAddress(received.getSourceEUIAddress());
		} else {
			response.setDestinationNetworkAddress(new ZigBeeNetworkAddress(received.getBytes(GenericDataInMessage.FieldId.SOURCE_ADDRESS)),
					AddressMode.Network);
		}
		response.setLong(FieldId.PROFILE_ID, received.getLong(GenericDataInMessage.FieldId.PROFILE_ID));
		response.setClusterId(received.getClusterId());
		response.setDestinationEndPoint(received.getSourceEndPoint());
		response.setSourceEndPoint(received.getDestinationEndPoint());
		response.setTxOptions(txOptions);
		return response;
	}

	/**
	 * @param direct true for a GenericDataOutDirect, which passes the modem's cache
	 */
	public void setIsGenericDataOutDirect(boolean direct) {
		setMessageType(direct ? ZigBeeModemMessageType.GenericDataOutDirect : ZigBeeModemMessageType.GenericDataOut);
	}

	/**
	 * @return false for no address
	 */
	public boolean setDestinationEUIAddress(EUI64Address address) {
		if (address == null) {
			return false;
		}
		setEnum(FieldId.DESTINATION_ADDRESS_MODE, AddressMode.EUI);
		setBytes(FieldId.DESTINATION_ADDRESS, address.toByteArray(false));
		return true;
	}

	/**
	 * @param mode Network or Group
	 * @return false for no address or another mode
	 */
	public boolean setDestinationNetworkAddress(ZigBeeNetworkAddress address, AddressMode mode) {
		if (address == null || (mode != AddressMode.Network && mode != AddressMode.Group)) {
			return false;
		}
		byte[] bytes = new byte[ZigBeeNetworkAddress.LENGTH];
		address.insertAsBytes(bytes, 0);
		setEnum(FieldId.DESTINATION_ADDRESS_MODE, mode);
		setBytes(FieldId.DESTINATION_ADDRESS, bytes);
		return true;
	}

	/**
	 * Sets the address mode; an address of the mode's length, zeros if the one set has another
	 * length, goes with it.
	 */
	public void setDestinationAddressMode(AddressMode mode) throws ProtocolPartException {
		if (mode == null || mode == AddressMode.Unknown) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid address mode " + mode);
		}
		setEnum(FieldId.DESTINATION_ADDRESS_MODE, mode);
		refresh();
	}

	/**
	 * @return the profile, Unknown for one that ProfileIDs does not name
	 */
	public ProfileIDs getProfileId() {
		return ProfileIDs.getByValue((int) getLong(FieldId.PROFILE_ID));
	}

	public void setProfileId(ProfileIDs profile) {
		setEnum(FieldId.PROFILE_ID, profile);
	}

	public int getClusterId() {
		return (int) getLong(FieldId.CLUSTER_ID);
	}

	public void setClusterId(int clusterId) throws ProtocolPartException {
		if (clusterId < 0 || clusterId > 0xFFFF) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Invalid cluster id " + clusterId);
		}
		setLong(FieldId.CLUSTER_ID, clusterId);
	}

	public void setDestinationEndPoint(byte endpoint) {
		setLong(FieldId.DESTINATION_END_POINT, endpoint & 0xFF);
	}

	public void setSourceEndPoint(byte endpoint) {
		setLong(FieldId.SOURCE_END_POINT, endpoint & 0xFF);
	}

	public void setBelrarixDestinationEndPoint(BelrarixEndpoint endpoint) {
		setDestinationEndPoint(endpoint.value());
	}

	public void setBelrarixSourceEndPoint(BelrarixEndpoint endpoint) {
		setSourceEndPoint(endpoint.value());
	}

	public void setTxOptions(TxOptions txOptions) {
		byte[] options = new byte[TxOptions.LENGTH];
		txOptions.marshall(options, 0);
		setBytes(FieldId.TX_OPTIONS, options);
	}

	/**
	 * Carries a ZDP frame: the ZDO profile and endpoints, the cluster of the ZDP message.
	 */
	public void setZdpPayload(AbstractZDPMessage message) throws ProtocolPartException {
		ZDPMessageTypes type = message.getZdpMessageType();
		if (type == null || type == ZDPMessageTypes.Unknown) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No ZDP message type set in " + message.getProtocolName());
		}
		setEnum(FieldId.PROFILE_ID, ProfileIDs.ZDOZDP);
		setLong(FieldId.CLUSTER_ID, type.intValue());
		setBelrarixDestinationEndPoint(BelrarixEndpoint.ZDO_EP);
		setBelrarixSourceEndPoint(BelrarixEndpoint.ZDO_EP);
		setPayload(message);
	}

	/**
	 * Carries a ZCL frame; the cluster becomes that of the frame, if the frame has one.
	 */
	public void setZclPayload(ZclFrame frame) throws ProtocolPartException {
		if (frame == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No ZCL frame");
		}
		if (frame.getClusterId().isCluster()) {
			setLong(FieldId.CLUSTER_ID, frame.getClusterId().value());
		}
		setPayload(frame);
	}

	/**
	 * Carries a frame of the Belrarix utility profile on one of its clusters. On a cluster that
	 * carries ZCL frames, a payload that is no ZCL frame goes in one, as the cluster's request
	 * (command 0x00) without default response.
	 */
	public void setDevUtilPayload(IProtocolPart payload, BelrarixUtilityClusterId clusterId) throws ProtocolPartException {
		if (payload == null || clusterId == null || clusterId == BelrarixUtilityClusterId.Unknown) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No payload or cluster for the Belrarix utility profile");
		}
		IProtocolPart apsPayload = payload;
		ZclClusterId zclClusterId = ZclClusterId.valueOf(clusterId);
		if (!(payload instanceof ZclFrame) && zclClusterId != ZclClusterId.Unknown) {
			ZclFrame frame = new ZclFrame(zclClusterId);
			frame.setCommand(ZclCommand.valueOf(0x00, false, zclClusterId, Direction.client2server, ManufacturerCode.None));
			frame.setDisableDefaultResponse(true);
			frame.setPayload(payload);
			apsPayload = frame;
		}
		setEnum(FieldId.PROFILE_ID, ProfileIDs.BelrarixUtility);
		setLong(FieldId.CLUSTER_ID, clusterId.value());
		setPayload(apsPayload);
	}
}
