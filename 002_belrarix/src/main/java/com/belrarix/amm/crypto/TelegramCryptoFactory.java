package com.belrarix.amm.crypto;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.AuxHeaderType;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.AbstractTelegramEncapsulation.EncryptionSerializationReq;
import com.belrarix.zigbee.crypto.AESCCMEngine;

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

	private AESCCMEngine cryptoEngine = new AESCCMEngine();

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
	 * This method will add an AES128Encryption aux header to the telegram holding a 4 byte secure
	 * frame counter (random bytes, or zeros if the dummy counter is enabled) and then encrypt the
	 * payload using the following scheme
	 * <ul>
	 * <li><b>Nonce:</b> <code>uniqueId</code> + <code>frameCounter</code></li>
	 * <li><b>Additional authenticated data (AAD):</b> the telegram header and its aux headers</li>
	 * </ul>
	 * The encrypted payload and the 4 byte MAC (the aux trailer) are set in the telegram.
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
				byte[] payloadOnly = telegram.payload() == null ? new byte[0] : telegram.payload();
				byte[] frameCount = (encryptUsingDummySecureFrameCounter == true) ? dummyFrameCount : Tools.getRandomBytes(SECURE_FRAMECOUNTER_LENGTH);
				if (telegram.addEncryptionHeader(AuxHeaderType.AES128Encryption, Tools.getLongFromBytes(frameCount, 0, SECURE_FRAMECOUNTER_LENGTH, false))) {
					// Header and aux headers used as additional authenticated data
					byte[] hdrOnly = Arrays.copyOf(telegram.getBytes(EncryptionSerializationReq.ForEncryption), authDataLength(telegram));

					byte[] nonce = AESCCMEngine.calculateNonce(this.uniqueId, frameCount, NONCE_LENGTH);
					byte[] encrypted = cryptoEngine.encrypt(hdrOnly, payloadOnly, nonce);

					telegram.setEncryptedPayload(encrypted, 0, payloadOnly.length);
					telegram.setEncryptionMAC(encrypted, payloadOnly.length, MAC_LENGTH);
					success = true;
				}
			} catch (Exception ex) {
				log.debug("An error occured while encrypting a telegram", ex);
			}
		}

		return success;
	}

	private static int authDataLength(SmartAMMTelegram telegram) {
		return telegram.getHeaderLength() + telegram.auxHeadersLength();
	}

	
	/**
	 * Decrypts the payload of the given SmartAMMTelegram.
	 * @see {@link #encryptTelegram(SmartAMMTelegram)}
	 * @param telegram
	 * @return the success state of the operation
	 * 
	 */
	public boolean decryptTelegram(SmartAMMTelegram telegram) {
		boolean success = (key != null && key.length == KEY_LENGTH) && telegram != null && telegram.getEncryptionHeaderType(false) == AuxHeaderType.AES128Encryption;

		if (success) {
			try {
				success = false; // Must reset success
				byte[] nonce = AESCCMEngine.calculateNonce(uniqueId, telegram.getEncryptionFrameCounterBytes(), NONCE_LENGTH);
				byte[] decrypted = cryptoEngine.decrypt(telegram.getBytes(EncryptionSerializationReq.NotDecrypted), authDataLength(telegram), nonce);
				
				telegram.payload(decrypted);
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
