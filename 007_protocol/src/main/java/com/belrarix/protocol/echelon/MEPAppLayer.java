package com.belrarix.protocol.echelon;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartContext;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.echelon.resources.EchelonKeys;

/**
 * An MEP message without its framing, as the tool and the gateway server exchange it (telegram type
 * MEP_APP): its type (1) and the message. The project gives no layout for it; type and message is
 * the plainest one that carries what {@link #generateMEPPhyLayer()} needs.
 */
public class MEPAppLayer extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The fields of a message. */
	public enum FieldId implements IFieldId {
		TYPE
	}

	public MEPAppLayer() {
		super("MEP App Layer");
		field(FieldId.TYPE, "Type", 1, Format.ENUM).enumOf(MEPAppLayerType.class).initial(MEPAppLayerType.isRequest.value());
		payload((parent, bytes) -> ((MEPAppLayer) parent).payloadClass(bytes));
	}

	/**
	 * A request or a response by its first byte, whatever the type says; the type decides for a
	 * message built from text.
	 */
	private Class<? extends IProtocolPart> payloadClass(byte[] payload) {
		MEPAppLayerType type = getType();
		return type == MEPAppLayerType.isAlert ? null : MEPPhyLayer.messageClass(payload, type == MEPAppLayerType.isRequest);
	}

	public MEPAppLayerType getType() {
		return getEnum(FieldId.TYPE, MEPAppLayerType.class);
	}

	public void setType(MEPAppLayerType type) {
		setEnum(FieldId.TYPE, type);
	}

	/**
	 * Frames the message for the UART, signed with the keys of the open key session unless it is an
	 * alert. A request goes uplink, a response downlink.
	 * @throws ProtocolPartException if a message to sign has no key session
	 */
	public MEPPhyLayer generateMEPPhyLayer() throws ProtocolPartException {
		MEPAppLayerType type = getType();
		ProtocolPartContext context = EchelonKeys.getKeySessionContext();
		MEPPhyLayer phy = new MEPPhyLayer(context, type != MEPAppLayerType.isResponse);
		phy.setAlert(type == MEPAppLayerType.isAlert);
		phy.setPayload(getSinglePayload());
		if (type != MEPAppLayerType.isAlert) {
			EchelonKeys keys = EchelonKeys.getKeys(context);
			if (keys == null) {
				throw new ProtocolPartException(ErrorCode.GENERIC_ERROR, "No Echelon key session to sign the MEP frame with");
			}
			phy.sign(keys);
		}
		return phy;
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		if (bytes == null || position < 0 || end > bytes.length || position >= end || enumConstant(MEPAppLayerType.class, bytes[position] & 0xFF) == null) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "No MEP message type");
		}
		return super.decode(bytes, position, end);
	}
}
