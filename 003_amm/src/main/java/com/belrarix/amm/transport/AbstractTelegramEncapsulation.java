package com.belrarix.amm.transport;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;

/**
 * AbstractTelegramEncapsulation defines the common methods needed to encapsulate AMM telegrams.
 * 
 *
 *
 * @param <T> the type for this encapsulation. Used to ensure that getAck() returns a telegram of the same type.
 */
public abstract class AbstractTelegramEncapsulation<T extends AbstractTelegramEncapsulation> implements IByteSerializable {

	/**
	 * The index in the telegram buffer where the AMM version is located. This is necessary for retrieval of the version
	 * prior to attempting to find the length of the telegram (the authentication data required hinges on the version).
	 */
	public static final int VERSION_BYTE_POSITION = 2;
	
	/**
	 * The serialVersionUID for serialization support.
	 */
	private static final long serialVersionUID = -5600496766333456397L;
	
	/**
	 * The protocol version this telegram adheres to.
	 * 
	 * @return the protocol version this telegram adheres to.
	 */
	public abstract int getVersion();

	/**
	 * The maximum telegram number.
	 * 
	 * @return the maximum value a telegram number can have.
	 */
	public abstract int getMaxTelegramNumber();
	
	/**
	 * The minimum telegram number.
	 * 
	 * @return the minimum value a telegram number can have.
	 */
	public abstract int getMinTelegramNumber();

	/**
	 * The telegram's unique identifier within the context of an originator. Can be used to track responses.
	 * 
	 * @return the telegram number.
	 */
	public abstract int getTelegramNumber();

	/**
	 * Sets the telegram number without bounds checking. It is therefore recommended to use the setTelegramNumber(int)
	 * method, which performs bounds checking prior to invoking this method.
	 * 
	 * @param telegramNumber the new telegram number.
	 */
	protected abstract void _setTelegramNumber(int telegramNumber);

	/**
	 * The length of the header portion of the payload.
	 * 
	 * @return the length of the header portion of the payload.
	 */
	public abstract int getHeaderLength();

	/**
	 * The length of the entire payload.
	 * 
	 * @return the length of the entire payload.
	 */
	public abstract int getLength();

	/**
	 * The type of telegram represented by this instance.
	 * 
	 * @return an enumerated type indicating the telegram type represented by this instance.
	 */
	public abstract AMMTelegramType getType();

	/**
	 * Indicates whether the telegram is requesting delivery status updates.
	 * 
	 * @return true if delivery status updates are required, false otherwise.
	 */
	public abstract boolean isDeliveryStatusRequired();

	/**
	 * Returns the byte representation of this instance.
	 * 
	 * @param out the return parameter buffer.
	 * @param outOffset the offset in the output buffer to start writing to.
	 * 
	 * @return true on success, false otherwise.
	 */
	public final boolean insertAsBytes(byte[] out, int outOffset) {
		// Fixes the default to UnencryptedIfPossible; this overload is final, so subclasses can
		// change serialization only through the three-argument form.
		return insertAsBytes(out, outOffset, EncryptionSerializationReq.UnencryptedIfPossible);
	}

	/**
	 * Returns the byte representation of this instance.
	 * 
	 * This method should only be used with great care since JustIn is capable of keeping a single instance of 
	 * the class and serialize it for all targets. In cases where the telegram has to be encrypted, the insertAsBytes
	 * should only be called once!!
	 * 
	 * @param out the return parameter buffer.
	 * @param outOffset the offset in the return parameter buffer to start writing at.
	 * @param encryptionReq enumerated type that specifies how encryption should be handled.
	 * 
	 * @return true on success, false otherwise.
	 */
	public abstract boolean insertAsBytes(byte[] out, int outOffset, EncryptionSerializationReq encryptionReq);

	/**
	 * Serializes an instance from the specified buffer.
	 * 
	 * @param in the input buffer to deserialize from.
	 * @param inOffset the offset in the input buffer to start reading from.
	 * @param inLen the number of bytes to read from the input buffer.
	 * 
	 * @return the status of the operation.
	 */
	public abstract DeserializationResult setFromBytes(byte[] in, int inOffset, int inLen);

