package com.belrarix.amm.crypto;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The <code>TelegramCryptoFactory</code> contains crypto method needed to encrypt and decrypt
 * payloads using the SmartAMM telegram as input.
 * </p>
 * 
 */
public class TelegramCryptoFactory {
	private static Logger log = LoggerFactory.getLogger(TelegramCryptoFactory.class);
	public static final int KEY_LENGTH = 16;
	public static final int SECURE_FRAMECOUNTER_LENGTH = 4;
	public static final int MAC_LENGTH = 4;
	public static final int NONCE_LENGTH = 13;

	private AESCCMEncryption cryptoEngine = new AESCCMEncryption();

	private byte[] uniqueId;
	private byte[] key;

	private byte[] dummyFrameCount = Tools.hexStringToByteArray("00000000");
	private boolean encryptUsingDummySecureFrameCounter = false;

	public TelegramCryptoFactory() {
	}

	/**
	 * Convenience method for initializing the encryption engine
	 * 
	 * @see {@link #init(byte[], byte[])}
	 */
	public TelegramCryptoFactory(byte[] key, byte[] uniqueId) {
		this();
		init(key, uniqueId);
	}

	/**
	 * Initializes the encryption engine
	 * 
	 * @param key
	 *            the key to use for encryption and decryption. Invalid key length will result in
	 *            encryption or decryption failure
	 * 
	 * @param uniqueId
	 *            the byte array to use for verification. The exact name of the provided unique id
	 *            is dependent on the implementation of the engine. Invalid unique id length will
	 *            result in encryption or decryption failure.
	 */
	public TelegramCryptoFactory init(byte[] key, byte[] uniqueId) {
		this.uniqueId = uniqueId;
		this.key = key;

		cryptoEngine.init(this.key, MAC_LENGTH);
		return this;
	}

	/**
	 * Encrypts the payload of the given SmartAMMTelegram.
	 * <p>
	 * This method will prepend the payload with a 4 byte secure frame counter (random bytes, or
	 * zeros if the dummy counter is enabled) and then encrypt the payload using the following scheme
	 * <ul>
	 * <li><b>Nonce:</b> <code>uniqueId</code> + <code>frameCounter</code></li>
	 * <li><b>Additional authenticated data (AAD):</b> bytes 1 to 9 of the serialized telegram</li>
	 * </ul>
	 * </p>
	 * 
	 * @param telegram
	 * @return the success state of the operation
	 */
	public boolean encryptTelegram(SmartAMMTelegram telegram) {
		boolean success = (key != null && key.length == KEY_LENGTH) && telegram != null;

		if (success) {
			try {
				success = false; // Must reset success
				byte[] payloadOnly = telegram.payload();
				// Header bytes used as additional authenticated data
				byte[] hdrOnly = new byte[9]; 
				int payloadLength = telegram.payloadLength();
				// Create a new "payload" with room for counter and mac
				byte[] newPayload = new byte[payloadLength + SECURE_FRAMECOUNTER_LENGTH + MAC_LENGTH];
				if (payloadLength > 0) {
					System.arraycopy(telegram.payload(), 0, newPayload, SECURE_FRAMECOUNTER_LENGTH, payloadLength);
				}
				byte[] frameCount = (encryptUsingDummySecureFrameCounter == true) ? dummyFrameCount : Tools.getRandomBytes(SECURE_FRAMECOUNTER_LENGTH);
				System.arraycopy(frameCount, 0, newPayload, 0, SECURE_FRAMECOUNTER_LENGTH);
				telegram.payloadEncrypted(true);
				telegram.setPayloadRef(newPayload);
				
				System.arraycopy(telegram.getBytes(), 1, hdrOnly, 0, hdrOnly.length);
				
				byte[] nonce = cryptoEngine.calculateNonce(this.uniqueId, frameCount, NONCE_LENGTH);
				byte[] encrypted = cryptoEngine.encrypt(hdrOnly, payloadOnly, nonce);

				System.arraycopy(encrypted, 0, newPayload, SECURE_FRAMECOUNTER_LENGTH, encrypted.length);
				success = true;
			} catch (Exception ex) {
				log.debug("An error occured while encrypting a telegram", ex);
			}
		}

		return success;
	}

	
	/**
	 * Decrypts the payload of the given SmartAMMTelegram.
	 * @see {@link #encryptTelegram(SmartAMMTelegram)}
	 * @param telegram
	 * @return the success state of the operation
	 * 
	 */
	public boolean decryptTelegram(SmartAMMTelegram telegram) {
		boolean success = (key != null && key.length == KEY_LENGTH) && telegram != null && telegram.payloadEncrypted();

		if (success) {
			try {
				success = false; // Must reset success
				byte[] hdrOnly = Arrays.copyOfRange(telegram.getBytes(), 1, 10);
				
				byte[] payloadOnly = Arrays.copyOfRange(telegram.payload(), SECURE_FRAMECOUNTER_LENGTH, telegram.payloadLength());
				byte[] frameCount = Arrays.copyOfRange(telegram.payload(), 0, SECURE_FRAMECOUNTER_LENGTH);

				byte[] nonce = cryptoEngine.calculateNonce(uniqueId, frameCount, NONCE_LENGTH);
				byte[] decrypted = cryptoEngine.decrypt(hdrOnly, payloadOnly, nonce);
				
				telegram.payload(decrypted);
				telegram.payloadEncrypted(false);
				success = true;
			} catch (Exception ex) {
				log.debug("An error occured while decrypting a telegram", ex);
			}
		}

		return success;
	}

	public void encryptUsingDummySecureFrameCounter() {
		encryptUsingDummySecureFrameCounter = true;
	}
}
