package com.belrarix.protocol.zigbee.modem.interpan;

import java.io.ByteArrayOutputStream;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.protocol.zigbee.modem.ZigBeeModemMessageFactory;
import com.belrarix.zigbee.AddressMode;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.modem.interpan.InterPANEncryptionSession;
import com.belrarix.zigbee.modem.interpan.InterPANEnhancedFrame;

/**
 * An InterPAN frame the modem received, laid out as the 002 InterPANDataInMessage reads it: the
 * response header (source PAN id, source EUI64 address, destination address mode, destination PAN
 * id, destination address of 8 bytes for EUI else 2, profile, cluster, link quality, length of the
 * frame that follows), then the enhanced frame (flags, source and destination endpoint, security
 * control and frame counter when bit 0 of the flags is set, payload). Given an encryption session,
 * an encrypted payload is decrypted as the 002 InterPANEnhancedFrame does it, and the plain payload
 * is the part that follows this one.
 */
public class InterPANDataIn extends AbstractZigBeeModemMessage {
	private static final long serialVersionUID = 1L;

	/** The fields of an InterPAN data in message. */
	public enum FieldId implements IFieldId {
		SOURCE_PAN_ID, SOURCE_ADDRESS, DESTINATION_ADDRESS_MODE, DESTINATION_PAN_ID, DESTINATION_ADDRESS, PROFILE_ID, CLUSTER_ID,
		LINK_QUALITY, FRAME_LENGTH, FLAGS, SOURCE_END_POINT, DESTINATION_END_POINT, SECURITY_CONTROL, FRAME_COUNTER
	}

	private static final int SECURED = 0x01;

	private final transient InterPANEncryptionSession session;
	private IProtocolPart decryptedPayload;

	public InterPANDataIn() {
		this(null);
	}

	/**
	 * @param session decrypts an encrypted payload; null for none
	 */
	public InterPANDataIn(InterPANEncryptionSession session) {
		super("InterPAN Data In", ZigBeeModemMessageType.InterpanDataIn);
		this.session = session;
		field(FieldId.SOURCE_PAN_ID, "Source PAN id", 2, Format.HEX);
		field(FieldId.SOURCE_ADDRESS, "Source address", EUI64Address.LENGTH, Format.HEX);
		field(FieldId.DESTINATION_ADDRESS_MODE, "Destination address mode", 1, Format.ENUM).enumOf(AddressMode.class)
				.initial(AddressMode.EUI.value());
		field(FieldId.DESTINATION_PAN_ID, "Destination PAN id", 2, Format.HEX);
		field(FieldId.DESTINATION_ADDRESS, "Destination address", 0, Format.HEX).length(
				(p, bytes, pos, end) -> p.getLong(FieldId.DESTINATION_ADDRESS_MODE) == AddressMode.EUI.value() ? EUI64Address.LENGTH : 2);
		field(FieldId.PROFILE_ID, "Profile", 2, Format.ENUM).enumOf(ProfileIDs.class);
		field(FieldId.CLUSTER_ID, "Cluster", 2, Format.HEX);
		field(FieldId.LINK_QUALITY, "Link quality", 1, Format.UNSIGNED);
		field(FieldId.FRAME_LENGTH, "Frame length", 1, Format.UNSIGNED).computed(p -> ((InterPANDataIn) p).frameLength());
		field(FieldId.FLAGS, "Flags", 1, Format.HEX);
		field(FieldId.SOURCE_END_POINT, "Source endpoint", 1, Format.HEX);
		field(FieldId.DESTINATION_END_POINT, "Destination endpoint", 1, Format.HEX);
		field(FieldId.SECURITY_CONTROL, "Security control", 1, Format.HEX).when(p -> ((InterPANDataIn) p).isSecured());
		field(FieldId.FRAME_COUNTER, "Frame counter", 4, Format.UNSIGNED).when(p -> ((InterPANDataIn) p).isSecured());
		payload((parent, bytes) -> ((InterPANDataIn) parent).isSecured() ? null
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

	/**
	 * @return the length of the enhanced frame: flags, endpoints, security header and payload
	 */
	private long frameLength() throws ProtocolPartException {
		return 3 + (isSecured() ? 5 : 0) + getPayloadLength();
	}

	@Override
	protected Object[] getDecoderParams() {
		return ZigBeeModemMessageFactory.getApsPayloadParams((int) getLong(FieldId.PROFILE_ID), (int) getLong(FieldId.CLUSTER_ID));
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		decryptedPayload = null;
		int next = super.decode(bytes, position, end);
		if (session != null && isSecured()) {
			decrypt();
		}
		return next;
	}

	private void decrypt() throws ProtocolPartException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for (FieldId id : new FieldId[] { FieldId.FLAGS, FieldId.SOURCE_END_POINT, FieldId.DESTINATION_END_POINT, FieldId.SECURITY_CONTROL,
				FieldId.FRAME_COUNTER }) {
			frame.writeBytes(getBytes(id));
		}
		if (getSinglePayload() != null) {
			frame.writeBytes(Tools.hexStringToByteArray(getSinglePayload().getToHexString()));
		}
		InterPANEnhancedFrame enhancedFrame = new InterPANEnhancedFrame();
		enhancedFrame.setCryptoSession(session);
		enhancedFrame.setFromBytes(frame.toByteArray(), 0);
		byte[] plain = enhancedFrame.getUnencryptedPayload();
		if (plain != null) {
			Class<? extends IProtocolPart> partClass = ZigBeeModemMessageFactory.getApsPayloadClass((int) getLong(FieldId.PROFILE_ID),
					(int) getLong(FieldId.CLUSTER_ID));
			IProtocolPart part = partClass == null ? null : decodeAs(partClass, plain, getDecoderParams());
			decryptedPayload = part != null ? part : raw(plain);
		}
	}

	/**
	 * @return the decrypted payload, or null if the payload is not encrypted or was not decrypted
	 */
	@Override
	public IProtocolPart getTrailingProtocolPart() {
		return decryptedPayload;
	}
}
