/*
 * Builds, serializes and parses SmartAMM telegrams: a 6-byte (version 3) or 7-byte (version 4)
 * header, then optional chained aux headers, the payload and at most one aux trailer. The header
 * holds the telegram number, an options byte, destination and source SAPs, the body length and an
 * XOR check byte. Setters that change an input of the check byte call updateHeaderFCS, so the
 * stored headerFCS follows the current options, SAPs and body length. insertTelegramIntoByteArray
 * writes the header, aux headers, payload and trailer in that order, choosing the plain or
 * encrypted payload by EncryptionSerializationReq. _populateTelegramFromBytes reverses this and
 * verifies the check byte before it reads the body. Reply helpers derive ack and time-reply
 * telegrams with the SAPs swapped.
 */
package com.belrarix.amm.telegram;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one telegram's header fields and body parts. payload and encryptedPayload can both be set,
 * and the serialization mode decides which one is read.
 */
public class SmartAMMTelegram extends AbstractTelegramEncapsulation<SmartAMMTelegram> {
	private static Logger log = LoggerFactory.getLogger(SmartAMMTelegram.class);
	
	private static final long serialVersionUID = -5600496766338489397L;

	public static final int PROTOCOL_VERSION_3				= 3;
	public static final int PROTOCOL_VERSION_4				= 4;
	public static final int HEADER_LENGTH_VERSION_3			= 6;
	public static final int HEADER_LENGTH_VERSION_4			= 7;
	public static final int TELEGRAM_NUMBER_MIN				= 1;
	public static final int TELEGRAM_NUMBER_MAX				= 255;
	public static final int TELEGRAM_MAX_LENGTH_VERSION_3	= 140;
	private static final long SEC_FROM1970_TO_2000 			= 946684800L; //Seconds from 1970 Jan. 1. to 2000 Jan. 1. 
	/**
	 * Marks that no Timestamp aux header value was read or set; getTimestampMillis passes it
	 * through as -1 and getTimestamp returns null for it.
	 */
	private static final long INVALID_TIMESTAMP = -1;
	
	public static int GENERIC_SAP_ID = 0xFC; 

	/**
	 * Three-bit telegram type carried in bits 3 to 5 of the options byte. Every value from 0 to 7
	 * has a constant, so decoding from the options byte always finds one.
	 */
	public enum TelegramType {
		Message 	(0x0),
		Ack 		(0x1),
		Id 			(0x2),
		TimeRequest	(0x3),
		TimeReply	(0x4),
		Control		(0x5),
		Unused6		(0x6),
		Unused7		(0x7);
		
		int value;
		
		TelegramType(int _value) {
			value = _value;
		}
		
		public int value() {
			return value;
		}
		
		private static HashMap<Integer, TelegramType> knownValues;
		/**
		 * Builds the map from value to constant on the first call. The method is synchronized so
		 * that concurrent first calls neither build the map twice nor read a partly filled one. A
		 * value with no constant, such as 9, falls back to Unused7.
		 */
		public static synchronized TelegramType get(int value) {
			if(knownValues == null) {
				knownValues = new HashMap<Integer, TelegramType>();
				
				for(TelegramType i : TelegramType.values()) {
					knownValues.put(i.value, i);
				}
			}
			
			return (knownValues.containsKey(value)) ? knownValues.get(value) : Unused7;
		}
	};
	
	private int telegramNumber;
	private int versionNumber;
	private TelegramType telegramType;
	private boolean ackRequired;
	private boolean auxHeaderIncluded;
	private int destinationSAP;
	private int sourceSAP;
	private byte headerFCS;
	/**
	 * Plain payload; it may be null while encryptedPayload holds the received body.
	 */
	private byte[] payload;
	/**
	 * Body bytes as received, stored when an encrypting aux header was present or when the aux
	 * chain could not be parsed.
	 */
	private byte[] encryptedPayload;
	/**
	 * Aux header types in wire order; their header and trailer lengths feed the body length and
	 * therefore the check byte.
	 */
	private AuxHeaderType[] auxHeaders;
	private long encryptionFrameCounter;
	private byte[] encryptionMAC;
	private byte[] auxRemoteHostId;
	/**
	 * Seconds on the epoch that SEC_FROM1970_TO_2000 shifts to Unix time.
	 */
	private long timestamp = INVALID_TIMESTAMP;
	
	public SmartAMMTelegram() {
		this (TelegramType.Message);
	}
	
	/**
	 * Starts as a version 3 telegram with both SAPs zero, number 0 and no body, and computes the
	 * check byte for that state.
	 */
	public SmartAMMTelegram(TelegramType t) {
		versionNumber = PROTOCOL_VERSION_3;
		telegramType = t;
		updateHeaderFCS();
	}
	
	/**
	 * Decodes an options byte: bits 0 to 2 hold the version, bits 3 to 5 the type, bit 6 the ack
	 * flag and bit 7 the aux flag. For example, 0xC3 gives version 3, type Message, ack required
	 * and aux headers included. A version other than 3 or 4 returns false after versionNumber has
	 * already been overwritten, and type and flags are left untouched.
	 */
	public boolean parseOptions(int options) {
		versionNumber = (options & 0x7);
		if ((versionNumber != PROTOCOL_VERSION_3)&&
			(versionNumber != PROTOCOL_VERSION_4)) {
			return false;
		}
		telegramType = TelegramType.get((options >> 3) & 0x7);
		ackRequired = ((options & 0x40) != 0);
		auxHeaderIncluded = ((options & 0x80) != 0);
		updateHeaderFCS();
		return true;
	}
	