	/**
	 * Serializes an instance from the specified buffer.
	 * 
	 * @param in the input buffer to copy state from.
	 * @param inOffset the offset in the input buffer where state should be deserialized from.
	 * 
	 * @return true on success, false otherwise.
	 */
	@Override
	public boolean setFromBytes(byte[] in, int inOffset) {
		// Passes in.length as the length argument, so the limit is the end of the array. Any
		// result other than Ok becomes false. A null in throws NullPointerException here.
		return setFromBytes(in, inOffset, in.length) == DeserializationResult.Ok;
	}

	/**
	 * Specifies whether this telegram specifies an originating host identification string that may have to be transported
	 * via the DIF connection when delivering the telegram.
	 * 
	 * @return true if this instance specifies an originating host identification string, false otherwise.
	 */
	public abstract boolean hasRemoteHostId();

	/**
	 * Returns an identification string that tells the DIF connection to which host the telegram should be delivered. This
	 * is typically used in conjunction with Tunnel network addresses, e.g. CAN.
	 * 
	 * @return an identification string in Big Endian hex representation, e.g. x1122334455667788.
	 */
	public abstract String getRemoteHostId();

	/**
	 * Returns the type parameter T, so an acknowledgement has the same concrete telegram type as
	 * this instance.
	 */
	public abstract T getAck();
	
	/**
	 * Ensures that only telegrams of the same type can be compared.
	 * 
	 * @param obj the telegram to compare this instance to.
	 * 
	 * @return true if the telegrams are equal, false otherwise.
	 */
	public abstract boolean _equals(final Object obj);
	
	/**
	 * Both bounds are inclusive. An out-of-range number throws before _setTelegramNumber is
	 * reached, so that method never gets such a value through this path.
	 */
	public final void setTelegramNumber(int telegramNumber) {
		if (telegramNumber > getMaxTelegramNumber() || telegramNumber < getMinTelegramNumber()) {
			throw new IllegalArgumentException("The specified telegram number is outside the valid range!!");
		}
		
		_setTelegramNumber(telegramNumber);
	}

	/**
	 * This method uses the default insertAsBytes implementation and may not be appropriate in all use cases.
	 * 
	 * @return the byte representation of this instance.
	 */
	public final byte[] getBytes() {
		// The array size comes from getLength() before serializing. A negative length throws
		// NegativeArraySizeException here.
		byte[] toReturn = new byte[getLength()];
		// The boolean from insertAsBytes is not checked, so the caller always gets the array in
		// whatever state the call left it.
		insertAsBytes(toReturn, 0, EncryptionSerializationReq.UnencryptedIfPossible);
		
		return toReturn;
	}

	/**
	 * This method uses the default insertAsBytes implementation and may not be appropriate in all use cases.
	 * 
	 * Use getBytes(StrictUnencrypted) if serialization must be in strict unencrypted format. This method should be used with
	 * great care if encryption serialization request is to be anything but NotDecrypted or StrictUnencrypted. JustIn is
	 * capable of associating a single instance of the class with multiple targets and repeatedly invoking this method might
	 * encrypt the object multiple times causing the telegram to become invalid in the process.
	 * 
	 * @return the byte representation of this instance.
	 */
	public final byte[] getBytes(EncryptionSerializationReq encSerReq) {
		// Same sizing rule as getBytes(). With encrypting modes each call may alter this instance,
		// so repeat calls can give different bytes.
		byte[] toReturn = new byte[getLength()];
		insertAsBytes(toReturn, 0, encSerReq);
		
		return toReturn;
	}

	@Override
	public String toString() {
		// Serializes the whole telegram on every call with UnencryptedIfPossible, so toString
		// depends on getLength and insertAsBytes working.
		return "Telegram: " + Tools.toHexString(getBytes());
	}
	
	/**
	 * Final, and it needs the exact runtime class (getClass, not instanceof). _equals is only
	 * called with an object of this instance's class, so it can cast without checking.
	 */
	@Override
	public final boolean equals(final Object obj) {
		boolean toReturn = false;
		if (obj == this) {
			toReturn = true;
		} else if (obj != null && obj.getClass() == this.getClass()) {
			toReturn = _equals(obj);
		}
		
		return toReturn;
	}
	
