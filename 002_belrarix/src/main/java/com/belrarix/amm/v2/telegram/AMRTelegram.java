/*
 * Represents one version-2 AMR telegram and converts it to and from bytes: two option bytes,
 * telegram number, type, optional timestamp, optional destination and source addresses, command,
 * optional sequence total and number, a two-byte payload length, the payload, and one checksum
 * byte. The inner Options class packs the flags that decide which optional fields exist.
 * setFromBytes, insertAsBytes and getHeaderLength all follow those flags in the same field order.
 * Cloning and acknowledgements go through a serialize-and-parse round trip, so only wire fields
 * carry over.
 */
package com.belrarix.amm.v2.telegram;

import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation.EncryptionSerializationReq;
import com.belrarix.amm.transport.TransportStatus;
import com.belrarix.amm.v2.data.AbstractDataUnit;
import com.belrarix.amm.v2.data.DefaultDataUnitFactory;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Besides the wire fields it carries transport bookkeeping (receive and transmit times, status),
 * which setFromBytes never sets and insertAsBytes never writes.
 */
public class AMRTelegram extends AbstractTelegramEncapsulation<AMRTelegram> implements Cloneable {
	// used to indicate for which implementation level this class can be used;
	// allowable values are 0..3
	public static byte IMPLEMENTATION_LEVEL = 0;
	/**
	 * Every included address takes this many bytes whatever its type; parsing and serializing both
	 * advance by it, and getHeaderLength adds it once per included address.
	 */
	public static byte ADDRESS_FIELD_LENGTH = 10;
	/**
	 * Counts only the fixed fields, checksum included; getHeaderLength starts from this value.
	 */
	public static int MIN_TELEGRAM_LENGTH = 8; // options (2) + numb (1) + type (1) + cmd (1) + length (2) + checksum (1)
	/**
	 * Also used as a bit mask in _setTelegramNumber, so telegram numbers keep only their low eight
	 * bits.
	 */
	public static int MAX_TELEGRAM_NUMBER = 255;
	/**
	 * setCommand accepts only 0..this value because the command is written as a single byte.
	 */
	public static int MAX_COMMAND_VALUE = 255;
	
	public final static byte PROTOCOL_VERSION_1 = (byte) 1;
	public final static byte PROTOCOL_VERSION_2 = (byte) 2;

	private static final long serialVersionUID = 471369131643298760L;

	private V2TelegramType type;
	private int command;
	private Options options;
	private AbstractAMRAddress destAddress;
	private AbstractAMRAddress sourceAddress;
	private Timestamp timestamp;
	private byte[] payload;
	private int sequenceTelegramNumber; // the sequential number of this telegrams in a sequence of telegrams
	private int sequenceTotalTelegrams; // total number of telegrams in a sequence
	private int telegramNumber; // identifies a telegram for the sake of acknowledging it;
								// value range is 1..255
	// when telegrams ar passing through the software, the following information may be added:
	private Date receivedAt; // when this telegram was received by the AMM master
	private Date transmittedAt; // when this telegram was handed to the transport layer
	/**
	 * isFinished treats Delivered, DeliveryTimeout and TransmissionError as final states of this
	 * status.
	 */
	private TransportStatus telegramStatus;

	// constructor -----------------------------------------------------------
	public AMRTelegram() {
		super();
		// These defaults give the shortest telegram, with no addresses, timestamp or sequence
		// fields, so getHeaderLength equals MIN_TELEGRAM_LENGTH.
		this.options = new Options();
		this.options.sourceAddressType = AMRAddressType.NOT_INCLUDED;
		this.options.destinationAddressType = AMRAddressType.NOT_INCLUDED;
		this.options.dataConstructedFromMirror = false;
		this.options.responseType = TelegramResponseType.None;
		this.options.includesSequenceNumbering = false;
		this.options.includesTimestamp = false;
		this.options.protocolVersion = PROTOCOL_VERSION_2;
		this.type = V2TelegramType.Request;
	}

	public AMRTelegram(byte[] telegram) throws AMRTelegramException {
		this(telegram, 0);
	}

