package com.belrarix.protocol.zigbee.modem.interpan;

import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.protocol.zigbee.modem.ZigBeeModemMessageFactory;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

/**
 * An InterPAN frame for the modem to send, laid out as the 002 InterPANDataOutMessage reads it:
 * the request header (destination address mode, destination PAN id, destination address of 8
 * bytes for EUI else 2, profile, cluster, length of the frame that follows), then the enhanced
 * frame (flags, source and destination endpoint, security control and frame counter when bit 0 of
 * the flags is set, payload). The frame length is one byte, as 002 reads and counts it.
 */
public class InterPANDataOut extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of an InterPAN data out message. */
	public enum FieldId implements IFieldId {
		DESTINATION_ADDRESS_MODE, DESTINATION_PAN_ID, DESTINATION_ADDRESS, PROFILE_ID, CLUSTER_ID, FRAME_LENGTH, FLAGS, SOURCE_END_POINT,
		DESTINATION_END_POINT, SECURITY_CONTROL, FRAME_COUNTER
	}

	private static final int SECURED = 0x01;

	public InterPANDataOut() {
		super("InterPAN Data Out", ZigBeeModemMessageType.InterPANDataOut, ZigBeeModemMessageType.InterPANDataOutDirect);
		field(FieldId.DESTINATION_ADDRESS_MODE, "Destination address mode", 1, Format.ENUM).enumOf(AddressMode.class)
				.initial(AddressMode.EUI.value());
		field(FieldId.DESTINATION_PAN_ID, "Destination PAN id", 2, Format.HEX);
		field(FieldId.DESTINATION_ADDRESS, "Destination address", 0, Format.HEX).length(
				(p, bytes, pos, end) -> p.getLong(FieldId.DESTINATION_ADDRESS_MODE) == AddressMode.EUI.value() ? EUI64Address.LENGTH : 2);
		field(FieldId.PROFILE_ID, "Profile", 2, Format.ENUM).enumOf(ProfileIDs.class);
		field(FieldId.CLUSTER_ID, "Cluster", 2, Format.HEX);
		field(FieldId.FRAME_LENGTH, "Frame length", 1, Format.UNSIGNED).computed(p -> ((InterPANDataOut) p).frameLength());
		field(FieldId.FLAGS, "Flags", 1, Format.HEX);
		field(FieldId.SOURCE_END_POINT, "Source endpoint", 1, Format.HEX);
		field(FieldId.DESTINATION_END_POINT, "Destination endpoint", 1, Format.HEX);
		field(FieldId.SECURITY_CONTROL, "Security control", 1, Format.HEX).when(p -> ((InterPANDataOut) p).isSecured());
		field(FieldId.FRAME_COUNTER, "Frame counter", 4, Format.UNSIGNED).when(p -> ((InterPANDataOut) p).isSecured());
		payload((parent, bytes) -> ((InterPANDataOut) parent).isSecured() ? null
				: ZigBeeModemMessageFactory.getApsPayloadClass((int) parent.getLong(FieldId.PROFILE_ID), (int) parent.getLong(FieldId.CLUSTER_ID)));
		setBytes(FieldId.DESTINATION_ADDRESS, new byte[EUI64Address.LENGTH]);
	}

	@Override
	protected void refresh() {
		fitLength(FieldId.DESTINATION_ADDRESS, getLong(FieldId.DESTINATION_ADDRESS_MODE) == AddressMode.EUI.value() ? EUI64Address.LENGTH : 2);
	}

	private boolean isSecured() {
		return (getLong(FieldId.FLAGS) & SECURED) != 0;
	}

	private long frameLength() throws ProtocolPartException {
		return 3 + (isSecured() ? 5 : 0) + getPayloadLength();
	}

	@Override
	protected Object[] getDecoderParams() {
		return ZigBeeModemMessageFactory.getApsPayloadParams((int) getLong(FieldId.PROFILE_ID), (int) getLong(FieldId.CLUSTER_ID));
	}
}
