package com.belrarix.amm.transport;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation.DeserializationResult;
import com.belrarix.amm.v2.telegram.AMRTelegram;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles decoding of AMM Telegrams. This has been done since the
 * input received from a stream will not always be a single byte buffer with a
 * complete AMM Telegram.
 *
 */
public class TelegramDecoderBuffer {
	static private Logger log = LoggerFactory.getLogger(TelegramDecoderBuffer.class);

	/**
	 * Contains the supported telegram versions and the class that handles them
	 */
	static private Map<Byte, Class<? extends AbstractTelegramEncapsulation<?>>> knownTelegramVersions = new HashMap<>();

	/**
	 * Contains one instance every telegram version where there have been a
	 * decoding attempt
	 */
	private Map<Byte, AbstractTelegramEncapsulation<?>> tempTelegrams = new HashMap<>();

	/**
	 * Holds the data. Only the range from position up to limit is still to be decoded.
	 */
	private byte[] buffer;
	private int position;
	/**
	 * Start position from the last init; getAllTelegramsInBuffer rewinds to it.
	 */
	private int orgIndex;
	private int limit;
	private boolean initOk = false;

	static {
		// Versions 1 and 2 share one class. Bytes with any other version are skipped during the
		// search.
		knownTelegramVersions.put((byte) 0x01, AMRTelegram.class);
		knownTelegramVersions.put((byte) 0x02, AMRTelegram.class);
		knownTelegramVersions.put((byte) 0x03, SmartAMMTelegram.class);
	}

	/**
	 * Inits an empty decoder buffer
	 */
	public TelegramDecoderBuffer() {
	}

	public TelegramDecoderBuffer(byte[] buffer, int position, int limit) {
		this();
		init(buffer, position, limit);
	}

	/**
	 * (Re-)Inits the decoder buffer
	 * 
	 * @param buffer
	 * @return
	 */
	public boolean init(byte[] buffer) {
		return (buffer != null && init(buffer, 0, buffer.length));
	}

	/**
	 * (Re-)Inits the decoder buffer
	 * 
	 * @param buffer
	 * @param position
	 * @param limit
	 * @return
	 */
	public boolean init(byte[] buffer, int position, int limit) {
		this.buffer = buffer;
		this.limit = limit;
		this.position = position;
		this.orgIndex = position;
		// The fields are assigned even when this returns false. Only position < buffer.length and
		// limit <= buffer.length are checked.
		this.initOk = (buffer != null) && (buffer.length > position) && (limit <= buffer.length);

		return initOk;
	}

	public boolean initOk() {
		return initOk;
	}

	/**
	 * Add data to the decoder buffer
	 * 
	 * @param buffer
	 * @return
	 */
	public boolean add(byte[] buffer) {
		return buffer != null && add(buffer, buffer.length);
	}

	/**
	 * Add data to the decoder buffer
	 * 
	 * @param addBuffer
	 * @param numBytes
	 * @return
	 */
	public boolean add(byte[] addBuffer, int numBytes) {
		boolean ok = addBuffer != null;

		if (ok) {
			int remainingBytes = this.remaining();
			// Unconsumed bytes are placed ahead of the new data, so a telegram split across two
			// reads can still be decoded. With nothing left, the new array is used as is.
			if (this.buffer != null && this.buffer.length != 0 && remainingBytes != 0) {
				// Create a new buffer that also contains the old data
				byte[] newBuffer = new byte[remainingBytes + addBuffer.length];
				System.arraycopy(this.buffer, this.position, newBuffer, 0, remainingBytes);
				System.arraycopy(addBuffer, 0, newBuffer, remainingBytes, addBuffer.length);
				ok = init(newBuffer, 0, remainingBytes + numBytes);
			} else {
				ok = init(addBuffer, 0, numBytes);
			}
		}

		return ok;
	}

	/**
	 * Get the remainder of the buffer contents
	 * 
	 * @return
	 */
	public byte[] remainder() {
		// Returns a copy; an empty array when nothing remains.
		byte[] result = new byte[remaining()];
		if (result.length > 0) {
			System.arraycopy(buffer, position, result, 0, result.length);
		}
		return result;
	}

	/**
	 * Get the number of bytes in the buffer that remains to be handled
	 * 
	 * @return
	 */
	public int remaining() {
		// Never negative, even when position has moved past limit.
		if (limit <= position) {
			return 0;
		}
		return limit - position;
	}

	/**
	 * @return Returns number of bytes <i>loaded</i> into the byte buffer.
	 */
	public int limit() {
		return limit;
	}