	/*
	 * Allocates a telegram from a complete array of bytes
	 */
	public AMRTelegram(byte[] telegram, int pos) throws AMRTelegramException {
		super();
		
		// Any result other than Ok from the three-argument parse is reported as this PARSE_ERROR.
		if(!this.setFromBytes(telegram, pos)) {
			throw new AMRTelegramException(AMRTelegramException.StatusCode.PARSE_ERROR, "Unable to read a telegram from the specified array, due to its length");
		}
	}

	// public methods -------------------------------------------------------

	public boolean setFromBytes(byte[] buffer, int pos) {
		// Uses the whole array as the limit, so bytes after the checksum are ignored; only
		// DeserializationResult.Ok counts as success.
		return this.setFromBytes(buffer, pos, buffer.length) == AbstractTelegramEncapsulation.DeserializationResult.Ok;
	}
	
	/**
	 * The third argument serves as the exclusive end of the readable region, and each bounds check
	 * compares positions against it. Fields are assigned as they are read, so a failed parse can
	 * leave this object partly overwritten. ArgumentError means a null buffer or empty range,
	 * BufferLengthError a region too short, and OtherError covers unknown option codes, bad
	 * sequence numbers, exceptions and checksum mismatches.
	 */
	public DeserializationResult setFromBytes(byte[] buffer, int pos, int from) {
		if (buffer == null || pos == from) {
			return DeserializationResult.ArgumentError;
		}
		
		if((from + pos) < AMRTelegram.MIN_TELEGRAM_LENGTH)
			return DeserializationResult.BufferLengthError;
		
		// Both keep the telegram's first offset: startPos for the length check, inPos for the
		// checksum range.
		int startPos = pos;
		int inPos = pos;

		try {
			// An existing Options object is reused, and its fields are overwritten by the parse
			// below.
			if (this.options == null) {
				this.options = new Options();
			}

			if (!this.options.setFromBytes(buffer, pos)) {
				return DeserializationResult.OtherError;
			}

			pos += this.options.LENGTH;

			// verify the minimum length of the telegram
			if (this.getLength() > (from - startPos)) {
				return DeserializationResult.BufferLengthError;
			}

			this.telegramNumber = Tools.uByteToInt(buffer[pos++]);
			// A type byte outside 1..4 decodes as Nack, see getTelegramType.
			this.type = V2TelegramType.getTelegramType(buffer[pos++]);
			
			if (this.options.includesTimestamp) {
				this.timestamp = new Timestamp();
				this.timestamp.fillFromBytes(buffer, pos);
				pos += Timestamp.LENGTH;
			}

			// The concrete address class chosen by the announced type decodes the bytes; the
			// cursor then moves by ADDRESS_FIELD_LENGTH whatever the type.
			if (this.options.destinationAddressType != AMRAddressType.NOT_INCLUDED) {
				this.destAddress = AbstractAMRAddress
						.getNewFromType(this.options.destinationAddressType);
				if (!this.destAddress.populateFromBytes(buffer, pos))
					return DeserializationResult.OtherError;
				pos += AMRTelegram.ADDRESS_FIELD_LENGTH;
			}

			if (this.options.sourceAddressType != AMRAddressType.NOT_INCLUDED) {
				this.sourceAddress = AbstractAMRAddress
						.getNewFromType(this.options.sourceAddressType);
				if (!this.sourceAddress.populateFromBytes(buffer, pos))
					return DeserializationResult.OtherError;
				pos += AMRTelegram.ADDRESS_FIELD_LENGTH;
			}

			// Guard before reading the command; later reads that run past the array throw and
			// become OtherError in the catch block.
			if (pos > from) {
				return DeserializationResult.BufferLengthError;
			}
			
			this.command = Tools.uByteToInt(buffer[pos++]);

			if (this.options.includesSequenceNumbering) {
				this.sequenceTotalTelegrams = Tools.uByteToInt(buffer[pos++]);
				this.sequenceTelegramNumber = Tools.uByteToInt(buffer[pos++]);

				// A valid position lies in 1..total: with total 3, positions 1, 2 and 3 pass,
				// while 0 or 4 rejects the telegram.
				if (this.sequenceTelegramNumber > this.sequenceTotalTelegrams ||
					this.sequenceTelegramNumber <= 0) {
					return DeserializationResult.OtherError;
				}
			}

			// Read with the same Tools call shape that insertAsBytes uses to write it, so both
			// sides agree on byte order; a length beyond the array makes arraycopy throw.
			int dataLength = Tools.getIntFromBytes(buffer, pos, 2, true);
			pos += 2;

			// fill up the payload
			this.payload = null;
			if (dataLength > 0) {
				this.payload = new byte[dataLength];
				System.arraycopy(buffer, pos, this.payload, 0, dataLength);
			}

		} catch (Exception e) {
			return DeserializationResult.OtherError;
		}

		// add up
		int inLength = pos;
		if (this.payload != null)
			inLength += this.payload.length;

		if (inLength >= from) {
			return DeserializationResult.BufferLengthError;
		}

		// calculate and verify the checksum
		if (buffer[inLength] != Tools.calculateXORChecksum(buffer, inPos, inLength - 1)) {
			return DeserializationResult.OtherError;
		}

		return DeserializationResult.Ok;
	}

