package com.belrarix.protocol.echelon;

import java.security.MessageDigest;
import java.util.Arrays;

import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartContext;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.echelon.resources.EchelonKeys;
import com.belrarix.protocol.echelon.resources.MEPRequestCode;

/**
 * An MEP frame as it goes over the UART: length (2, most significant byte first: the number of
 * bytes after it, as 006 MEPDecoder frames them), alert flag (0 for no alert), the message, and
 * except for an alert the digest of all bytes before it (HmacSHA256 under the keys of the meter's
 * key session, see {@link EchelonKeys}).
 * <p>
 * The project gives no MEP byte layout beyond the length framing; flag and digest are the plainest
 * layout the encoder and decoder need. A message that begins with a request code is a request
 * ({@link MEPRequestFrame}), any other a response ({@link MEPTableReadResponse}), whichever way the
 * frame goes. A frame too short for a digest has no trailer.
 */
public class MEPPhyLayer extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** The number of bytes before the message. */
	private static final int HEADER_LENGTH = 3;
	private static final int LENGTH_SIZE = 2;

	/** The fields of a frame. */
	public enum FieldId implements IFieldId {
		LENGTH, ALERT, DIGEST
	}

	private final transient ProtocolPartContext context;
	private final boolean forUplink;
	private boolean hasTrailer;

	/**
	 * @param context the context of the key session the frame belongs to, or null
	 * @param forUplink true for a frame received on the UART, false for one sent; a message built
	 *            from text is a request uplink and a response downlink
	 */
	public MEPPhyLayer(ProtocolPartContext context, boolean forUplink) {
		super("MEP Phy Layer");
		this.context = context;
		this.forUplink = forUplink;
		field(FieldId.LENGTH, "Length", LENGTH_SIZE, Format.UNSIGNED).msb();
		field(FieldId.ALERT, "Alert", 1, Format.BOOLEAN);
		field(FieldId.DIGEST, "Digest", EchelonKeys.DIGEST_LENGTH, Format.HEX).msb().afterPayload().when(p -> ((MEPPhyLayer) p).hasTrailer);
		payload((parent, bytes) -> ((MEPPhyLayer) parent).payloadClass(bytes));
	}

	private Class<? extends IProtocolPart> payloadClass(byte[] payload) {
		if (isAlert()) {
			return null;
		}
		return messageClass(payload, forUplink);
	}

	/**
	 * @param message the message, or null for one built from text
	 * @param request whether a message built from text is a request
	 * @return the class of an MEP message: one that begins with a request code is a request, any
	 *         other a response
	 */
	static Class<? extends IProtocolPart> messageClass(byte[] message, boolean request) {
		return (message == null ? request : message.length > 0 && enumConstant(MEPRequestCode.class, message[0] & 0xFF) != null)
				? MEPRequestFrame.class : MEPTableReadResponse.class;
	}

	/**
	 * @return the number of bytes after the length field
	 */
	public Integer getLength() throws ProtocolPartException {
		return Integer.valueOf(toBytes().length - LENGTH_SIZE);
	}

	public boolean isAlert() {
		return getLong(FieldId.ALERT) != 0;
	}

	void setAlert(boolean alert) {
		setLong(FieldId.ALERT, alert ? 1 : 0);
	}

	/**
	 * @return the digest and whether it is valid, or null if the frame has none
	 */
	public MEPTrailer getTrailer() {
		if (!hasTrailer) {
			return null;
		}
		return new MEPTrailer(getBytes(FieldId.DIGEST), isDigestValid());
	}

	private boolean isDigestValid() {
		EchelonKeys keys = EchelonKeys.getKeys(context);
		if (keys == null) {
			return false;
		}
		try {
			return MessageDigest.isEqual(keys.digest(signedBytes()), getBytes(FieldId.DIGEST));
		} catch (ProtocolPartException e) {
			return false;
		}
	}

	private byte[] signedBytes() throws ProtocolPartException {
		byte[] bytes = toBytes();
		return Arrays.copyOf(bytes, bytes.length - EchelonKeys.DIGEST_LENGTH);
	}

	/**
	 * Adds the digest of the frame under the keys.
	 */
	void sign(EchelonKeys keys) throws ProtocolPartException {
		hasTrailer = true;
		setBytes(FieldId.DIGEST, keys.digest(signedBytes()));
	}

	@Override
	protected void refresh() throws ProtocolPartException {
		setLong(FieldId.LENGTH, 1 + getPayloadLength() + (hasTrailer ? EchelonKeys.DIGEST_LENGTH : 0));
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		if (bytes == null || position < 0 || end > bytes.length || end - position < HEADER_LENGTH) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Too few bytes for an MEP frame");
		}
		if (Tools.getIntFromBytes(bytes, position, LENGTH_SIZE, true) != end - position - LENGTH_SIZE) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Length does not fit MEP frame " + Tools.toHexString(bytes, position, end - position));
		}
		hasTrailer = bytes[position + LENGTH_SIZE] == 0 && end - position - HEADER_LENGTH >= EchelonKeys.DIGEST_LENGTH;
		return super.decode(bytes, position, end);
	}
}
