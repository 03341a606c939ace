package com.belrarix.protocol.zigbee.modem.genericdata;

import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.protocol.zigbee.modem.ZigBeeModemMessageFactory;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * A frame the modem received (GenericDataIn), laid out as the 002 ASDUInHeader reads it:
 * destination address mode, destination address (8 bytes for EUI, else 2), destination endpoint,
 * the same three for the source, profile, cluster, link quality, broadcast, APS security status,
 * data length and the APS payload. In the old layout there are no address modes and both
 * addresses are network addresses; as in 002, it is taken when a mode byte is unknown or both are
 * Indirect.
 */
public class GenericDataInMessage extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of a generic data in message. */
	public enum FieldId implements IFieldId {
		DESTINATION_ADDRESS_MODE, DESTINATION_ADDRESS, DESTINATION_END_POINT, SOURCE_ADDRESS_MODE, SOURCE_ADDRESS, SOURCE_END_POINT,
		PROFILE_ID, CLUSTER_ID, LINK_QUALITY, BROADCAST, SECURITY_STATUS, DATA_LENGTH
	}

	/** The old layout, without address modes. */
	private boolean oldLayout;

	public GenericDataInMessage() {
		super("Generic Data In", ZigBeeModemMessageType.GenericDataIn);
		field(FieldId.DESTINATION_ADDRESS_MODE, "Destination address mode", 1, Format.ENUM).enumOf(AddressMode.class)
				.when(p -> !((GenericDataInMessage) p).oldLayout).initial(AddressMode.Network.value());
		field(FieldId.DESTINATION_ADDRESS, "Destination address", 0, Format.HEX)
				.length((p, bytes, pos, end) -> ((GenericDataInMessage) p).addressLength(FieldId.DESTINATION_ADDRESS_MODE));
		field(FieldId.DESTINATION_END_POINT, "Destination endpoint", 1, Format.HEX);
		field(FieldId.SOURCE_ADDRESS_MODE, "Source address mode", 1, Format.ENUM).enumOf(AddressMode.class)
				.when(p -> !((GenericDataInMessage) p).oldLayout).initial(AddressMode.Network.value());
		field(FieldId.SOURCE_ADDRESS, "Source address", 0, Format.HEX)
				.length((p, bytes, pos, end) -> ((GenericDataInMessage) p).addressLength(FieldId.SOURCE_ADDRESS_MODE));
		field(FieldId.SOURCE_END_POINT, "Source endpoint", 1, Format.HEX);
		field(FieldId.PROFILE_ID, "Profile", 2, Format.ENUM).enumOf(ProfileIDs.class);
		field(FieldId.CLUSTER_ID, "Cluster", 2, Format.HEX);
		field(FieldId.LINK_QUALITY, "Link quality", 1, Format.UNSIGNED);
		field(FieldId.BROADCAST, "Broadcast", 1, Format.BOOLEAN);
		field(FieldId.SECURITY_STATUS, "APS security status", 1, Format.HEX);
		field(FieldId.DATA_LENGTH, "Data length", 1, Format.UNSIGNED).computed(p -> ((GenericDataInMessage) p).getPayloadLength());
		payload((parent, bytes) -> ZigBeeModemMessageFactory.getApsPayloadClass((int) parent.getLong(FieldId.PROFILE_ID),
				(int) parent.getLong(FieldId.CLUSTER_ID)));
		setBytes(FieldId.DESTINATION_ADDRESS, new byte[2]);
		setBytes(FieldId.SOURCE_ADDRESS, new byte[2]);
	}

	private int addressLength(FieldId modeField) {
		return !oldLayout && getLong(modeField) == AddressMode.EUI.value() ? EUI64Address.LENGTH : 2;
	}

	@Override
	protected void refresh() {
		fitLength(FieldId.DESTINATION_ADDRESS, addressLength(FieldId.DESTINATION_ADDRESS_MODE));
		fitLength(FieldId.SOURCE_ADDRESS, addressLength(FieldId.SOURCE_ADDRESS_MODE));
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		oldLayout = bytes != null && position >= 0 && end <= bytes.length && !hasAddressModes(bytes, position + 1, end);
		return super.decode(bytes, position, end);
	}

	private static boolean hasAddressModes(byte[] bytes, int pos, int end) {
		if (pos >= end) {
			return true;
		}
		AddressMode destination = AddressMode.getByValue(bytes[pos]);
		if (destination == AddressMode.Unknown) {
			return false;
		}
		int sourcePos = pos + 1 + (destination == AddressMode.EUI ? EUI64Address.LENGTH : 2) + 1;
		if (sourcePos >= end) {
			return true;
		}
		AddressMode source = AddressMode.getByValue(bytes[sourcePos]);
		return source != AddressMode.Unknown && !(source == AddressMode.Indirect && destination == AddressMode.Indirect);
	}

	@Override
	protected int payloadEnd(byte[] bytes, int payloadStart, int tailStart) throws ProtocolPartException {
		return dataEnd(this, FieldId.DATA_LENGTH, payloadStart, tailStart);
	}

	/**
	 * @return where a payload of the length in the field ends
	 * @throws ProtocolPartException if the bytes are too few for it
	 */
	static int dataEnd(AbstractZigBeeModemMessage message, IFieldId lengthField, int payloadStart, int tailStart) throws ProtocolPartException {
		int end = payloadStart + (int) message.getLong(lengthField);
		if (end > tailStart) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Too few bytes for the data of " + message.getProtocolName());
		}
		return end;
	}

	@Override
	protected Object[] getDecoderParams() {
		return ZigBeeModemMessageFactory.getApsPayloadParams((int) getLong(FieldId.PROFILE_ID), (int) getLong(FieldId.CLUSTER_ID));
	}

	/**
	 * @return the sender's EUI64 address
	 * @throws ProtocolPartException if the sender is given by its network address
	 */
	public EUI64Address getSourceEUIAddress() throws ProtocolPartException {
		if (!isSourceEUIAddress()) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "The source of " + getProtocolName() + " is no EUI64 address");
		}
		return EUI64Address.unmarshall(getBytes(FieldId.SOURCE_ADDRESS), false);
	}

	boolean isSourceEUIAddress() {
		return !oldLayout && getLong(FieldId.SOURCE_ADDRESS_MODE) == AddressMode.EUI.value();
	}

	public byte getSourceEndPoint() {
		return (byte) getLong(FieldId.SOURCE_END_POINT);
	}

	public byte getDestinationEndPoint() {
		return (byte) getLong(FieldId.DESTINATION_END_POINT);
	}

	/**
	 * @return the profile, Unknown for one that ProfileIDs does not name
	 */
	public ProfileIDs getProfileId() {
		return ProfileIDs.getByValue((int) getLong(FieldId.PROFILE_ID));
	}

	public int getClusterId() {
		return (int) getLong(FieldId.CLUSTER_ID);
	}
}