	/*
	 * Extracts the telegram from the object and puts it into the buffer
	 */
	public boolean insertAsBytes(byte[] buffer, int pos, EncryptionSerializationReq expected) {
		boolean retval = false;

		if (buffer != null && buffer.length >= (pos + this.getLength())) {
			retval = true;

			int inPos = pos;

			// add the options field
			this.options.insertAsBytes(buffer, pos);
			pos += this.options.LENGTH;

			buffer[pos++] = (byte) this.telegramNumber;
			
			if(this.type == null)
				this.type = V2TelegramType.Request;
			buffer[pos++] = this.type.value();
			
			if (this.options.includesTimestamp) {
				// A fresh Timestamp keeps the written size equal to what getHeaderLength counted
				// once the timestamp flag is set.
				if (this.timestamp == null) {
					this.timestamp = new Timestamp();
				}
				this.timestamp.insertBytes(buffer, pos);
				pos += Timestamp.LENGTH;
			}

			// When the type is set but no address object exists, the ten bytes are left as they
			// were and skipped, so later offsets still match getHeaderLength.
			if (this.options.destinationAddressType != null && this.options.destinationAddressType != AMRAddressType.NOT_INCLUDED) {
				if (this.destAddress != null) {
					this.destAddress.insertBytes(buffer, pos);
				}

				pos += AMRTelegram.ADDRESS_FIELD_LENGTH;
			}

			if (this.options.sourceAddressType != null && this.options.sourceAddressType != AMRAddressType.NOT_INCLUDED) {
				if (this.sourceAddress != null) {
					this.sourceAddress.insertBytes(buffer, pos);
				}
				pos += AMRTelegram.ADDRESS_FIELD_LENGTH;
			}

			buffer[pos++] = (byte) this.command;

			// add the sequence numbering fields
			if (this.options.includesSequenceNumbering) {
				buffer[pos++] = (byte) this.sequenceTotalTelegrams;
				buffer[pos++] = (byte) this.sequenceTelegramNumber;
			}

			// Zero when there is no payload, which writes a length of 0 and no payload bytes.
			int dataLength = this.getDataLength();
			Tools.insertIntAsBytes(dataLength, buffer, pos, 2, true);
			pos += 2;

			// add the payload
			if (dataLength > 0) {
				System.arraycopy(this.payload, 0, buffer, pos, dataLength);
			}
			// outLength is the index of the checksum byte, directly after the payload.
			int outLength = pos + dataLength;

			// calculate and insert the checksum
			buffer[pos + dataLength] = Tools.calculateXORChecksum(buffer, inPos, outLength - 1);
		}

		return retval;
	}

	/**
	 * Adds the optional field sizes to the fixed eight bytes. Example: destination address only,
	 * no timestamp, no sequence fields gives 8 + 10 = 18; a 5-byte payload makes getLength 23.
	 */
	public int getHeaderLength() {
		int len = 0;

		if (this.options != null) {
			len = AMRTelegram.MIN_TELEGRAM_LENGTH; // options + number + type + command + length (2) + checksum

			if (this.options.includesTimestamp) {
				len += Timestamp.LENGTH; // + timestamp
			}

			if (this.options.destinationAddressType != null && this.options.destinationAddressType != AMRAddressType.NOT_INCLUDED) {
				len += AMRTelegram.ADDRESS_FIELD_LENGTH; // + dest address
			}

			if (this.options.sourceAddressType != null && this.options.sourceAddressType != AMRAddressType.NOT_INCLUDED) {
				len += AMRTelegram.ADDRESS_FIELD_LENGTH; // + source address
			}

			if (this.options.includesSequenceNumbering) {
				len += 2; // + seq_total + current_seq
			}
		}

		return len;
	}

