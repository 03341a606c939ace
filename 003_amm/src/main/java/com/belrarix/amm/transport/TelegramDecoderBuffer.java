/*
 * Finds AMM telegrams in a byte buffer by reading each candidate's version from its second byte,
 * creating an instance of the class registered for that version and letting it deserialize itself.
 * init or add sets the array, position and limit. findNextTelegram moves position past each
 * decoded telegram, and remaining and remainder expose the unread bytes that add prepends to newly
 * read data.
 */
package com.belrarix.amm.transport;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation.DeserializationResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramDecoderBuffer {
	private static Logger log = LoggerFactory.getLogger(TelegramDecoderBuffer.class);
	
	/**
	 * Keyed by the low three bits of the version byte. Versions 3 and 4 both decode as
	 * SmartAMMTelegram, and the scan skips any version missing from this map.
	 */
	private static Map<Integer, Class<? extends AbstractTelegramEncapsulation<?>>> knownTelegramVersions =
			new HashMap<Integer, Class<? extends AbstractTelegramEncapsulation<?>>>();

	static {
		// this map must contain every single concrete implementation
		// of an AbstractTelegramEncapsulation.
		knownTelegramVersions.put(3, SmartAMMTelegram.class);
		knownTelegramVersions.put(4, SmartAMMTelegram.class);
	}
	
	/**
	 * Holds one instance per version across calls until it decodes Ok. At that point it is removed
	 * and handed to the caller, so the next telegram of that version gets a new object.
	 */
	private Map<Integer, AbstractTelegramEncapsulation<?>> tempTelegrams = new HashMap<Integer, AbstractTelegramEncapsulation<?>>();
	
	// the buffer
	private byte[] buffer;
	
	// the limit, or length, of the buffer
	private int limit;	
	
	// the position in the buffer we are currently analyzing
	private int position;
	
	// the original position of the buffer; stored for rewinding the buffer
	private int orgIndex;
	
	private boolean initOk = false;
	
	/**
	 * The telegram is null unless the result is Ok.
	 */
	public static class DecodeResult {
		private AbstractTelegramEncapsulation.DeserializationResult result;
		private AbstractTelegramEncapsulation<?> telegram;
		
		public DecodeResult(AbstractTelegramEncapsulation.DeserializationResult result, AbstractTelegramEncapsulation<?> telegram) {
			this.result(result);
			this.telegram(telegram);
		}

		void result(AbstractTelegramEncapsulation.DeserializationResult result) {
			this.result = result;
		}

		public AbstractTelegramEncapsulation.DeserializationResult result() {
			return result;
		}

		void telegram(AbstractTelegramEncapsulation<?> telegram) {
			this.telegram = telegram;
		}

		public AbstractTelegramEncapsulation<?> telegram() {
			return telegram;
		}
	}
	
	public TelegramDecoderBuffer() {
		// does nothing
	}
	
	public TelegramDecoderBuffer(byte[] buffer, int offset, int length) {
		this();
		init(buffer, offset, length);
	}

	public boolean init(byte[] buffer) {
		boolean initOk = (buffer != null);
		if(initOk) {
			initOk = init(buffer, 0, buffer.length);
		}
		
		return initOk;
	}
	
	/**
	 * length is stored as the absolute end index, not a count from offset: offset 4 with length 10
	 * gives remaining() of 6. The fields are assigned even when the check fails.
	 */
	public boolean init(byte[] buffer, int offset, int length) {
		this.buffer = buffer;
		this.limit = length;
		this.position = offset;
		this.orgIndex = this.position;

		this.initOk = (buffer != null && buffer.length > offset &&
				length <= buffer.length);
		
		return this.initOk;
	}
	
	public boolean initOk() {
		return this.initOk;
	}
	
	public boolean add(byte[] data) {
		boolean toReturn = (data != null);
		if(toReturn) {
			toReturn = add(data, data.length);
		}
		
		return toReturn;
	}

	/**
	 * With nothing unread, data simply replaces the buffer. Otherwise the unread tail is copied
	 * ahead of data: 3 unread bytes plus a length of 6 give a new array with limit 9, and orgIndex
	 * becomes 0.
	 */
	public boolean add(byte[] data, int length) {
		boolean toReturn = (data != null);
		if(toReturn) {
			int rem = this.remaining();
			if(this.buffer == null || this.buffer.length == 0 || rem == 0) {
				toReturn = this.init(data, 0, length);
			} else {
				byte[] arr = new byte[rem + data.length];
				System.arraycopy(this.buffer, this.position, arr, 0, rem);
				System.arraycopy(data, 0, arr, rem, data.length);
				
				toReturn = this.init(arr, 0, rem + length);				
			}
		}
		
		return toReturn;
	}
	
	public byte[] remainder() {
		byte[] toReturn = new byte[this.remaining()];
		if(toReturn.length > 0) {
			System.arraycopy(this.buffer, this.position, toReturn, 0, toReturn.length);
		}
		
		return toReturn;
	}
	
	public int remaining() {
		if(this.limit <= this.position) {
			return 0;
		}
		return this.limit - this.position;
	}
	
	public int limit() {
		return this.limit;
	}
	
	/**
	 * Scans and finds a telegram in the specified buffer from the mark point.
	 * 
	 * The buffer is set by calling Init.
	 * 
	 * @return the result of the scan together with the telegram found, if any.
	 */
	public DecodeResult findNextTelegram() {
		DecodeResult toReturn;
		AbstractTelegramEncapsulation.DeserializationResult deserializationResult;
		int ptr = this.position;
		AbstractTelegramEncapsulation<?> telegram = null;
		
		// An empty range gives EndOfBuffer without scanning. Otherwise OtherError is kept if no
		// known version is found.
		deserializationResult = this.position < this.limit ? DeserializationResult.OtherError : DeserializationResult.EndOfBuffer;
		
		if(this.buffer != null && deserializationResult != DeserializationResult.EndOfBuffer) {
			for (; ptr < this.limit; ptr++) {
				int telegramVersion = AbstractTelegramEncapsulation.getTelegramVersionFromBuffer(this.buffer, ptr, this.limit);
				
				// -1 means fewer than three bytes remain from ptr, which is too few to reach the
				// version byte.
				if (telegramVersion == -1) {
					deserializationResult = DeserializationResult.BufferLengthError;
					break;
				}
				
				// iterate through
				if (TelegramDecoderBuffer.knownTelegramVersions.containsKey(telegramVersion)) {
					if (!this.tempTelegrams.containsKey(telegramVersion)) {
						telegram = TelegramDecoderBuffer.instantiateTelegramForVersion(telegramVersion);
						if (telegram != null) {
							this.tempTelegrams.put(telegramVersion, telegram);
							telegram = null;
						}
						// Position moves to the candidate start only when an instance is created
						// here, which drops the bytes skipped before it.
						this.position = ptr < this.limit ? ptr : this.limit;
					}
					
					// Failures are silent because rejected candidates are expected while
					// resynchronizing; the limit is passed as the length argument.
					deserializationResult = TelegramDecoderBuffer.decodeTelegram(this.tempTelegrams.get(telegramVersion), this.buffer, ptr, this.limit, true);
					// On Ok, position jumps ahead by the telegram's own length. On a fragment or
					// length error the scan stops with position at or before the candidate, so add
					// can complete it. Any other error moves on to the next byte.
					if (deserializationResult == DeserializationResult.Ok) {
						telegram = this.tempTelegrams.remove(telegramVersion);
						this.position = ptr + telegram.getLength();
						break;
					}
					else if (deserializationResult == DeserializationResult.TelegramFragmentedError
							|| deserializationResult == DeserializationResult.BufferLengthError)
						break;
				}
			}
		}

		// A decoded length that reaches past the limit is only logged, and remaining() then
		// reports 0.
		if (this.position > this.limit) {
			log.debug(String.format("post decode: findIndex: %s, pos: %s, rem: %s, lim: %s", ptr, this.position(), this.remaining(), this.limit));
		}
		
		toReturn = new DecodeResult(deserializationResult, telegram);
		return toReturn;
	}
	
	/**
	 * Rewinds to the start set by init or add and collects telegrams until a call returns anything
	 * other than Ok. Returns true only when unread bytes are left, such as a trailing fragment.
	 */
	public boolean getAllTelegramsInBuffer(List<AbstractTelegramEncapsulation<?>> out) {
		boolean toReturn = false;
		
		if(out != null && this.initOk) {
			this.position = this.orgIndex;
			DecodeResult result = this.findNextTelegram();
			while(result.result() == DeserializationResult.Ok) {
				out.add(result.telegram());
				result = this.findNextTelegram();
			}
			
			toReturn = this.remaining() > 0;
		}
		return toReturn;
	}
	
	public int position() {
		return this.position;
	}
	
	/**
	 * A null instance or buffer gives ArgumentError. An exception from setFromBytes leaves
	 * toReturn null and becomes OtherError, while one thrown during logging keeps the result
	 * already set.
	 */
	private static AbstractTelegramEncapsulation.DeserializationResult decodeTelegram(AbstractTelegramEncapsulation<?> telegram,
			byte[] buffer, int index, int length, boolean silentFailure) {
		
		DeserializationResult toReturn = DeserializationResult.ArgumentError;
		
		if (telegram != null && buffer != null) {
			toReturn = null;
			try {
				toReturn = telegram.setFromBytes(buffer, index, length);
				if (toReturn != DeserializationResult.Ok && !silentFailure) {
					log.warn("Error parsing a " + telegram.getClass().getName() + " telegram from the specified buffer!!");
					log.debug("Buffer: " + Tools.toHexString(buffer));
				}
			} catch (Exception ex) {
				if (toReturn == null) {
					toReturn = DeserializationResult.OtherError;
				}
				log.error("An {} occured while parsing a {} telegram from the specified buffer!!", ex.getClass().getName(), telegram.getClass().getName());
				log.debug("Buffer: {}", Tools.toHexString(buffer));
				log.debug("", ex);
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Uses the registered class's no-argument constructor. Any failure is logged and yields null,
	 * which decodeTelegram reports as ArgumentError.
	 */
	@SuppressWarnings("unchecked")
	private static AbstractTelegramEncapsulation<?> instantiateTelegramForVersion(int version) {
		AbstractTelegramEncapsulation<?> toReturn = null;
		
		try {
			toReturn = (AbstractTelegramEncapsulation)TelegramDecoderBuffer.knownTelegramVersions.get(version).newInstance();
		}
		catch (Exception ex) {
			log.error("An {} occured while instantiating a Version {} telegram!", ex.getClass().getName(), version);
			log.debug("", ex);
		}
		
		return toReturn;
	}
}
