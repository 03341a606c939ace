package com.belrarix.protocol.kmp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import com.belrarix.amm.common.ChecksumUtility;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;

/**
 * A KMP frame on the UART, framed as 006 ExtKMPDecoder and ExtKMPEncoder frame it: start byte
 * (0x80 for a request, 0x40 for a response), the frame, its CRC-16 CCITT (seed 0, most significant
 * byte first), and the stop byte 0x0D. Between start and stop byte, each of the bytes 0x80, 0x40,
 * 0x0D, 0x06 and 0x1B is sent as 0x1B followed by the byte inverted. A frame to the meter (address
 * 0x3F) is a {@link KMPAplFrame}; other frames, such as Ext KMP frames, keep their bytes.
 * <p>
 * The fields show the frame unstuffed; the bytes of the part are stuffed. A frame whose CRC does
 * not match, or which is stuffed in any other way, is refused.
 */
public class KMPPhyLayer extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	private static final int START_REQUEST = 0x80;
	private static final int START_RESPONSE = 0x40;
	private static final int STOP = 0x0D;
	private static final int ESCAPE = 0x1B;
	private static final int[] SPECIAL_BYTES = { START_REQUEST, START_RESPONSE, STOP, 0x06, ESCAPE };
	private static final int METER_ADDRESS = 0x3F;
	private static final int CRC_LENGTH = 2;

	/** The fields of a frame. */
	public enum FieldId implements IFieldId {
		START, CRC, STOP
	}

	private final boolean withStartStop;
	private final boolean stuffed;

	/**
	 * @param withStartStop true if the bytes begin with the start byte and end with the stop byte
	 * @param stuffed true if the bytes between them are byte stuffed
	 */
	public KMPPhyLayer(Boolean withStartStop, Boolean stuffed) {
		super("KMP Phy Layer");
		this.withStartStop = withStartStop.booleanValue();
		this.stuffed = stuffed.booleanValue();
		field(FieldId.START, "Start", 1, Format.HEX).when(p -> ((KMPPhyLayer) p).withStartStop).initial(START_REQUEST);
		field(FieldId.CRC, "CRC", CRC_LENGTH, Format.HEX).msb().afterPayload();
		field(FieldId.STOP, "Stop", 1, Format.HEX).afterPayload().when(p -> ((KMPPhyLayer) p).withStartStop).initial(STOP);
		payload((parent, bytes) -> bytes == null || (bytes[0] & 0xFF) == METER_ADDRESS ? KMPAplFrame.class : null);
	}

	private boolean isRequest() {
		return !withStartStop || getLong(FieldId.START) == START_REQUEST;
	}

	@Override
	protected Object[] getDecoderParams() {
		return new Object[] { Boolean.valueOf(isRequest()) };
	}

	@Override
	protected void refresh() throws ProtocolPartException {
		byte[] frame = payloadBytes();
		setLong(FieldId.CRC, ChecksumUtility.computeCrc16(0, frame, 0, frame.length));
	}

	@Override
	public byte[] toBytes() throws ProtocolPartException {
		byte[] plain = super.toBytes();
		if (!stuffed) {
			return plain;
		}
		int framing = withStartStop ? 1 : 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(plain, 0, framing);
		for (int i = framing; i < plain.length - framing; i++) {
			if (isSpecial(plain[i])) {
				out.write(ESCAPE);
				out.write(~plain[i]);
			} else {
				out.write(plain[i]);
			}
		}
		out.write(plain, plain.length - framing, framing);
		return out.toByteArray();
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		if (bytes == null || position < 0 || end > bytes.length || position > end) {
			throw invalid("No bytes");
		}
		int framing = withStartStop ? 1 : 0;
		if (withStartStop && (end - position < 2 || !isStartByte(bytes[position]) || (bytes[end - 1] & 0xFF) != STOP)) {
			throw invalid("No KMP start and stop byte");
		}
		byte[] frame = Arrays.copyOfRange(bytes, position + framing, end - framing);
		if (stuffed) {
			frame = unstuff(frame);
		}
		if (frame.length < CRC_LENGTH) {
			throw invalid("Too few bytes for a KMP frame");
		}
		int crc = ChecksumUtility.computeCrc16(0, frame, 0, frame.length - CRC_LENGTH);
		if (crc != Tools.getIntFromBytes(frame, frame.length - CRC_LENGTH, CRC_LENGTH, true)) {
			throw invalid("Invalid CRC of KMP frame " + Tools.toHexString(frame));
		}
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		plain.write(bytes, position, framing);
		plain.writeBytes(frame);
		plain.write(bytes, end - framing, framing);
		byte[] plainBytes = plain.toByteArray();
		super.decode(plainBytes, 0, plainBytes.length);
		return end;
	}

	private static boolean isStartByte(byte b) {
		return (b & 0xFF) == START_REQUEST || (b & 0xFF) == START_RESPONSE;
	}

	private static boolean isSpecial(byte b) {
		for (int special : SPECIAL_BYTES) {
			if ((b & 0xFF) == special) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @throws ProtocolPartException for a special byte that is not escaped, or an escape that is
	 *             not followed by an escaped special byte
	 */
	private static byte[] unstuff(byte[] stuffedBytes) throws ProtocolPartException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < stuffedBytes.length; i++) {
			byte b = stuffedBytes[i];
			if ((b & 0xFF) == ESCAPE) {
				if (++i >= stuffedBytes.length || !isSpecial((byte) ~stuffedBytes[i])) {
					throw invalid("Invalid escape in KMP frame");
				}
				out.write(~stuffedBytes[i]);
			} else if (isSpecial(b)) {
				throw invalid("Special byte " + Tools.toHexByte(b) + " not escaped in KMP frame");
			} else {
				out.write(b);
			}
		}
		return out.toByteArray();
	}

	private static ProtocolPartException invalid(String message) {
		return new ProtocolPartException(ErrorCode.INVALID_INPUT, message);
	}
}