	/**
	 * Total byte size of the serialized telegram; byteCount reports the same value, and
	 * insertAsBytes checks the buffer against it.
	 */
	public int getLength() {
		if (this.options != null) {
			return this.getHeaderLength() + this.getDataLength();
		}

		return 0;
	}

	public AMRAddressType optionSourceAddressType() {
		return this.options.sourceAddressType;
	}

	public AMRAddressType optionDestinationAddressType() {
		return this.options.destinationAddressType;
	}

	public TelegramResponseType optionResponseType() {
		return this.options.responseType;
	}

	/**
	 * Null maps to None, so the two response bits serialize as 0.
	 */
	public void optionSetResponseType(TelegramResponseType responseType) {
		if(responseType == null)
			responseType = TelegramResponseType.None;
		this.options.responseType = responseType;
	}

	public boolean optionIsSequencenumberingIncluded() {
		return this.options.includesSequenceNumbering;
	}

	public boolean optionIsTimestampIncluded() {
		return this.options.includesTimestamp;
	}

	/**
	 * Setting true without a timestamp object makes insertAsBytes and getValues create one.
	 */
	public void optionSetIsTimestampIncluded(boolean include) {
		this.options.includesTimestamp = include;
	}

	public byte optionProtocolVersion() {
		return this.options.protocolVersion;
	}

	public byte optionImplementationLevel() {
		return this.options.implementationLevel;
	}

	public TransportStatus getTelegramStatus() {
		return this.telegramStatus;
	}

	public void setTelegramStatus(TransportStatus status) {
		this.telegramStatus = status;
	}
	
	/**
	 * True only for the three final transport statuses; null or any other status counts as still
	 * in progress.
	 */
	public boolean isFinished() {
		return this.telegramStatus == TransportStatus.Delivered 
			|| this.telegramStatus == TransportStatus.DeliveryTimeout 
			|| this.telegramStatus == TransportStatus.TransmissionError;
	}
	
	public Date getReceivedAt() {
		return this.receivedAt;
	}

	public void setReceivedAt(Date dateTime) {
		this.receivedAt = dateTime;
	}

	public int getTelegramNumber() {
		return this.telegramNumber;
	}
	
	public Date getTransmittedAt() {
		return this.transmittedAt;
	}

	public void setTransmittedAt(Date dateTime) {
		this.transmittedAt = dateTime;
	}

	public byte[] getData() {
		return this.payload;
	}

	/**
	 * Stores a copy of the data unit's bytes; null clears the payload.
	 */
	public void setData(AbstractDataUnit dataUnit) {
		if(dataUnit == null)
			this.payload = null;
		else
			this.setData(dataUnit.getBytes());
	}

	public void setData(byte[] payloadArray) {
		if(payloadArray == null)
			this.payload = null;
		else
			this.setData(payloadArray, 0, payloadArray.length);
	}

	/**
	 * The payload is always a fresh copy. If the array holds fewer than length bytes after index,
	 * the payload is cleared instead: length 10, index 4, length 7 leaves 6 < 7, so payload
	 * becomes null.
	 */
	public void setData(byte[] payloadArray, int index, int length) {
		if (payloadArray == null || (payloadArray.length - index) < length) {
			this.payload = null;
		} else {
			this.payload = new byte[length];
			System.arraycopy(payloadArray, index, this.payload, 0, length);
		}
	}

	public int getDataLength() {
		if (this.payload != null) {
			return this.payload.length;
		} else {
			return 0;
		}
	}

	public int getCommand() {
		return this.command;
	}
	
	public AMRCommand getAMRCommand() {
		return AMRCommand.getAMRCommand((byte) this.command);
	}