	/**
	 * Tries decoding the first AMM Telegram within the buffer
	 *
	 * @return the decode result, holding the telegram if one could be decoded
	 */
	public DecodeResult findNextTelegram() {

		int findIndex = this.position;
		AbstractTelegramEncapsulation<?> telegram = null;
		// EndOfBuffer only when nothing remains at entry. Otherwise it starts as OtherError until
		// a decode attempt or the length check replaces it.
		DeserializationResult decodeResult = findIndex < this.limit ? DeserializationResult.OtherError
				: DeserializationResult.EndOfBuffer;

		if (this.buffer != null && decodeResult != DeserializationResult.EndOfBuffer) {
			// Scans one byte at a time, so bytes before a recognisable telegram start are skipped.
			while (findIndex < limit) {
				byte teleVersion = AbstractTelegramEncapsulation.getTelegramVersionFromBuffer(buffer, findIndex, limit);

				// Near the end of the data the version byte can't be read, so the scan stops and
				// waits for more data.
				if (teleVersion == -1) {
					// Buffer was to short to detect a telegram version
					decodeResult = DeserializationResult.BufferLengthError;
					break;
				} else {
					if (knownTelegramVersions.containsKey(teleVersion)) {
						// Tries decoding futher using this telegram
						if (!tempTelegrams.containsKey(teleVersion)) {
							// Create a new temp telegram
							AbstractTelegramEncapsulation<?> newTelegram = instantiateTelegramForVersion(teleVersion);
							if (newTelegram != null) {
								tempTelegrams.put(teleVersion, newTelegram);
								newTelegram = null;
							}
							// Position jumps to the candidate start only when a fresh instance is
							// made. Skipped bytes before it then no longer count in remaining().
							this.position = findIndex < limit ? findIndex : limit;
						}
						decodeResult = decodeTelegram(tempTelegrams.get(teleVersion), buffer, findIndex, limit, true);
						if (decodeResult == DeserializationResult.Ok) {
							// meaningful telegram was built
							telegram = tempTelegrams.remove(teleVersion);
							// Advances past the decoded telegram; e.g. a 20-byte telegram starting
							// at index 5 leaves position 25.
							this.position = findIndex + telegram.getLength();
							break;
						} else if (decodeResult == DeserializationResult.TelegramFragmentedError) {
							// Wait until the buffer is at least
							// telegram.getLength() long, but keep
							// the temporary telegram buffer
							break;
						}
						if (decodeResult == DeserializationResult.BufferLengthError) {
							// wait for more data on the buffer so more decode
							// attempts can be made.
							// stop trying to decode any further for now
							break;
						}
					}
				}
				// Any other failure at this start byte moves on to the next byte.
				findIndex++;
			}
		}

		// Logged only when a decoded length ran past the loaded data.
		if (this.position > this.limit) {
			log.debug(String.format("post decode: findIndex: %s, pos: %s, rem: %s, lim: %s", findIndex, this.position(),
					this.remaining(), this.limit));
		}

		return new DecodeResult(decodeResult, telegram);
	}

	public boolean getAllTelegramsInBuffer(List<AbstractTelegramEncapsulation<?>> foundTelegrams) {
		DecodeResult decodeResult;
		boolean bRemaining = false;
		if (foundTelegrams != null && initOk) {
			// Always restarts from the init start. A second call appends the same telegrams to the
			// list again, since the list is not cleared.
			position = orgIndex;
			do {
				decodeResult = findNextTelegram();
				if (decodeResult.result() == DeserializationResult.Ok) {
					foundTelegrams.add(decodeResult.telegram());
				}
			} while (decodeResult.result() == DeserializationResult.Ok);
			bRemaining = this.remaining() > 0;
		}
		return bRemaining;// return true if decoding couldn't be finished with all
		// data within the buffer
	}

	public int position() {
		return this.position;
	}

	/**
	 * Helper method that decodes the data into the specified temporary
	 * telegram.
	 *
	 * @param tempTelegram the telegram instance to decode into
	 * @param buffer       the buffer containing the data
	 * @param position     the position where the telegram starts
	 * @param dataSize     the size of data to read
	 * @param quiet        suppresses the warning logged on a failed decode
	 * @return the deserialization result
	 */
	private static DeserializationResult decodeTelegram(AbstractTelegramEncapsulation<?> tempTelegram, byte[] buffer,
			int position, int dataSize, boolean quiet) {

		// quiet suppresses only the warning for a result that isn't Ok. Exceptions are always
		// logged and reported as OtherError.
		if (tempTelegram == null || buffer == null) {
			return DeserializationResult.ArgumentError;
		}

		DeserializationResult decodeResult = null;
		try {
			decodeResult = tempTelegram.setFromBytes(buffer, position, dataSize);
			if ((decodeResult != DeserializationResult.Ok) && !quiet) {
				log.warn("Error parsing a " + tempTelegram.getClass().getName()
						+ " telegram from the specified buffer!!");
				log.debug("Buffer: " + Tools.toHexString(buffer));
			}
		} catch (Exception e) {
			// Still null whenever setFromBytes itself threw.
			if (decodeResult == null)
				decodeResult = DeserializationResult.OtherError;
			log.error("An {} occured while parsing a {} telegram from the specified buffer!!",
					new Object[] { e.getClass().getName(), tempTelegram.getClass().getName() });
			log.debug("Buffer: {}", Tools.toHexString(buffer));
			log.debug("", e);
		}

		return decodeResult;
	}

	/**
	 * Pairs a deserialization result with a telegram; findNextTelegram sets the telegram only for
	 * Ok.
	 */
	public static class DecodeResult {
		private AbstractTelegramEncapsulation<?> telegram;
		private AbstractTelegramEncapsulation.DeserializationResult result;

		public DecodeResult(AbstractTelegramEncapsulation.DeserializationResult result,
				AbstractTelegramEncapsulation<?> telegram) {
			super();
			this.result = result;
			this.telegram = telegram;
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

	/*
	 * Instantiate a telegram object for the specified telegram <i>version</i> and
	 * return the instance object.
	 *
	 * @param version
	 * 
	 * @return a new telegram object for the version or null if it could not be
	 * instantiated.
	 */
	private static AbstractTelegramEncapsulation<?> instantiateTelegramForVersion(byte version) {

		AbstractTelegramEncapsulation<?> newInstance = null;

		try {
			// Needs a no-argument constructor that reflection can reach. Any failure, including an
			// unmapped version, is logged and returns null.
			Class<? extends AbstractTelegramEncapsulation<?>> telegramClass = knownTelegramVersions.get(version);
			newInstance = telegramClass.newInstance();
		} catch (Exception e) {
			log.error("An {} occured while instantiating a Version {} telegram!",
					new Object[] { e.getClass().getName(), version });
			log.debug("", e);
		}
		return newInstance;
	}

}
