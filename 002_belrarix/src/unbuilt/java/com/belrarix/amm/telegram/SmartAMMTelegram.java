/*
 * Models a version-3 telegram with a six-byte header (number, options, destination SAP, source
 * SAP, payload length, header FCS) followed by a payload, and converts it to and from bytes. The
 * FCS is the XOR of the options, both SAPs and the payload length; each setter that changes one of
 * those fields recomputes it, and parsing checks it against the received byte. The options byte
 * packs the version in bits 0-2, the type in bits 3-5, the ack flag in bit 6 and the encryption
 * flag in bit 7. getAck builds the reply to a received telegram.
 */
package com.belrarix.amm.telegram;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartAMMTelegram extends AbstractTelegramEncapsulation<SmartAMMTelegram> {
	private static Logger log = LoggerFactory.getLogger(SmartAMMTelegram.class);

	private static final long serialVersionUID = -5600496766338489397L;

	public static final byte VERSION = 0x3;
	public static final int HEADER_LENGTH = 6;
	
	public static final int TELEGRAM_NUMBER_MIN = 0x1;
	public static final int TELEGRAM_NUMBER_MAX = 0xFF;
	public static final int TELEGRAM_MAX_LENGTH = 140;

	private int telegramNumber;
	private TelegramType telegramType;
	private boolean ackRequired;
	private boolean payloadEncrypted;
	private int destinationSAP;
	private int sourceSAP;
	private byte[] payload;
	private byte headerFCS;

	public SmartAMMTelegram() {
		this(TelegramType.Message);
	}

	public SmartAMMTelegram(TelegramType telegramType) {
		this.telegramType = telegramType;
		// Sets the FCS for the defaults: with both SAPs 0 and no payload it equals the options
		// byte, 0x03 for a Message.
		calcHeaderFCS();
	}

	/**
	 * Returns false, leaving the fields unchanged, unless the low three bits equal version 3.
	 * Example: 0x4B gives version 3, type (0x4B >> 3) & 7 = 1 (Ack), ack required, not encrypted.
	 */
	public boolean parseOptions(int optionsBytes) {
		boolean ok =
		// Version bits
		((optionsBytes & 0b0111) == 0b011);

		if (ok) {
			this.telegramType = TelegramType.get((optionsBytes >> 3) & 0b0111);
			this.ackRequired = (optionsBytes & (1 << 6)) != 0;
			this.payloadEncrypted = (optionsBytes & (1 << 7)) != 0;
		}

		return ok;
	}

	private void calcHeaderFCS() {
		// Example: options 0x4B, destination 0x10, source 0x20 and no payload give 0x4B ^ 0x10 ^
		// 0x20 ^ 0 = 0x7B.
		this.headerFCS = (byte) (this.getOptions() ^ destinationSAP ^ sourceSAP ^ payloadLength());
	}

	/**
	 * Inverse of parseOptions: Ack with ackRequired set gives 0x03 | 1 << 3 | 1 << 6 = 0x4B.
	 */
	public byte getOptions() {
		int options = 0;
		
		// version
		options |= (byte) 0b0011;
		// type
		options |= (byte) (this.telegramType.value) << 3;
		// ackRequired
		if (this.ackRequired) {
			options |= 1 << 6;
		}
		// payloadEncrypted
		if (this.payloadEncrypted) {
			options |= 1 << 7;
		}
		return (byte) options;
	}

	public static boolean insertTelegramIntoByteArray(SmartAMMTelegram telegram, byte[] buffer, int offset) {

		// Writes nothing and returns false when the buffer lacks room for header plus payload
		// after offset. The length byte holds only the low eight bits of payloadLength().
		boolean ok = buffer != null && telegram != null && buffer.length - offset >= telegram.getLength();

		if (ok) {
			int p = offset;

			buffer[p++] = (byte) telegram.telegramNumber;
			buffer[p++] = telegram.getOptions();
			buffer[p++] = (byte) telegram.destinationSAP;
			buffer[p++] = (byte) telegram.sourceSAP;
			buffer[p++] = (byte) telegram.payloadLength();
			// Written as stored, not recomputed here, so it depends on every field change having
			// refreshed it.
			buffer[p++] = telegram.headerFCS;
			if (telegram.payloadLength() > 0) {
				System.arraycopy(telegram.payload, 0, buffer, p, telegram.payloadLength());
			}
		}

		return ok;
	}

	public static DeserializationResult populateTelegramFromBytes(SmartAMMTelegram telegramToPopulate, byte[] buffer) {
		return populateTelegramFromBytes(telegramToPopulate, buffer, 0, buffer.length);
	}
	public static DeserializationResult populateTelegramFromBytes(SmartAMMTelegram telegramToPopulate, byte[] buffer, int offset) {
		return populateTelegramFromBytes(telegramToPopulate, buffer, offset, buffer.length);
	}
	/**
	 * @param end index in the buffer just past the last byte to read
	 */
	public static DeserializationResult populateTelegramFromBytes(SmartAMMTelegram telegramToPopulate, byte[] buffer, int offset, int end) {
		// Checks run in order: bad arguments give ArgumentError, fewer than six bytes between
		// offset and end give BufferLengthError, a wrong version or FCS gives OtherError, and a
		// payload reaching past end gives TelegramFragmentedError. Fields read before a failure
		// stay set on the telegram; bytes after the payload are not consumed.
		if(telegramToPopulate == null || buffer == null || buffer.length == 0 || offset < 0 || end > buffer.length || offset == end) {
			return DeserializationResult.ArgumentError;
		}
		DeserializationResult result = (buffer == null || end < (offset + 6)) ? DeserializationResult.BufferLengthError : DeserializationResult.Ok;

		if (result == DeserializationResult.Ok) {
			int pos = offset;
			telegramToPopulate.telegramNumber = Tools.uByteToInt(buffer[pos++]);
			
			if (!telegramToPopulate.parseOptions(Tools.uByteToInt(buffer[pos++]))) {
				return DeserializationResult.OtherError;
			}

			telegramToPopulate.destinationSAP = Tools.uByteToInt(buffer[pos++]);
			telegramToPopulate.sourceSAP = Tools.uByteToInt(buffer[pos++]);
			int payloadLength = Tools.uByteToInt(buffer[pos++]);
			
			// Validate checksum
			telegramToPopulate.headerFCS = Tools.calculateXORChecksum(buffer, offset + 1, pos-1);

			byte knownFCS = buffer[pos++];
			if (telegramToPopulate.headerFCS != knownFCS) {
				log.debug("Checksum error!");
				return DeserializationResult.OtherError;
			}
			
			// Copy payload
			
			if((end - pos) < payloadLength) {
				// Example: end - pos = 3 with a length byte of 5 means the rest of the payload is
				// not in the buffer yet.
				return DeserializationResult.TelegramFragmentedError;
			}
			
			// Copies the payload, so later changes to buffer do not affect the telegram.
			telegramToPopulate.payload(buffer, pos, payloadLength);
		}

		return result;
	}

	/**
	 * @return the payload
	 */
	public byte[] payload() {
		return payload;
	}

	/**
	 * @param messageCmd the payload to set and then update the checksum.
	 */
	public boolean payload(IByteSerializable messageCmd) {
		boolean ok = messageCmd != null;

		if (ok) {
			// Sized from byteCount() before insertAsBytes fills it; a false from insertAsBytes is
			// returned but the array is kept. With a null argument the old payload stays and only
			// the FCS is recomputed.
			this.payload = new byte[messageCmd.byteCount()];
			ok = messageCmd.insertAsBytes(this.payload, 0);
		}

		calcHeaderFCS();

		return ok;
	}
	public void setPayloadRef(byte[] payloadRef) {
		// Keeps the caller's array itself, so later changes to it alter the payload without
		// refreshing the FCS.
		this.payload = payloadRef;
		calcHeaderFCS();
	}
	
	public void payload(byte[] buf) {
		if(buf != null) {
			payload(buf, 0, buf.length);
		}
	}
	
	public void payload(byte[] buf, int offset, int length) {
		// A null buffer, a negative length or a range past the end is ignored, leaving payload and
		// FCS unchanged.
		if(buf != null && (buf.length >= offset + length) && length >= 0) {
			this.payload = new byte[length];
			
			System.arraycopy(buf, offset, this.payload, 0, length);
			
			calcHeaderFCS();
		}
	}

	/**
	 * @return the length of the payload in bytes.
	 */
	public int payloadLength() {
		return (this.payload == null ? 0 : this.payload.length);
	}

	@Override
	public int getHeaderLength() {
		return 6;
	}
	@Override
	public int getLength() {
		return HEADER_LENGTH + payloadLength();
	}

	/**
	 * 0 - 0xFF
	 * 
	 * @return the destinationSAP
	 */
	public int destinationSAP() {
		return destinationSAP;
	}

	/**
	 * @return the headerFCS
	 */
	public byte getHeaderFCS() {
		return headerFCS;
	}

	/**
	 * 0 - 0xFF
	 * 
	 * @param destinationSAP
	 *            the destinationSAP to set
	 */
	public void destinationSAP(int destinationSAP) {
		if (destinationSAP > 0xFF || destinationSAP < 0) {
			throw new IllegalArgumentException("Destination SAP out of range (0 - 0xFF");
		}
		this.destinationSAP = destinationSAP;

		calcHeaderFCS();
	}

	/**
	 * 0 - 0xFF
	 * 
	 * @return the sourceSAP
	 */
	public int sourceSAP() {
		return sourceSAP;
	}

	/**
	 * 0 - 0xFF
	 * 
	 * @param sourceSAP
	 *            the sourceSAP to set
	 */
	public void sourceSAP(int sourceSAP) {
		if (sourceSAP > 0xFF || sourceSAP < 0) {
			throw new IllegalArgumentException("Source SAP out of range (0 - 0xFF");
		}
		this.sourceSAP = sourceSAP;

		calcHeaderFCS();
	}

	/**
	 * @return the ackRequired
	 */
	public boolean ackRequired() {
		return ackRequired;
	}

	/**
	 * @param ackRequired
	 *            the ackRequired to set
	 */
	public void ackRequired(boolean ackRequired) {
		this.ackRequired = ackRequired;

		calcHeaderFCS();
	}

	/**
	 * @return the payloadEncrypted
	 */
	public boolean payloadEncrypted() {
		return payloadEncrypted;
	}

	/**
	 * @param payloadEncrypted
	 *            the payloadEncrypted to set
	 */
	public void payloadEncrypted(boolean payloadEncrypted) {
		this.payloadEncrypted = payloadEncrypted;

		calcHeaderFCS();
	}

	/**
	 * @return the telegramNumber
	 */
	@Override
	public int getTelegramNumber() {
		return telegramNumber;
	}

	/**
	 * @param telegramNumber
	 *            the telegramNumber to set
	 */
	@Override
	protected void _setTelegramNumber(int telegramNumber) {
		// Only the number changes; it is not part of the FCS, so no recalculation is needed.
		this.telegramNumber = telegramNumber;
	}

	/**
	 * @return the telegramType
	 */
	public TelegramType type() {
		return telegramType;
	}

	/**
	 * @param telegramType
	 *            the telegramType to set
	 */
	public void type(TelegramType telegramType) {
		this.telegramType = telegramType;

		calcHeaderFCS();
	}

	@Override
	public int getMaxTelegramNumber() {
		return TELEGRAM_NUMBER_MAX;
	}
	@Override
	public int getMinTelegramNumber() {
		return TELEGRAM_NUMBER_MIN;
	}
	@Override
	public boolean insertAsBytes(byte[] buffer, int offset) {
		return insertTelegramIntoByteArray(this, buffer, offset);
	}

	@Override
	public AMMTelegramType getType() {
		AMMTelegramType type;
		
		// TimeReply is reported as an Ack, TimeRequest as a Ping, and Id and the unused codes as
		// Unknown.
		switch(this.telegramType) {
		case Message:
			type = AMMTelegramType.Message;
			break;
		case Ack:
		case TimeReply:
			type = AMMTelegramType.Ack;
			break;
		case Id:
			type = AMMTelegramType.Unknown;
			break;
		case TimeRequest:
			type = AMMTelegramType.Ping;
			break;
		default:
			type = AMMTelegramType.Unknown;
			break;
		}
		
		return type;
	}

	@Override
	public boolean isDeliveryStatusRequired() {
		return ackRequired();
	}

	@Override
	public DeserializationResult setFromBytes(byte[] buffer, int offset, int length) {
		return populateTelegramFromBytes(this, buffer, offset, length);
	}
	
	@Override
	public String getRemoteHostId() {
		// The identifier is the payload of an Id telegram, written as hex.
		return hasRemoteHostId() ? Tools.toHexString(this.payload) : null;
	}
	
	@Override
	public boolean hasRemoteHostId() {
		return TelegramType.Id == telegramType && payloadLength() > 0;
	}
	
	@Override
	public String toString() {
		return toString(", ");
	}

	public String toString(String separator) {
		return String.format(
				"AMM V3 telegram%1$s" +
						"Number: %2$s%1$s" +
						"Type: %3$s%1$s" +
						"Ack req: %4$s%1$s" +
						"Encryption: %5$s%1$s" +
						"Dest. SAP: 0x%6$X%1$s" +
						"Src. SAP: 0x%7$X%1$s" +
						"Payload len: %8$s%1$s" +
						"FCS: 0x%9$X%1$s" +
						"Payload: %10$s",
				separator,
				telegramNumber,
				telegramType,
				Tools.booleanToYesNo(ackRequired),
				Tools.booleanToYesNo(payloadEncrypted),
				destinationSAP,
				sourceSAP,
				payloadLength(),
				headerFCS,
				this.payload == null ? "n/a" : Tools.toHexString(this.payload));
	}
	
	@Override
	public SmartAMMTelegram getAck() {
		// The reply keeps the telegram number, swaps the two SAPs and never asks for an ack.
		SmartAMMTelegram ackTelegram = new SmartAMMTelegram();
		
		ackTelegram.telegramNumber = this.telegramNumber;
		ackTelegram.sourceSAP = this.destinationSAP;
		ackTelegram.destinationSAP = this.sourceSAP;
		ackTelegram.ackRequired = false;
		
		// A TimeRequest is answered by a TimeReply whose five-byte payload gets the current Unix
		// time in seconds, written by insertLongAsBytes into four bytes starting at index 1.
		if(type() == TelegramType.TimeRequest) {
			ackTelegram.telegramType = TelegramType.TimeReply;
			byte[] epoch = new byte[5];
			ackTelegram.payload(Tools.insertLongAsBytes(System.currentTimeMillis() / 1000L, epoch, 1, 4, false));
		} else {
			ackTelegram.telegramType = TelegramType.Ack;
		}
		
		// Needed because the fields above were assigned directly, bypassing the setters that
		// refresh the FCS.
		ackTelegram.calcHeaderFCS();
		return ackTelegram;
	}
	@Override
	public int getVersion() {
		return VERSION;
	}

	public static enum TelegramType {
		Message(0x00), Ack(0x01), Id(0x02), TimeRequest(0x3), TimeReply(0x4), Unused5(0x5), Unused6(0x6), Unused7(0x7);
		int value;

		private TelegramType(int value) {
			this.value = value;
		}

		/**
		 * @return the value
		 */
		public int value() {
			return value;
		}

		private static HashMap<Integer, TelegramType> knownValues = null;

		public static synchronized TelegramType get(int value) {
			if (knownValues == null) {
				knownValues = new HashMap<Integer, SmartAMMTelegram.TelegramType>();
				for (TelegramType t : values()) {
					knownValues.put(t.value, t);
				}
			}

			// Values outside 0-7 fall back to Unused7; parseOptions masks three bits, so it only
			// ever passes 0-7.
			return knownValues.containsKey(value) ? knownValues.get(value) : SmartAMMTelegram.TelegramType.Unused7;
		}
	}

	@Override
	public synchronized boolean _equals(Object obj) {
		// Compares through the typed overload below; the FCS is not compared, and a null payload
		// equals an empty one.
		return obj instanceof SmartAMMTelegram && equals(SmartAMMTelegram.class.cast(obj));
	}
	
	public synchronized boolean equals(SmartAMMTelegram telegram) {
		return(telegram != null &&
				// Header
				this.telegramNumber == telegram.telegramNumber &&
				this.telegramType == telegram.telegramType &&
				// Options
				this.ackRequired == telegram.ackRequired &&
				this.payloadEncrypted == telegram.payloadEncrypted &&
				this.destinationSAP == telegram.destinationSAP &&
				this.sourceSAP == telegram.sourceSAP &&
				// Payload
				((this.payloadLength() == 0 && telegram.payloadLength() == 0) || Tools.equalArrays(this.payload, telegram.payload)));
	}
	@Override
	public int byteCount() {
		return this.getLength();
	}
}