	/**
	 * Accepts 0..255; an out-of-range value leaves the current command unchanged and returns
	 * false.
	 */
	public boolean setCommand(int command) {
		boolean valid = command <= AMRTelegram.MAX_COMMAND_VALUE && command >= 0;
		if (valid)
			this.command = command;

		return valid;
	}

	public boolean setCommand(AMRCommand command) {
		return this.setCommand(command.value());
	}
	
	public AbstractAMRAddress getDestinationAddress() {
		return this.destAddress;
	}

	/**
	 * Keeps the options' destination type in step with the address, which decides whether ten
	 * address bytes are counted and written.
	 */
	public void setDestinationAddress(AbstractAMRAddress address) {
		this.destAddress = address;
		if(address == null)
			this.options.destinationAddressType = AMRAddressType.NOT_INCLUDED;
		else
			this.options.destinationAddressType = address.getType();
	}

	public int getSequenceTelegramNumber() {
		return this.sequenceTelegramNumber;
	}

	/**
	 * Not range-checked here; only the parse enforces 1..total, and these values are written only
	 * when the options flag for sequence numbering is set.
	 */
	public void setSequenceTelegramNumber(int count) {
		this.sequenceTelegramNumber = count;
	}

	public int getSequenceTotalTelegrams() {
		return this.sequenceTotalTelegrams;
	}

	public void setSequenceTotalTelegrams(int totalCount) {
		this.sequenceTotalTelegrams = totalCount;
	}

	public AbstractAMRAddress getSourceAddress() {
		return this.sourceAddress;
	}

	/**
	 * Same synchronization as setDestinationAddress, for the source address bits.
	 */
	public void setSourceAddress(AbstractAMRAddress address) {
		this.sourceAddress = address;
		if(address == null)
			this.options.sourceAddressType = AMRAddressType.NOT_INCLUDED;
		else
			this.options.sourceAddressType = address.getType();
	}

	public Timestamp getTimestamp() {
		return this.timestamp;
	}