	/**
	 * Must run after any change to the options, the SAPs or the body length, because all of them
	 * feed the check byte.
	 */
	private void updateHeaderFCS() {
		headerFCS = calcHeaderFCS(payloadAndAuxHeadersLength());
	}
	
	/**
	 * XORs the options, both SAPs and the high and low bytes of the length; only the low 16 bits
	 * of the length count. Example: options 0x43, destination 0x10, source 0x20 and length 5 give
	 * 0x43^0x10^0x20^0x00^0x05 = 0x76.
	 */
	private byte calcHeaderFCS(int payloadLength) {
		return (byte) (getOptions()^destinationSAP^sourceSAP^((payloadLength&0xFF00)>>8)^(payloadLength&0x00FF)); 
	}
	
	/**
	 * Inverse of parseOptions; a type value is at most 7, so the shift stays within bits 3 to 5.
	 */
	public byte getOptions() {
		byte options = (byte) ((byte)versionNumber | (byte)(telegramType.value() << 3));
		if (ackRequired) options |= 0x40;
		if (auxHeaderIncluded) options |= 0x80;
		return options;
	}
	
	/**
	 * Version 3 carries the body length in one byte, so switching to it is refused when payload,
	 * aux headers and trailer together exceed 140 bytes.
	 */
	public boolean setVersionNumber(int v) {
		if ((v != PROTOCOL_VERSION_3)&&
			(v != PROTOCOL_VERSION_4)) {
			return false;
		}
		if ((v == PROTOCOL_VERSION_3)&&
			(payloadAndAuxHeadersLength() > TELEGRAM_MAX_LENGTH_VERSION_3)) {
			return false;
		}
		versionNumber = v;
		updateHeaderFCS();
		return true;
	}
	
	/**
	 * Defaults to preferring the plain payload over the encrypted one.
	 */
	public static boolean insertTelegramIntoByteArray(SmartAMMTelegram t, byte[] buffer, int start) {		
		return insertTelegramIntoByteArray(t, buffer, start, EncryptionSerializationReq.UnencryptedIfPossible);
	}
	