	/**
	 * Determines whether the telegram awaits a network status reply or a delivery update. While status updates
	 * are useful to create robust systems, it is also common to wait for responses when delivering replies,
	 * requests and pings telegrams that are only sent to a specific recipient.
	 *
	 * @return true if a network status reply or an update is required, false otherwise.
	 */
	public final boolean waitForNetworkResponse() {
		// A delivery status request makes this true whatever the telegram type is.
		boolean toReturn = isDeliveryStatusRequired();
		
		if (!toReturn) {
			// There is no default branch. Message, Ack and Unknown stay false. A null type throws
			// NullPointerException.
			switch (getType()) {
				case Request:
				case Reply:
				case Ping:
					toReturn = true;
					break;
			}
		}
		
		return toReturn;
	}

	/**
	 * Returns the JustIn telegram version from the specified buffer. This method has been exposed primarily because it can be
	 * used as a delimiter when reading from TCP sockets.
	 * 
	 * The returned version number should be used to instantiate the appropriate telegram and pass this to the setFromBytes() method.
	 * 
	 * @param buffer the buffer to extract the version number from.
	 * @param offset the offset in the buffer where the telegram starts.
	 * @param length the limit of the data in the buffer.
	 * 
	 * @return the telegram version - or -1 on error.
	 */
	public static final int getTelegramVersionFromBuffer(byte[] buffer, int offset, int length) {
		// -1 is returned for a null buffer or when the bytes are too few.
		int toReturn = -1;
		// length is an end index in buffer, not a count from offset. The check needs length >
		// offset + 2, yet the byte read is at offset + 1. Example: offset 10 needs length of at
		// least 13 and reads buffer[11].
		if (buffer != null && length > offset + VERSION_BYTE_POSITION) {
			// Maps the signed byte to 0..255, e.g. -117 becomes 139.
			toReturn = (buffer[offset + VERSION_BYTE_POSITION - 1] >= 0) ? buffer[offset + VERSION_BYTE_POSITION - 1] : buffer[offset + VERSION_BYTE_POSITION - 1] + 256;
			// Keeps the low three bits, so the result is always 0..7. Example: 139 & 0x7 = 3.
			toReturn &= 0x7;
		}
		
		return toReturn;
	}
	
	/**
	 * EncryptionSerializationReq defines the modes available for instances of AbstractTelegramEncapsulation.
	 * 
	 * 
	 *
	 *
	 */
	public static enum EncryptionSerializationReq {
		/**
		 * Indicates that the telegram requires a strictly unencrypted state - i.e. if a telegram implementation
		 * signs the entire payload. In this case, insertAsBytes() fails and getLength() returns -1.
		 */
		StrictUnencrypted,
		
		/**
		 * The default option for serialization; the telegram is serialized in unencrypted state if a strict
		 * unencrypted state is not required.
		 */
		UnencryptedIfPossible,
		
		/**
		 * Indicates that the telegram requires a decrypted state - i.e. if a telegram implementation needs to
		 * copy some decrypted information (payload).
		 */
		NotDecrypted,
		
		/**
		 * This serialization mode is used if the entire payload needs to be written to the target buffer.
		 */
		ForEncryption
	}
	
	/**
	 * The DeserializationResult contains possible outcomes of a deserialization operation.
	 * 
	 *
	 *
	 */
	public static enum DeserializationResult {
		
		/**
		 * The deserialization operation completed without erros; one telegram was deserialized.
		 */
		Ok,
		
		/**
		 * The deserialization failed due to buffer length issues.
		 */
		BufferLengthError,
		
		/**
		 * The telegram in the buffer was fragmented - indicating a typical TCP scenario.
		 */
		TelegramFragmentedError,
		
		/**
		 * An invalid buffer was specified.
		 */
		ArgumentError,
		
		/**
		 * A catch all result indicating other error(s).
		 */
		OtherError,
		
		/**
		 * EndOfBuffer is returned if there is no data in the specified buffer to deserialize.
		 */
		EndOfBuffer
	}
	
	/**
	 * waitForNetworkResponse() branches on these constants, so a new constant returns false there
	 * unless added to that switch.
	 */
	public static enum AMMTelegramType {
		/**
		 * The telegram type is unknown.
		 */
		Unknown,
		
		/**
		 * The instance holds a telegram containing a message.
		 */
		Message,
		
		/**
		 * The instance holds a request.
		 */
		Request,
		
		/**
		 * The instance holds a reply.
		 */
		Reply,
		
		/**
		 * The instance holds a ping telegram.
		 */
		Ping,
		
		/**
		 * The instance holds an ack telegram.
		 */
		Ack
	}
}