	/**
	 * The timestamp flag follows the argument, so null removes the field from the byte form.
	 */
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
		this.options.includesTimestamp = timestamp != null;
	}

	public V2TelegramType getTelegramType() {
		return this.type;
	}

	public void setType(V2TelegramType type) {
		this.type = type;
	}
	
	/**
	 * Keeps the low eight bits: 300 & 255 gives 44, 256 gives 0.
	 */
	protected void _setTelegramNumber(int telegramNumber) {
		this.telegramNumber = telegramNumber & AMRTelegram.MAX_TELEGRAM_NUMBER; 
	}

	// override of Object -------------------------------------------------------------
	@Override
	public String toString() {
		// Lists the header values from getValues, then any values of the decoded payload, one
		// name-value pair per line.
		StringBuilder builder = new StringBuilder();
		LinkedHashMap<String, Object> values = this.getValues();
		
		if(this.payload != null && this.payload.length > 0) {
			// parse telegram payload 
			DefaultDataUnitFactory factory = new DefaultDataUnitFactory();
			// putAll overwrites equal keys in place, so a payload value with the name of a header
			// value replaces it without changing its position.
			AbstractDataUnit dataUnit = factory.convertToDataUnit(this.payload);
			if(dataUnit != null)
				values.putAll(dataUnit.getValues());
		}
		
		// get the max width of name values
		int maxLen = 0;
		for (String name: values.keySet()) {
			if(name.length() > maxLen)
				maxLen = name.length();
		}
		// The column is two wider than the longest name, leaving room for the colon and a space: a
		// longest name of 22 characters gives width 24.
		maxLen += 2;
		
		// put out all pairs - name must be shown in a fixed width column
		for (String name: values.keySet()) {
			builder.append(Tools.makefixedWidth(name + ":", maxLen, ' '));
			builder.append(values.get(name));
			builder.append(Tools.EOL);
		}
		
		return builder.toString();
	}

	/**
	 * Values come in wire order, with optional fields listed only when their flags are set.
	 * Reading can create a missing timestamp when the flag is set.
	 */
	public LinkedHashMap<String, Object> getValues() {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		values = this.options.appendValues(values);
		
		values.put("Telegram number", this.telegramNumber);
		values.put("Telegram type", this.type);
		
		if(this.optionIsTimestampIncluded()) {
			if(this.timestamp == null)
				this.timestamp = new Timestamp();
			values.put("Timestamp", this.timestamp);
		}
		
		if(this.optionDestinationAddressType() != AMRAddressType.NOT_INCLUDED)
			values.put("Destination address", this.destAddress);
		
		if(this.optionSourceAddressType() != AMRAddressType.NOT_INCLUDED)
			values.put("Source address", this.sourceAddress);
		
		values.put("Command", AMRCommand.toString(Integer.valueOf(this.getCommand())));
		
		if(this.optionIsSequencenumberingIncluded()) {
			values.put("Number in sequence", this.sequenceTelegramNumber);
			values.put("Total in sequence", this.sequenceTotalTelegrams);
		}
		
		values.put("Data length", this.getDataLength());
		
		return values;
	}
	
	/**
	 * An overload, not an override of Object.equals; two telegrams match when their serialized
	 * bytes match.
	 */
	public boolean equals(AMRTelegram telegram) {
		return telegram != null && Tools.equalArrays(this.getBytes(), telegram.getBytes());
	}
	
	/**
	 * Copies by serializing and reparsing, so receive and transmit times and status are not
	 * copied; returns null if the bytes fail to parse.
	 */
	public AMRTelegram clone() {
		AMRTelegram retval = null;

		try {
			retval = new AMRTelegram(this.getBytes());
		} catch (AMRTelegramException e) {
			retval = null;
		}

		return retval;
	}

	/**
	 * Null in, null out; otherwise the hex text of the serialized bytes.
	 */
	public static String toHexStr(AMRTelegram telegram) {
		String retval = null;

		if (telegram != null) {
			retval = Tools.toHexString(telegram.getBytes());
		}

		return retval;
	}

	public static String toString(AMRTelegram telegram) {
		String retval = null;

		if (telegram != null) {
			retval = telegram.toString();
		}

		return retval;
	}

	// enums ----------------------------------------------------------------------------
	public enum V2TelegramType {
		// type
		Request(0x01), // whem this software sends a request toward the sender
		Reply(0x02), // when the response of the senders request is sent by the sender
		Ping(0x03), // the sender requests an updated telegram from the receiver optionally
					// containing updated content
		Ack(0x04), // this software acknowledges the reception of a number of telegrams and their
					// data contents
		Nack(0x05); // the sender has not received one or more telegrams from this software

		private byte value;

		private V2TelegramType(int value) {
			this.value = (byte) value;
		}

		public byte value() {
			return this.value;
		}

		/**
		 * Values 1..4 map to their constant and every other byte to Nack, so 0x05 and 0x7F both
		 * give Nack.
		 */
		public static V2TelegramType getTelegramType(byte value) {
			V2TelegramType retval;
			switch (value) {
			case (byte) 0x01:
				retval = Request;
				break;
			case (byte) 0x02:
				retval = Reply;
				break;
			case (byte) 0x03:
				retval = Ping;
				break;
			case (byte) 0x04:
				retval = Ack;
				break;
			default:
				retval = Nack;
				break;
			}

			return retval;
		}
	}

	public enum TelegramResponseType {
		// stored in bits 1-2 of the first options byte
		None(0), // no response expected
		Ack(1), // just send an ack
		Reply(2), // a reply is expected without concurrent ack
		AckReply(3); // an ack is expected and a reply with data

		private byte value;

		/**
		 * Filled once in the static block, keyed by each constant's int value.
		 */
		public static HashMap<Integer, TelegramResponseType> KNOWN_VALUES = null;

		static {
			KNOWN_VALUES = new HashMap<Integer, TelegramResponseType>();
			for (TelegramResponseType value : TelegramResponseType.values()) {
				KNOWN_VALUES.put(value.value(), value);
			}
		}

		private TelegramResponseType(int value) {
			this.value = (byte) value;
		}

		public int value() {
			return (int) this.value;
		}

		/**
		 * Unknown values fall back to None; 7 gives None.
		 */
		public static TelegramResponseType getTelegramResponseType(int value) {
			TelegramResponseType retval = KNOWN_VALUES.get(value);
			if (retval == null)
				retval = TelegramResponseType.None;
			return retval;
		}
	}

	// inner classes --------------------------------------------------------------------------------
	protected class Options implements Serializable {
		private static final long serialVersionUID = 8698667307871573248L;

		// instance variables -----------------------------------------
		// The protocol version is stored in the three least significant bits of the second
		// options byte; the implementation level in bits 5-6 of the first options byte.
		public static final byte PROTOCOL_VERSION = (byte) 2;

		/**
		 * The options field always spans two bytes; the outer class advances its cursor by this
		 * value.
		 */
		private int LENGTH = 2;
		public byte protocolVersion;
		public boolean includesTimestamp;
		public AMRAddressType sourceAddressType;
		public AMRAddressType destinationAddressType;
		public boolean includesSequenceNumbering;
		public boolean dataConstructedFromMirror;
		public byte implementationLevel;
		public TelegramResponseType responseType;

		// constructor --------------------------------------------------
		public Options() {
			this.protocolVersion = PROTOCOL_VERSION;
			this.includesTimestamp = false;
			this.sourceAddressType = AMRAddressType.NOT_INCLUDED;
			this.destinationAddressType = AMRAddressType.NOT_INCLUDED;
			this.includesSequenceNumbering = false;
			this.responseType = TelegramResponseType.None;
			this.dataConstructedFromMirror = false;
			this.implementationLevel = AMRTelegram.IMPLEMENTATION_LEVEL;
		}

		public Options(byte[] buffer) {
			this(buffer, 0);
		}

		/**
		 * Does not run the no-argument constructor, so if parsing fails the fields keep Java
		 * defaults: null types, false flags and zero bytes.
		 */
		public Options(byte[] buffer, int pos) {
			this.setFromBytes(buffer, pos);
		}

		// public methods --------------------------------------------------

		boolean setFromBytes(byte[] buffer, int pos) {
			// Needs two bytes from pos. First byte: bit 0 sequence numbering, bits 1-2 response
			// type, bit 3 mirror data, bits 5-6 implementation level. Second byte: bits 0-2
			// protocol version, bit 3 timestamp, bits 4-5 destination address type, bits 6-7
			// source address type. An unknown address code returns false.
			boolean retval = buffer != null && pos <= (buffer.length - this.LENGTH);
			if (retval) {
				byte opt1 = buffer[pos];
				byte opt2 = buffer[pos + 1];

				// destinationAddressType
				byte code = (byte) ((opt2 >> 4) & 0x03);
				if (!AMRAddressType.KNOWN_VALUES.containsKey(code)) {
					return false;
				}

				this.destinationAddressType = AMRAddressType.getAddressType(code);

				// sourceAddressType
				code = (byte) ((opt2 >> 6) & 0x03);
				if (!AMRAddressType.KNOWN_VALUES.containsKey(code)) {
					return false;
				}

				this.sourceAddressType = AMRAddressType.getAddressType(code);

				// optionResponseType
				code = (byte) ((opt1 >> 1) & 0x03);
				if (!TelegramResponseType.KNOWN_VALUES.containsKey((int) code)) {
					return false;
				}

				this.responseType = TelegramResponseType.getTelegramResponseType(code);

				// protocolVersion
				this.protocolVersion = (byte) (opt2 & 0x07);
				this.includesTimestamp = (opt2 & 0x08) != 0;
				this.includesSequenceNumbering = (opt1 & 0x01) != 0;
				this.dataConstructedFromMirror = (opt1 & 0x08) != 0;
				this.implementationLevel = (byte) ((opt1 >> 5) & 0x03);
			}

			return retval;

		}

		/**
		 * Inverse of setFromBytes using the same bit positions; nothing is written if fewer than
		 * two bytes fit, and the same array is returned either way.
		 */
		public byte[] insertAsBytes(byte[] buffer, int pos) {
			if (buffer != null && buffer.length >= (pos + this.LENGTH)) {
				byte opt1 = 0x00;
				byte opt2 = (byte) (0x00 | (this.protocolVersion & 0x07));

				if (this.includesTimestamp)
					opt2 |= 0x08;

				if (this.destinationAddressType != null)
					opt2 |= (byte) ((this.destinationAddressType.value() & 0x03) << 4);
				if (this.sourceAddressType != null)
					opt2 |= (byte) ((this.sourceAddressType.value() & 0x03) << 6);

				// configure opt1
				if (this.includesSequenceNumbering)
					opt1 |= 0x01;
				if (this.responseType != null)
					opt1 |= (byte) (this.responseType.value << 1);
				if (this.dataConstructedFromMirror)
					opt1 |= (byte) 0x08;
				// Only two bits are kept: level 3 becomes 0x60.
				opt1 |= (byte) ((this.implementationLevel & 0x03) << 5);

				buffer[pos++] = opt1;
				buffer[pos] = opt2;
			}

			return buffer;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();

			builder.append("Protocol version:       " + this.protocolVersion + Tools.EOL);
			builder.append("Includes timestamp:     " + Tools.booleanToYesNo(this.includesTimestamp) + Tools.EOL);
			builder.append("Source address type:    " + this.sourceAddressType + Tools.EOL);
			builder.append("Dest. address type:     " + this.destinationAddressType + Tools.EOL);
			builder.append("Include seq. numbering: " + Tools.booleanToYesNo(this.includesSequenceNumbering) + Tools.EOL);
			builder.append("Expected response:      " + this.responseType + Tools.EOL);
			builder.append("Data from mirror:       " + Tools.booleanToYesNo(this.dataConstructedFromMirror) + Tools.EOL);
			builder.append("Implementation level:   " + this.implementationLevel + Tools.EOL);

			return builder.toString();
		}

		/**
		 * Puts the options in a fixed order into the given map and returns that same map.
		 */
		public LinkedHashMap<String, Object> appendValues(LinkedHashMap<String, Object> values) {
			values.put("Protocol version", this.protocolVersion);
			values.put("Includes timestamp", this.includesTimestamp);
			values.put("Source address type", this.sourceAddressType);
			values.put("Dest. address type", this.destinationAddressType);
			values.put("Include seq. numbering", this.includesSequenceNumbering);
			values.put("Expected response", this.responseType);
			values.put("Data from mirror", this.dataConstructedFromMirror);
			values.put("Implementation level", this.implementationLevel);
			
			return values;
		}
		
	} // end of inner class Options

	/**
	 * With getMinTelegramNumber this gives the telegram number range 1..255 reported to the
	 * transport layer.
	 */
	@Override
	public int getMaxTelegramNumber() {
		return MAX_TELEGRAM_NUMBER;
	}

	@Override
	public int getMinTelegramNumber() {
		return 1;
	}

	@Override
	public AMMTelegramType getType() {
		AMMTelegramType type = AMMTelegramType.Unknown;
		// no V2 telegram type is mapped to an AMM telegram type
		switch (this.getTelegramType()) {
		}
		
		return type;
	}

	@Override
	public boolean isDeliveryStatusRequired() {
		return false;
	}

	/**
	 * The hex text of the source address, or null without one.
	 */
	@Override
	public String getRemoteHostId() {
		return this.sourceAddress != null? this.sourceAddress.toHexStr(): null;
	}

	@Override
	public boolean hasRemoteHostId() {
		// Requires both a receive time and a source address, so a locally built telegram has no
		// remote host.
		return this.receivedAt != null && this.sourceAddress != null;
	}

	/**
	 * Built from a clone, so telegram number, command and remaining options carry over. It is
	 * addressed back to the original sender with no source address, a fresh timestamp, type Ack
	 * and no payload. Returns null if cloning fails.
	 */
	@Override
	public AMRTelegram getAck() {
		AMRTelegram ack = this.clone();
		if(ack != null) {
			ack.setDestinationAddress(this.getSourceAddress());
			ack.setSourceAddress(null);
			ack.setTimestamp(new Timestamp());
			ack.setType(V2TelegramType.Ack);
			ack.setData(null, 0, 0);
		}
		return ack;
	}

	@Override
	public int getVersion() {
		return this.optionProtocolVersion();
	}

	/**
	 * Routes generic equality to the byte-wise equals overload; non-AMRTelegram objects never
	 * match.
	 */
	@Override
	public boolean _equals(Object other) {
		return other instanceof AMRTelegram && this.equals(AMRTelegram.class.cast(other));
	}

	@Override
	public int byteCount() {
		return this.getLength();
	}
	
} // end of class
