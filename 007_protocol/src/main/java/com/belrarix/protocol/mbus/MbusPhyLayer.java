package com.belrarix.protocol.mbus;

import com.belrarix.protocol.DefaultProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartException.ErrorCode;
import com.belrarix.protocol.mbus.resources.MbusPhyField;

/**
 * An M-Bus frame (EN 13757-2): a single character (0xE5 or the wake-up byte 0x55); a short frame
 * (0x10, C, A, checksum, 0x16); or a long or control frame (0x68, L, L, 0x68, C, A, CI, data,
 * checksum, 0x16), L being the number of bytes from C to the end of the data. The checksum is the
 * sum of those bytes. The bytes from C on are the link layer.
 */
public class MbusPhyLayer extends DefaultProtocolPart {
	private static final long serialVersionUID = 1L;

	/** C and A: the link layer of a short frame. */
	private static final int SHORT_FRAME_BODY = 2;
	/** C, A and CI: the shortest link layer of a long frame. */
	private static final int LONG_FRAME_MIN_BODY = 3;

	/** The fields of a frame. */
	public enum FieldId implements IFieldId {
		START1, LENGTH1, LENGTH2, START2, CHECKSUM, STOP
	}

	public MbusPhyLayer() {
		super("M-Bus Phy Layer");
		field(FieldId.START1, "Start", 1, Format.ENUM).enumOf(MbusPhyField.class).initial(MbusPhyField.STX_LONG.value() & 0xFF);
		field(FieldId.LENGTH1, "Length", 1, Format.UNSIGNED).when(p -> ((MbusPhyLayer) p).isLongFrame());
		field(FieldId.LENGTH2, "Length (repeated)", 1, Format.UNSIGNED).when(p -> ((MbusPhyLayer) p).isLongFrame());
		field(FieldId.START2, "Start (repeated)", 1, Format.ENUM).enumOf(MbusPhyField.class).when(p -> ((MbusPhyLayer) p).isLongFrame())
				.initial(MbusPhyField.STX_LONG.value() & 0xFF);
		field(FieldId.CHECKSUM, "Checksum", 1, Format.HEX).afterPayload().when(p -> ((MbusPhyLayer) p).isFrame());
		field(FieldId.STOP, "Stop", 1, Format.ENUM).enumOf(MbusPhyField.class).afterPayload().when(p -> ((MbusPhyLayer) p).isFrame())
				.initial(MbusPhyField.STX_ETX.value() & 0xFF);
		payload((parent, bytes) -> MbusLinkLayer.class);
	}

	/**
	 * @return the first byte of the frame
	 */
	public MbusPhyField getStart1Field() {
		return MbusPhyField.valueOf((byte) getLong(FieldId.START1));
	}

	private boolean isLongFrame() {
		return getStart1Field() == MbusPhyField.STX_LONG;
	}

	private boolean isFrame() {
		return getStart1Field().isStartByte();
	}

	private static int checksum(byte[] body) {
		int sum = 0;
		for (byte b : body) {
			sum += b & 0xFF;
		}
		return sum & 0xFF;
	}

	@Override
	protected void refresh() throws ProtocolPartException {
		if (isFrame()) {
			byte[] body = payloadBytes();
			setLong(FieldId.CHECKSUM, checksum(body));
			if (isLongFrame()) {
				setLong(FieldId.LENGTH1, body.length);
				setLong(FieldId.LENGTH2, body.length);
			}
		}
	}

	@Override
	public int decode(byte[] bytes, int position, int end) throws ProtocolPartException {
		int next = super.decode(bytes, position, end);
		MbusPhyField start = getStart1Field();
		byte[] body = payloadBytes();
		boolean valid;
		if (start == MbusPhyField.STX_LONG) {
			valid = body.length >= LONG_FRAME_MIN_BODY && getLong(FieldId.LENGTH1) == body.length && getLong(FieldId.LENGTH2) == body.length
					&& getLong(FieldId.START2) == (MbusPhyField.STX_LONG.value() & 0xFF);
		} else if (start == MbusPhyField.STX_SHORT) {
			valid = body.length == SHORT_FRAME_BODY;
		} else {
			valid = start.isSingleByte() && body.length == 0;
		}
		if (valid && isFrame()) {
			valid = getLong(FieldId.STOP) == (MbusPhyField.STX_ETX.value() & 0xFF) && getLong(FieldId.CHECKSUM) == checksum(body);
		}
		if (!valid) {
			throw new ProtocolPartException(ErrorCode.INVALID_INPUT, "Not a valid M-Bus frame");
		}
		return next;
	}
}
