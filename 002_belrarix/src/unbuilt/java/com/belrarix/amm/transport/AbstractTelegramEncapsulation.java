package com.belrarix.amm.transport;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;

/**
 * Base for wire telegrams; T is the concrete subtype that getAck returns.
 */
public abstract class AbstractTelegramEncapsulation<T extends AbstractTelegramEncapsulation>
		implements IByteSerializable {

	private static final long serialVersionUID = -5600496766333456397L;

	public enum AMMTelegramType {
		Unknown, Message, Request, Reply, Ping, Ack;
	}

	public static enum DeserializationResult {
		Ok, BufferLengthError, TelegramFragmentedError, ArgumentError, OtherError, EndOfBuffer;
	}

	/**
	 * The position in the byte buffer of the byte that contains the Version
	 * number of the telegram.
	 */
	public final static int VERSION_BYTE_POSITION = 2;

	/**
	 * Versions numbers less than zero are invalid/unknown.
	 *
	 * @return
	 */
	public abstract int getVersion();

	/**
	 * This property should never be 0. 0 implies that the telegram with the
	 * "telegram number" is not a real telegram. (A random telegram has just
	 * been received.)
	 *
	 * @return
	 */
	public abstract int getMaxTelegramNumber();

	/**
	 * This property should never be 0. 0 implies that the telegram with the
	 * "telegram number" is not a real telegram. (A random telegram has just
	 * been received.)
	 *
	 * @return
	 */
	public abstract int getMinTelegramNumber();

	public abstract int getTelegramNumber();

	protected abstract void _setTelegramNumber(int tn);

	public abstract int getHeaderLength();

	/**
	 * The range is inclusive at both ends. A number outside it throws instead of being clamped, so
	 * check getMin/getMaxTelegramNumber first.
	 */
	public final void setTelegramNumber(int tn) {
		if ((tn <= getMaxTelegramNumber()) && (tn >= getMinTelegramNumber())) {
			_setTelegramNumber(tn);
		} else
			throw new IllegalArgumentException("The specified telegram number is outside the valid range!!");
	}

	public abstract int getLength();

	/**
	 * The buffer is sized from getLength, so insertAsBytes has to write exactly that many bytes,
	 * starting at offset 0.
	 */
	public final byte[] getBytes() {

		byte[] buffer = new byte[getLength()];

		insertAsBytes(buffer, 0);

		return buffer;

	}

	@Override
	public abstract boolean insertAsBytes(byte[] buffer, int offset);

	/**
	 * Get the remote host id from the telegram header. This could be the host id
	 * of the sender or the host id of the reply message destination depending
	 * on the value "hasRemoteHostId".
	 * 
	 * @return the related host id, or "null" if no such host id exists in the
	 *         specific telegram implementation.
	 */
	public abstract String getRemoteHostId();

	public abstract boolean hasRemoteHostId();

	public abstract AMMTelegramType getType();

	public abstract boolean _equals(Object o);

	@Override
	public final boolean equals(Object o) {
		// Requires the exact same runtime class, so _equals can cast o to its own type without
		// checking. A subclass never equals its parent.
		return (o == this) || ((o != null) && (o.getClass() == this.getClass()) && (_equals(o)));
	}

	public abstract boolean isDeliveryStatusRequired();

	/**
	 * True when delivery status is required. Request, Reply and Ping always wait; Message, Ack and
	 * Unknown wait only when status is required.
	 */
	public final boolean waitForNetworkResponse() {
		boolean waitForResponse = false;
		waitForResponse = isDeliveryStatusRequired();
		if (!waitForResponse) {
			// Request, Reply and Ping telegrams always wait for a status
			// update, even when no delivery status is required.
			switch (getType()) {
			case Request:
			case Reply:
			case Ping:
				waitForResponse = true;
				break;
			}
		}
		return waitForResponse;
	}

	/**
	 * Returns the version number of the telegram within the specified
	 * <i>buffer</i> without deserialising the telegram. This information is
	 * often needed when, for example, a <i>buffer</i> is being parsed in order
	 * to extract 0 or more telegrams, and the telegram version of the telegram
	 * being decoded determines the type of telegram being parsed.
	 *
	 * @param buffer
	 * @param position the position in the specified <i>buffer</i> where a
	 *                 telegram is known to start.
	 * @param limit    The number of bytes in the buffer.
	 * @return the telegram Version number, or -1 if the <u>buffer</u> is null
	 *         or isn't long enough to contain the version byte.
	 */
	public final static byte getTelegramVersionFromBuffer(byte[] buffer, int position, int limit) {
		byte version = -1;
		// Returns -1 unless more than two bytes are loaded from position, i.e. limit > position +
		// 2.
		if (buffer == null || limit <= position + VERSION_BYTE_POSITION) {
			return version;
		}

		version = (byte) (buffer[position + VERSION_BYTE_POSITION - 1] & 0xff);

		// The version is held in the lowest three bits
		version = (byte) (version & 7);
		// The result is in 0..7 here, e.g. 0xFB & 7 = 3. -1 comes only from the early return.
		return version;
	}

	@Override
	public boolean setFromBytes(byte[] buffer, int offset) {
		// Treats the whole array from offset as available data. Any result other than Ok, a
		// fragment included, gives false.
		return (this.setFromBytes(buffer, offset, buffer.length) == DeserializationResult.Ok);
	}

	public abstract DeserializationResult setFromBytes(byte[] buffer, int offset, int numBytes);

	public abstract T getAck();

	@Override
	public String toString() {
		// Serialises the telegram again on every call.
		return "Telegram: " + Tools.toHexString(getBytes());
	}
}