	/**
	 * Writes the whole telegram at start and returns false on any failure; after a failure the
	 * buffer may already hold a partial telegram. The space check uses getLength, so there must be
	 * room for the header plus the full body.
	 */
	public static boolean insertTelegramIntoByteArray(SmartAMMTelegram t, byte[] buffer, int start, EncryptionSerializationReq cryptoReq) {
		if ((buffer == null)||(t == null)||(buffer.length - start) < t.getLength()) {
			log.warn("Cannot insert telegrams into byte array. Length does not match");
			return false;
		}

		//Creating byte array
		int pos = start;
		buffer[pos++] = (byte)t.telegramNumber;
		buffer[pos++] = t.getOptions();
		buffer[pos++] = (byte)t.destinationSAP;
		buffer[pos++] = (byte)t.sourceSAP;
		// Counts the payload, each aux header with its type byte and the trailers, but not the
		// header itself.
		int len = t.payloadAndAuxHeadersLength();
		
		// Version 3 writes only the low byte of len; version 4 writes two bytes.
		if(t.getVersion() == PROTOCOL_VERSION_3) {
			buffer[pos++] = (byte)len;
		} else {
			Tools.insertIntAsBytes(len, buffer, pos, 2, false);
			pos += 2;
		}
		buffer[pos++] = t.headerFCS;
		// ForEncryption needs an encryption aux header added beforehand, for example by
		// addEncryptionHeader.
		if((cryptoReq == EncryptionSerializationReq.ForEncryption) && !t.hasEncryptionHeader()) {
			//This is an error. If we need to encrypt, we should already have the headers, first
			return false;
		}
		
		// Aux headers are written only when the options flag is set; an empty list only logs and
		// then continues with the payload.
		if(t.auxHeaderIncluded) {
			if(t.auxHeaders == null || t.auxHeaders.length == 0) {
				log.debug("Aux headers set to be included, but no aux header types are set");
			} else {
				for(int i=0;i<t.auxHeaders.length;++i) {
					// The last header's type byte has its high bit clear and all others have it
					// set, which is how a reader finds the end of the chain.
					boolean isLast = (i == (t.auxHeaders.length - 1));
					
					int newPos;
					// insertAuxHeaderIntoByteArray returns pos unchanged on failure.
					if ((newPos = t.insertAuxHeaderIntoByteArray(buffer, pos, t.auxHeaders[i], cryptoReq, isLast))==pos) {
						log.error("Failed setting aux header for type {}", t.auxHeaders[i]);
						return false;
					} else pos = newPos;
				}
			}
		}
		int newPos;
		// When the mode finds no payload, nothing is written and pos stays the same.
		pos = t.insertPayloadIntoByteArray(buffer, pos, cryptoReq);
		
		// The first aux type with a non-zero trailer length gets its trailer written after the
		// payload; a second such type fails the whole write.
		if (t.auxHeaders != null && t.auxHeaders.length > 0) {
			boolean trailerSet = false;
			for (AuxHeaderType ahType : t.auxHeaders) {
				if (ahType.getTrailerLength() > 0) {
					if (!trailerSet) {
						if ((newPos = t.insertAuxTrailerIntoByteArray(buffer, pos, ahType)) == pos) {
							log.error("Failed setting aux trailer for type {}", ahType);
							return false;
						} else {
							pos = newPos;
							trailerSet = true;
						}
							
					} else {
						log.warn("Only one trailer supported. Cannot set trailer for type {}", ahType);
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Picks which body to copy. NotDecrypted prefers encryptedPayload, UnencryptedIfPossible
	 * prefers the plain payload, and StrictUnencrypted and ForEncryption use only the plain one.
	 * Returns the position after the copied bytes, or pos when nothing was copied.
	 */
	private int insertPayloadIntoByteArray(byte[] buffer, int pos, EncryptionSerializationReq r) {
		byte[] payload = null;
		
		switch (r) {
		case NotDecrypted: {
			payload = (encryptedPayload != null) ? encryptedPayload : this.payload;
			break;
		}
		
		case UnencryptedIfPossible: {
			payload = (this.payload != null) ? this.payload : encryptedPayload; 
			break;
		}
		
		case StrictUnencrypted:
		case ForEncryption: {
			payload = this.payload;
			break;
		}
		
		default: {
			log.error("Unknown cryto req {}", r);
			payload = null;
			break;
		}
		}
		
		if (payload != null && payload.length > 0) {
			System.arraycopy(payload, 0, buffer, pos, payload.length);
			pos += payload.length;
		}
		return pos;
	}
	
	/**
	 * Writes one type byte plus the header content and returns the position after them, or pos
	 * when the header can't be written. The mode first decides which encryption type value goes on
	 * the wire and whether the payload that value implies exists.
	 */
	private int insertAuxHeaderIntoByteArray(byte[]buffer, int pos, AuxHeaderType ahType, EncryptionSerializationReq r, boolean isLast) {
		int rPos = pos;
		boolean contentSet = true;
		
		switch (r) {
		case NotDecrypted:
		case ForEncryption: {
			// The encrypted forms always write AES128Encryption. With a non-empty body,
			// NotDecrypted needs the encrypted bytes and ForEncryption needs the plain ones.
			if (ahType == AuxHeaderType.AES128Encryption_Decrypted) ahType = AuxHeaderType.AES128Encryption; 
			if (ahType == AuxHeaderType.AES128Encryption && payloadLength() > 0) {
				contentSet = (r == EncryptionSerializationReq.NotDecrypted) ? (encryptedPayload != null) : (payload != null);
			}
			break;
		}
		
		case StrictUnencrypted: {
			// Strict plain output marks an encryption header as decrypted and requires the plain
			// payload to be present.
			if (ahType == AuxHeaderType.AES128Encryption && payloadLength() > 0) ahType = AuxHeaderType.AES128Encryption_Decrypted;
			if (ahType == AuxHeaderType.AES128Encryption_Decrypted) {
				contentSet = (payload != null);
			}
			break;
		}
		
		case UnencryptedIfPossible: {
			// Switches to the decrypted marker only when a plain payload exists; otherwise the
			// encrypted marker stays.
			if (ahType == AuxHeaderType.AES128Encryption && payload != null) ahType = AuxHeaderType.AES128Encryption_Decrypted;
			break;
		}
		
		default: { 
			log.error("Unknown cryto req {}", r);
			contentSet = false;
			break;
		}
		}
		
		if(contentSet) {
			// The high bit flags that another aux header follows, and the low bits carry the type
			// value.
			buffer[rPos++] = (byte) (ahType.value() | (isLast ? 0 : 0x80));
			switch(ahType) {
				case Timestamp: {
					Tools.insertLongAsBytes(timestamp, buffer, rPos, ahType.getHeaderLength(), false);
					break;
				}
				
				case Id: {
					// Written only when the stored id has exactly the header length; otherwise pos
					// comes back unchanged even though the type byte has already been placed.
					if (auxRemoteHostId == null || auxRemoteHostId.length != ahType.getHeaderLength()) {
						log.warn("Failed inserting aux remote host id");
						contentSet = false;
					} else {
						System.arraycopy(auxRemoteHostId, 0, buffer, rPos, ahType.getHeaderLength());
					}
					break;
				}
				
				case AES128Authentication:
				case AES128Encryption:
				case AES128Encryption_Decrypted: {
					// All three AES types carry the frame counter in their header bytes.
					Tools.insertLongAsBytes(encryptionFrameCounter, buffer, rPos, ahType.getHeaderLength(), false);
					break;
				}
				
				default: {
					log.error("Unknown header type {}", ahType);
					contentSet = false;
					break;
				}
			}
		}
		if (contentSet) {
			rPos += ahType.getHeaderLength();
		}
		return contentSet ? rPos : pos;
	}
	
	/**
	 * Copies the stored MAC and returns the position after the trailer. When no MAC of the
	 * compared size is stored, or the type has no case here, pos comes back unchanged and the
	 * caller treats that as failure.
	 */
	private int insertAuxTrailerIntoByteArray(byte[] buffer, int pos, AuxHeaderType ahType) {
		int rPos = pos;		
		switch (ahType) {
		case AES128Encryption:
		case AES128Encryption_Decrypted:
		case AES128Authentication: {
			if (encryptionMAC != null && encryptionMAC.length == ahType.getHeaderLength()) {
				System.arraycopy(encryptionMAC, 0, buffer, rPos, ahType.getHeaderLength());
				rPos += ahType.getTrailerLength();
			}
			break;
		}
		
		default: {
			//Nothing to do for now
		}
		}
		
		return rPos;
	}
	
	/**
	 * Reads from index 0 up to the end of the array.
	 */
	public static DeserializationResult populateTelegramFromBytes(SmartAMMTelegram t, byte[] b) {
		return populateTelegramFromBytes(t, b, 0, b.length);
	}

	/**
	 * Reads from position up to the end of the array.
	 */
	public static DeserializationResult populateTelegramFromBytes(SmartAMMTelegram t, byte[] b, int position) {
		return populateTelegramFromBytes(t, b, position, b.length);
	}

	/**
	 * length is an end index into b, not a byte count; the checks compare it with position plus
	 * the header and body sizes. Only results other than Ok, TelegramFragmentedError and
	 * BufferLengthError are logged as warnings.
	 */
	public static DeserializationResult populateTelegramFromBytes(SmartAMMTelegram t, byte[] b, int position, int length) {
		DeserializationResult result = _populateTelegramFromBytes(t, b, position, length);
		
		if(result != DeserializationResult.Ok && 
				result != DeserializationResult.TelegramFragmentedError && 
				result != DeserializationResult.BufferLengthError) {
			log.warn("Failed deserializing SmartAMMTelegram. Got error: {}", result);
		}
		
		return result;
	}
	
	/**
	 * Parses the header and then the body into t. It returns ArgumentError, BufferLengthError for
	 * an incomplete header, OtherError for a bad version or check byte, TelegramFragmentedError
	 * for an incomplete body, or Ok. Fields of t are written as parsing proceeds, so after an
	 * error t may hold a partly updated header.
	 */
	private static DeserializationResult _populateTelegramFromBytes(SmartAMMTelegram t, byte[] b, int position, int length) {
		// position == length means an empty range.
		if ((t == null)||(b == null)||(b.length == 0)||(position < 0)||
			(length > b.length)||(position == length)) {
			return DeserializationResult.ArgumentError;
		}
		//Telegram number and options are needed before the header length is known
		DeserializationResult result = ((b != null)&&(length >= position+2)) ?  DeserializationResult.Ok : DeserializationResult.BufferLengthError;
		if(result == DeserializationResult.Ok) {
			int pos = position;
			t.telegramNumber = Tools.uByteToInt(b[pos++]);
			if(!t.parseOptions(Tools.uByteToInt(b[pos++]))) {
				return DeserializationResult.OtherError;
			}
			// The header length depends on the version just parsed: 6 bytes for version 3 and 7
			// for version 4.
			if(length < position+t.getHeaderLength()) {
				return DeserializationResult.BufferLengthError;
			}
			t.destinationSAP = Tools.uByteToInt(b[pos++]);
			t.sourceSAP = Tools.uByteToInt(b[pos++]);
			
			int payLoadLength;
			if(t.getVersion() == PROTOCOL_VERSION_3) {
				payLoadLength = Tools.uByteToInt(b[pos++]);
			} else {
				payLoadLength = Tools.getIntFromBytes(b, pos, 2, false);
				pos+=2;				
			}
			
			// The check byte is recomputed from the received fields and stored before the
			// comparison, so after a mismatch t holds the computed value, not the received one.
			t.headerFCS = t.calcHeaderFCS(payLoadLength);
			if(t.headerFCS != b[pos++]) {
				//Checksum error
				log.debug("Checksum error!");
				return DeserializationResult.OtherError;
			}
			// Example: with position 0 and version 3 the body starts at index 6, so an end of 20
			// leaves 14 bytes and a length of 15 gives TelegramFragmentedError. Bytes beyond the
			// announced length are ignored.
			if((length - pos) < payLoadLength) {
				return DeserializationResult.TelegramFragmentedError;
			}
			if(payLoadLength > 0) {
				if(t.auxHeaderIncluded) {
					// If the aux chain can't be parsed, the whole body, aux bytes included, is
					// kept as encryptedPayload and Ok is still returned.
					if(!t.setAuxHeadersAndPayloadFromBytes(b, pos, payLoadLength)) {
						t.setEncryptedPayload(b, pos, payLoadLength);
					}
				} else {
					t.payload(b, pos, payLoadLength);
				}
			}
		}
		return result;
	}
	
	/**
	 * Walks the chained aux headers at the start of the body and stores their values. It takes at
	 * most one trailer from the end of the body, then stores the rest as the plain or encrypted
	 * payload. Here length is the body length and auxHLength counts the bytes used from the front.
	 * On failure auxHeaders is not replaced, but fields such as timestamp or encryptionMAC may
	 * already be set.
	 */
	private boolean setAuxHeadersAndPayloadFromBytes(byte[] buffer, int pos, int length) {
		boolean keepChecking = true;
		int auxHLength = 0;
		boolean trailerSet = false;
		boolean encrypted = false;
		
		List<AuxHeaderType> types = new ArrayList<>(1);
		
		while(keepChecking) {
			keepChecking = false;
			// At least one byte must remain for the next type byte.
			if(length - auxHLength < 1) {
				log.warn("Cannot set aux header. pos >= length: {}>={}", pos + auxHLength, length - auxHLength);
				return false;
			}
			
			//The high bit tells that another aux header follows
			byte ahByte = buffer[pos+auxHLength];
			keepChecking = (ahByte & 0x80) > 0;
			// The type comes from the low seven bits.
			AuxHeaderType ahType = AuxHeaderType.valueOf(Tools.uByteToInt(ahByte) & 0x7F);
			++auxHLength;
			
			int auxPos = pos + auxHLength;
			// setAuxHeader gets the bytes left in the body. A header length of zero also returns
			// auxPos unchanged, which this method treats as failure.
			int newAuxPos = setAuxHeader(buffer, auxPos, length - auxHLength, ahType);
			if (newAuxPos == auxPos) {
				log.warn("Failed setting aux header for type {}", ahType);
				return false;
			}
			
			auxHLength += (newAuxPos - auxPos);
			auxPos = newAuxPos;
			
			// The trailer length is subtracted from length so that the payload stops before the
			// MAC. Example: a 30-byte body with one 9-byte header (type byte plus 8) and a 4-byte
			// trailer leaves 30 - 4 - 9 = 17 payload bytes.
			if(ahType.getTrailerLength() > 0) {
				if (!trailerSet) {
					int trailerLen = setAuxTrailer(buffer, auxPos, length - auxHLength, ahType);
					if(trailerLen == 0) {
						log.warn("Failed setting aux trailer for type {}", ahType);
						return false;
					} else {
						//The trailer is taken from the end, so only the remaining length shrinks
						length -= trailerLen;
						trailerSet = true;
					}
				} else {
					log.warn("Only one trailer supported. Cannot set trailer for type {}", ahType);
					return false;
				}
				
			}
			types.add(ahType);				
			
			// Once any header marks the payload as encrypted, the body is stored as
			// encryptedPayload.
			if(!encrypted) {
				encrypted = ahType.isEncryptedPayload();
			}
		}
		
		auxHeaders = new AuxHeaderType[types.size()];
		types.toArray(auxHeaders);
		
		// With no bytes left, both payload fields keep their previous values.
		int plLen = length - auxHLength;
		pos+=auxHLength;
		if(plLen > 0) {
			if(encrypted) {
				setEncryptedPayload(buffer, pos, plLen);
			} else {
				payload(buffer, pos, plLen);
			}			
		}
		
		return true;
	}
	
	private int setAuxHeader(byte[] buffer, int pos, int length, AuxHeaderType ahType) {
		// At least the header size must remain; a header may end the body. With fewer, pos comes
		// back unchanged, and the caller reads that as failure. Types with no case here still
		// advance by their header length without storing anything.
		if(length >= ahType.getHeaderLength()) {
			switch(ahType) {
				case Timestamp : {
					timestamp = Tools.getLongFromBytes(buffer, pos, ahType.getHeaderLength(), false);
					break;
				}
				
				case Id : {
					auxRemoteHostId = new byte[ahType.getHeaderLength()];
					System.arraycopy(buffer, pos, auxRemoteHostId, 0, ahType.getHeaderLength());
					break;
				}
	
				case AES128Authentication:
				case AES128Encryption:
				case AES128Encryption_Decrypted: {
					encryptionFrameCounter = Tools.getLongFromBytes(buffer, pos, ahType.getHeaderLength(), false);
					break;
				}
				
				default :
					break;
			}
			pos += ahType.getHeaderLength(); 
		}
		return pos;
		
	}
	
	/**
	 * Copies the MAC from the last bytes of the range, which ends where the body ends, and returns
	 * the trailer length. It returns 0 when the range is shorter than the trailer. Types with no
	 * case here return their trailer length without storing anything.
	 */
	private int setAuxTrailer(byte[] buffer, int pos, int length, AuxHeaderType ahType) {
		if(length < ahType.getTrailerLength()) return 0;
		
		switch(ahType) {
			case AES128Encryption:
			case AES128Encryption_Decrypted:
			case AES128Authentication: {
				encryptionMAC = new byte[ahType.getTrailerLength()];
				System.arraycopy(buffer, pos + length - ahType.getTrailerLength(), encryptionMAC, 0, ahType.getTrailerLength());
				break;
			}
			
			default : {
				//nothing to do
				break;
			}
		}
		return ahType.getTrailerLength();
	}
	
	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] payload() {
		return payload;
	}
	
	/**
	 * Sizes the payload from byteCount and lets b fill it; a null b leaves the payload unchanged
	 * and returns false.
	 */
	public boolean payload(IByteSerializable b) {
		boolean result = (b != null);
		if(result) {
			payload = new byte[b.byteCount()];
			result = b.insertAsBytes(payload, 0);
		}
		updateHeaderFCS();
		return result;
	}
	
	/**
	 * Stores the given array without copying it, so later changes to that array change the
	 * payload. The check byte reflects the array's length as of this call.
	 */
	public void setPayloadRef(byte[] ref) {
		payload = ref;
		updateHeaderFCS();
	}
	
	public void payload(byte[] b) {
		if(b != null) payload(b, 0, b.length);
	}
	
	/**
	 * Copies length bytes starting at pos. A null input, a negative length or a range that runs
	 * past the end of the array is silently ignored.
	 */
	public void payload(byte[] b, int pos, int length) {
		if((b == null)||(b.length < pos + length)||(length < 0)) return;
		payload = new byte[length];
		System.arraycopy(b, pos, payload, 0, length);
		updateHeaderFCS();
	}
	
	public void setEncryptedPayload(byte[] b, int pos, int length) {
		if((b == null)||(b.length < pos + length)||(length < 0)) return;
		encryptedPayload = new byte[length];
		System.arraycopy(b, pos, encryptedPayload, 0, length);
		updateHeaderFCS();
	}
	
	/**
	 * The size is not checked here; insertAuxTrailerIntoByteArray writes the MAC only when its
	 * size matches.
	 */
	public void setEncryptionMAC(byte[] b, int pos, int length) {
		if((b == null)||(b.length < pos + length)||(length < 0)) return;
		encryptionMAC = new byte[length];
		System.arraycopy(b, pos, encryptionMAC, 0, length);
		updateHeaderFCS();
	}
	
	public byte[] getEncryptionMAC() {
		return encryptionMAC;
	}
	
	/**
	 * Shifts the stored seconds to Unix time and scales them to milliseconds; for example, a
	 * stored 0 gives 946684800000.
	 */
	public long getTimestampMillis() {
		return (timestamp == INVALID_TIMESTAMP) ? INVALID_TIMESTAMP : ((timestamp + SEC_FROM1970_TO_2000)*1000);
	}
	
	public Date getTimestamp() {
		return (timestamp == INVALID_TIMESTAMP) ? null : new Date(getTimestampMillis());
	}
	
	/**
	 * The plain length wins when it is non-zero, so once a plain payload is set its size decides
	 * the length field.
	 */
	public int payloadLength() {
		return unencryptedPayloadLength() > 0 ? unencryptedPayloadLength() : encryptedPayloadLength();
	}
	
	private int unencryptedPayloadLength() {
		return payload == null ? 0 : payload.length;
	}
	
	private int encryptedPayloadLength() {
		return encryptedPayload == null ? 0 : encryptedPayload.length;
	}
	
	/**
	 * Example: two headers with header lengths 4 and 6 add up to 12 bytes.
	 */
	public int auxHeadersLength() {
		int rval = 0;
		if(auxHeaders != null) {			
			for(AuxHeaderType i : auxHeaders) {
				//Type byte is added to the header length
				rval += i.getHeaderLength() + 1;
			}
		}
		return rval;
	}
	
	public int auxTrailersLength() {
		int rval = 0;
		
		if(auxHeaders != null) {
			for(AuxHeaderType i : auxHeaders) {
				rval += i.getTrailerLength();
			}
		}
		return rval;
	}
	
	/**
	 * Body length as written into the header's length field.
	 */
	private int payloadAndAuxHeadersLength(){
		return 0 + payloadLength() + auxHeadersLength() + auxTrailersLength();
	}
	
	public long getEncryptionFrameCounter() {
		return encryptionFrameCounter;
	}
	
	/**
	 * Returns null when there is no encryption header; otherwise returns the counter in as many
	 * bytes as that header type holds.
	 */
	public byte[] getEncryptionFrameCounterBytes() {
		AuxHeaderType type = getEncryptionHeaderType();
		if (type == AuxHeaderType.Unknown) return null;
		byte[] rval = new byte[type.getHeaderLength()];
		Tools.insertLongAsBytes(encryptionFrameCounter, rval, 0, rval.length, false);
		return rval;
	}
	
	public boolean hasEncryptionHeader() {
		return getEncryptionHeaderType() != AuxHeaderType.Unknown;
	}
	
	public AuxHeaderType getEncryptionHeaderType() {
		return getEncryptionHeaderType(true);
	}

	/**
	 * Returns the first aux header whose type is an encryption header. With
	 * reportDecryptedAsEncrypted, the decrypted marker is reported as AES128Encryption, so callers
	 * treat both forms alike.
	 */
	public AuxHeaderType getEncryptionHeaderType(boolean reportDecryptedAsEncrypted) {
		if(auxHeaders != null) {
			for(AuxHeaderType t : auxHeaders) {
				if(t.isEncryptionHeader()) {
					if((t == AuxHeaderType.AES128Encryption_Decrypted) && reportDecryptedAsEncrypted) t = AuxHeaderType.AES128Encryption;
					return t;
				}
			}
		}
		return AuxHeaderType.Unknown;
	}
	
	/**
	 * Adds ahType when no encryption header exists; when the same type exists, which includes the
	 * decrypted marker for AES128Encryption, only the counter is refreshed. In both cases the MAC
	 * becomes a zero-filled array of the trailer length and the aux flag is set. A different
	 * encryption type already present returns false and changes nothing.
	 */
	public boolean addEncryptionHeader(AuxHeaderType ahType, long frameCnt) {
		AuxHeaderType type = getEncryptionHeaderType();
		if(type.equals(AuxHeaderType.Unknown) || type.equals(ahType)) {
			if(type == AuxHeaderType.Unknown) {
				if(auxHeaders == null) {
					auxHeaders = new AuxHeaderType[1];
				} else {
					auxHeaders = Arrays.copyOf(auxHeaders, auxHeaders.length + 1);
				}
				auxHeaders[auxHeaders.length-1] = ahType;
			}
			encryptionFrameCounter = frameCnt;
			encryptionMAC = new byte[ahType.getTrailerLength()];
			auxHeaderIncluded = true;
			updateHeaderFCS();
			
			return true;
		} else {
			return false;
		}
		
	}

	@Override
	public int getHeaderLength() { 
		// 6 bytes for version 3 and 7 for any other version.
		return (getVersion() == PROTOCOL_VERSION_3) ? HEADER_LENGTH_VERSION_3 : HEADER_LENGTH_VERSION_4;
	}

	@Override
	public int getLength() {
		// Example: version 3 with no aux headers and a 10-byte payload gives 16.
		return getHeaderLength() + payloadAndAuxHeadersLength();
	}

	/**
	 * @return destinationSAP SAPs are used to identify individual  applications as the source or destination of a TPDU
	 */
	public int destinationSAP() {
		return destinationSAP;
	}

	public byte getHeaderFCS() {
		return headerFCS;
	}
	
	/**
		 * Sets destinationSAP  SAPs are used to identify individual  applications as the source or destination of a TPDU. 
		 *  
		 * @param destinationSAP the destinationSAP to set (0 - 0xFF)
		 */
	public void destinationSAP(int destinationSAP) {
		// The range check keeps the SAP within the single byte it occupies in the header.
		if(destinationSAP <= 255 && destinationSAP >= 0) {
			this.destinationSAP = destinationSAP;
			updateHeaderFCS();
		} else {
			throw new IllegalArgumentException("Destination SAP out of range (0 - 0xFF");
		}
	}

	/**
	 * @return SAPs are used to identify individual  applications as the source or destination of a TPDU
	 */
	public int sourceSAP() {
		return sourceSAP;
	}

	/**
	 * Sets sourceSAP  SAPs are used to identify individual  applications as the source or destination of a TPDU. 
	 * Valid range is 0 - 0xFF.
	 */
	public void sourceSAP(int sourceSAP) {
		if(sourceSAP <= 255 && sourceSAP >= 0) {
			this.sourceSAP = sourceSAP;
			updateHeaderFCS();
		} else {
			throw new IllegalArgumentException("Source SAP out of range (0 - 0xFF");
		}
	}

	/**
	 * Is delivery of the telegram confirmed or not
	 */
	public boolean ackRequired() {
		return ackRequired;
	}

	/**
	 * Sets ackRequired - can be true or false
	 */
	public void ackRequired(boolean ackRequired) {
		this.ackRequired = ackRequired;
		updateHeaderFCS();
	}

	/**
	 * @return the telegramNumber
	 */
	@Override
	public int getTelegramNumber() {
		return telegramNumber;
	}

	@Override protected void _setTelegramNumber(int number) {
		// The number does not feed the check byte, so no recompute is needed here.
		telegramNumber = number;
	
	}

	/**
	 * Telegram type
	 */
	public TelegramType type() {
		return telegramType;
	}

	/**
	 * Sets telegram type
	 */
	public void type(TelegramType type) {
		telegramType = type;
		updateHeaderFCS();
	}

	@Override
	public int getMaxTelegramNumber() { return TELEGRAM_NUMBER_MAX; }

	@Override
	public int getMinTelegramNumber() { return TELEGRAM_NUMBER_MIN; }

	@Override
	public boolean insertAsBytes(byte[] buffer, int start, EncryptionSerializationReq expected) {
		return insertTelegramIntoByteArray(this, buffer, start, expected);
	}

	@Override
	public AMMTelegramType getType() {
		// Maps to the transport type: TimeRequest becomes Ping and TimeReply counts as Ack; Id,
		// Control and the unused types become Unknown.
		AMMTelegramType rval;
		
		switch(telegramType) {
			case Ack : {
				rval = AMMTelegramType.Ack;
				break;
			}
			
			case Message : {
				rval = AMMTelegramType.Message;
				break;
			}
			
			case TimeRequest : {
				rval = AMMTelegramType.Ping;
				break;				
			}
			
			case TimeReply:{
				rval = AMMTelegramType.Ack;
				break;
			}
			
			case Id:
			case Control :
			default : {
				rval = AMMTelegramType.Unknown;
				break;
			}
		}
		return rval;
	}

	@Override
	public boolean isDeliveryStatusRequired() {
		return ackRequired();
	}

	@Override
	public DeserializationResult setFromBytes(byte[] buffer, int start, int end) {
		// end is passed on as the end index, which the length parameter of
		// populateTelegramFromBytes expects.
		return populateTelegramFromBytes(this, buffer, start, end);
	}

	@Override
	public String getRemoteHostId() {
		// Hex of the plain payload in reversed byte order, given only for Id telegrams that have a
		// plain payload.
		return hasRemoteHostId() ? Tools.toReversedHexString(payload ) : null;
	}

	@Override
	public boolean hasRemoteHostId() {
		return (TelegramType.Id == telegramType) && unencryptedPayloadLength() > 0;
	}

	@Override
	public String toString() {
		return toString(", ");
	}
	
	
	
	public String toString(String delimiter) {
	    // Arguments are positional, and %1$s is the delimiter between fields. Payload len shows
	    // the body length including aux headers and trailers. The payload hex prefers the plain
	    // bytes over the encrypted ones.
	    return String.format("SmartAMM V%2$s telegram%1$sNumber: %3$s%1$sType: %4$s%1$sAck req: %5$s%1$sAux Header Included: %6$s%1$sDest. SAP: 0x%7$02X%1$sSrc. SAP: 0x%8$02X%1$sPayload len: %9$s%1$sFCS: 0x%10$X%1$s%11$sPayload: %12$s",
	    		delimiter,
	    		versionNumber,
	    		telegramNumber,
	    		telegramType,
	    		Tools.booleanToYesNo(ackRequired),
	    		Tools.booleanToYesNo(auxHeaderIncluded),
	    		destinationSAP,
	    		sourceSAP,
	    		payloadAndAuxHeadersLength(),
	    		headerFCS,
	    		auxHeaderString(),
	    		payload != null ? Tools.toHexString(payload) : (encryptedPayload != null) ? Tools.toHexString(encryptedPayload) : "n/a"
	    		);
	}
	
	private String auxHeaderString() {
		// Empty when no aux types are set; every entry ends with a comma separator, the last one
		// included.
		if(auxHeaders == null) return "";
		
		StringBuilder rval = new StringBuilder();
		rval.append("Aux Header(s): ");
		for(AuxHeaderType i : auxHeaders) {
			rval.append(i).append("{");
			switch(i) {
				case Id: {
					rval.append(Tools.toHexString(auxRemoteHostId));
					break;
				}
					
				case Timestamp: {
					rval.append(getTimestamp());
					break;
				}
					
				case AES128Authentication: 
				case AES128Encryption: 
				case AES128Encryption_Decrypted: {
					rval.append("Frame Cnt: ").append(encryptionFrameCounter);
					rval.append(", MAC: ").append(Tools.toHexString(encryptionMAC));
					break;
				}
					
				default : break;
			}			
			rval.append("}, ");
		}
		
		return rval.toString();
	}

	@Override
	public SmartAMMTelegram getAck() {
		SmartAMMTelegram rval;
		if(type() == TelegramType.TimeRequest) {
			rval = getTimeReply();
		} else {
			rval = getReplyTelegram();
			rval.telegramType = TelegramType.Ack;
			rval.updateHeaderFCS();
		}
		return rval;
	}

	/**
	 * Returns null unless this is a TimeRequest. The reply payload has 5 bytes: byte 0 stays zero
	 * and bytes 1 to 4 take System.currentTimeMillis()/1000 as a four-byte value.
	 */
	public SmartAMMTelegram getTimeReply() {
		SmartAMMTelegram rval = getReplyTelegram();
		if(type() == TelegramType.TimeRequest) {
			rval.telegramType = TelegramType.TimeReply;
			byte[] data = new byte[5];
			rval.payload(Tools.insertLongAsBytes(System.currentTimeMillis()/1000, data, 1, 4, false));
			rval.updateHeaderFCS();
		} else {
			rval = null;
		}
		
		return rval;
	}
	
	/**
	 * Copies the number and version and swaps the SAPs so the reply goes back to the sender. It
	 * carries no payload, aux headers or ack request, and it leaves the check byte stale, so
	 * callers must call updateHeaderFCS.
	 */
	private SmartAMMTelegram getReplyTelegram() {
		SmartAMMTelegram rval = new SmartAMMTelegram();
		rval.telegramNumber = telegramNumber;
		rval.versionNumber = versionNumber;
		rval.sourceSAP = destinationSAP;
		rval.destinationSAP = sourceSAP;
		rval.ackRequired = false;
		return rval;
	}

	@Override
	public int getVersion() {
		return versionNumber;
	}

	@Override
	public synchronized boolean _equals(Object other) {
		return ((other instanceof SmartAMMTelegram) && equals((SmartAMMTelegram)other));
	}

	/**
	 * Compares the header fields and the payload, but not the check byte, aux headers, frame
	 * counter or MAC.
	 */
	public synchronized boolean equals(SmartAMMTelegram other) {
		if (this == other) return true;
		
		return ((other != null) && 
				(telegramNumber == other.telegramNumber) &&
				(versionNumber == other.versionNumber) &&
				(telegramType == other.telegramType) &&
				(ackRequired == other.ackRequired) &&
				(auxHeaderIncluded == other.auxHeaderIncluded) &&
				(destinationSAP == other.destinationSAP) &&
				(sourceSAP == other.sourceSAP) && 
				equalsPayload(other));
	}
	
	/**
	 * Two telegrams whose bodies are both empty are equal. Otherwise the plain payloads are
	 * compared when this telegram has one, and the encrypted ones when it does not.
	 */
	private boolean equalsPayload(SmartAMMTelegram other) {
		if (payloadAndAuxHeadersLength() == 0 && other.payloadAndAuxHeadersLength() == 0) return true;
		
		return (payload != null) ? Tools.equalArrays(payload, other.payload) : Tools.equalArrays(encryptedPayload, other.encryptedPayload);
	}

	@Override
	public int byteCount() {
		// Header plus body, the same as getLength.
		return getLength();
	}
}
