/*
 * Wraps an inter-PAN payload behind a three-byte prefix: a flags byte whose low bit marks
 * security, then the source and destination endpoints. It converts between plain and encrypted
 * payloads through an attached encryption session. setPayload stores the plain bytes and, when a
 * session is set, encrypts them and keeps the returned auxiliary header and ciphertext, while
 * setFromBytes fills the secured or plain fields from a received buffer. getUnencryptedPayload
 * decrypts lazily by re-serializing the frame, and getZclFrame parses its result. The session must
 * be set before setPayload or the getter for any encryption or decryption to happen.
 */
package com.belrarix.zigbee.modem.interpan;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.zigbee.zcl.ZclFrame;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InterPAN Enhanced Frame class that holds the actual data and helps on getting encrypted and unencrypted frames as well
 *
 */
public class InterPANEnhancedFrame implements IByteSerializable {

	private static final long serialVersionUID = 9211400198985848882L;
	
	private static Logger log = LoggerFactory.getLogger(InterPANEnhancedFrame.class);
	
	/**
	 * Used by setPayload to encrypt and by getUnencryptedPayload to decrypt; while null,
	 * setPayload produces an unsecured frame.
	 */
	private InterPANEncryptionSession cryptoSession = null;
	
	/**
	 * Chooses which of the two layouts byteCount, insertAsBytes and setFromBytes use.
	 */
	private boolean securityEnabled = false;
	private byte sourceEndpoint; 
	private byte destinationEndpoint;
	private AuxiliarySecurityHeader auxiliarySecurityHeader;
	/**
	 * Stays null until setPayload, an unsecured setFromBytes or a successful decryption fills it;
	 * it then also serves as the decryption cache.
	 */
	private byte[] unencryptedPayload = null;
	private byte[] encryptedPayload = null;
	
	public boolean isSecurityEnabled() {
		return securityEnabled;
	}
	
	
	public void setCryptoSession(InterPANEncryptionSession cryptoSession) {
		this.cryptoSession = cryptoSession;
	}
	
	
	public byte getSourceEndpoint() {
		return sourceEndpoint;
	}

	public void setSourceEndpoint(byte sourceEndpoint) {
		this.sourceEndpoint = sourceEndpoint;
	}

	public byte getDestinationEndpoint() {
		return destinationEndpoint;
	}

	public void setDestinationEndpoint(byte destinationEndpoint) {
		this.destinationEndpoint = destinationEndpoint;
	}

	public AuxiliarySecurityHeader getAuxiliarySecurityHeader() {
		return auxiliarySecurityHeader;
	}

	/**
	 * @return the unencryptedPayload
	 */
	public byte[] getUnencryptedPayload() {
		// Decrypts at most once: after success the cached plaintext skips this block, while a
		// failure leaves it null so a later call tries again.
		if (unencryptedPayload == null && encryptedPayload != null && securityEnabled && cryptoSession != null) {
			try {
				// The whole frame is serialized and the session gets offset 3 and length minus 3,
				// skipping flags and endpoints, so it receives the auxiliary header plus
				// ciphertext; a 10-byte ciphertext gives an 18-byte buffer and decrypt(buffer, 3,
				// 15).
				byte[] buffer = new byte[byteCount()];
				insertAsBytes(buffer, 0);
				unencryptedPayload = cryptoSession.decrypt(buffer, 3, buffer.length-3).getResult().array();
			} catch (InterPANEncryptionException e) {
				// A failure is only logged at debug level and the getter returns null.
				log.debug("Failed to decrypt encryptedPayload due to: " + e.getMessage());
			}
		}
		return unencryptedPayload;
	}


	public byte[] getEncryptedPayload() {
		return encryptedPayload;
	}


	public ZclFrame getZclFrame() {
		ZclFrame frame = null;
		// Goes through the getter rather than the field so that a secured frame is decrypted
		// first; no plaintext means a null frame.
		byte[] unencryptedPayload = getUnencryptedPayload();
		if (unencryptedPayload != null) {
			frame = ByteSerializer.unmarshall(unencryptedPayload, 0, ZclFrame.class);
		}
		return frame;
	}


	/**
	 * @param unencryptedPayload the unencryptedPayload to set
	 */
	public boolean setPayload(byte[] unencryptedPayload) {
		// The plain copy is kept even when encryption follows, so the getter returns it without
		// decrypting.
		this.unencryptedPayload = unencryptedPayload;
		if (cryptoSession != null) {
			// The flag is set before encrypting; if encryption throws it stays true while the
			// header and ciphertext keep their earlier values, so insertAsBytes returns false
			// while either is still null.
			securityEnabled = true;
			try {
				InterPANEncryptionResult result = cryptoSession.encrypt(unencryptedPayload);
				auxiliarySecurityHeader = new AuxiliarySecurityHeader();
				// The session's auxiliary header bytes are parsed into the five-byte
				// control-plus-counter form.
				auxiliarySecurityHeader.setFromBytes(result.getAuxiliaryHeader(), 0);        		
				encryptedPayload = result.getData();
			} catch (InterPANEncryptionException e) {
				log.debug("Failed to encrypt unencryptedPayload due to: " + e.getMessage());
				return false;
			}
		} else {
			securityEnabled = false;
		}
		return true;
	}


	/* (non-Javadoc)
	 * @see com.belrarix.amm.common.IByteSerializable#byteCount()
	 */
	@Override
	public int byteCount() {
		// A secured frame with a 10-byte ciphertext counts 3 + 5 + 10 = 18; a frame with neither
		// payload counts only 3.
		int count = 3; // one flags byte, two endpoint bytes
		// If the flag is set but the header or ciphertext is missing, the plain payload length is
		// counted instead.
		if (securityEnabled && auxiliarySecurityHeader != null && encryptedPayload != null) {
			count += auxiliarySecurityHeader.byteCount() + encryptedPayload.length;
		} else if (unencryptedPayload != null) {
			count += unencryptedPayload.length;
		}
		return count;
	}

	/* (non-Javadoc)
	 * @see com.belrarix.amm.common.IByteSerializable#insertAsBytes(byte[], int)
	 */
	@Override
	public boolean insertAsBytes(byte[] buffer, int offset) {
		//flags
		buffer[offset++] = (!securityEnabled)?(byte) 0:(byte) 1;
		buffer[offset++] = sourceEndpoint;
		buffer[offset++] = destinationEndpoint;
		// The three prefix bytes are already written when a false return below happens, leaving
		// the buffer partly filled.
		if (securityEnabled) {
			if(auxiliarySecurityHeader == null) {
				return false;
			}
			// The header writes its control byte plus the whole counter array, but the offset
			// advances by the fixed five bytes.
			auxiliarySecurityHeader.insertAsBytes(buffer, offset);
			offset += auxiliarySecurityHeader.byteCount();
			if (encryptedPayload == null) {
				return false;
			}
			System.arraycopy(encryptedPayload, 0, buffer, offset, encryptedPayload.length);
			offset += encryptedPayload.length;
		} else {
			if (unencryptedPayload == null) {
				return false;
			}
			System.arraycopy(unencryptedPayload, 0, buffer, offset, unencryptedPayload.length);
			offset += unencryptedPayload.length;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.belrarix.amm.common.IByteSerializable#setFromBytes(byte[], int)
	 */
	@Override
	public boolean setFromBytes(byte[] buffer, int offset) {
		// Only bit 0 of the flags byte is examined; the other bits are ignored.
		securityEnabled = ((buffer[offset++] & 1) == 1);
		sourceEndpoint = buffer[offset++];
		destinationEndpoint = buffer[offset++];
		if (securityEnabled) {
			auxiliarySecurityHeader = new AuxiliarySecurityHeader();
			auxiliarySecurityHeader.setFromBytes(buffer, offset);
			offset += auxiliarySecurityHeader.byteCount();
			// Everything from the end of the header to the end of the array becomes the payload,
			// so the buffer must end exactly where the frame ends.
			encryptedPayload = Arrays.copyOfRange(buffer, offset, buffer.length);
			offset += encryptedPayload.length;
		} else {
			unencryptedPayload = Arrays.copyOfRange(buffer, offset, buffer.length);
			offset += unencryptedPayload.length;
		}
		// Always returns true; a buffer too short for the prefix or header throws instead.
		return true;
	}


	/**
	 * Inner class for the auxiliary security header: a security-control byte followed by a
	 * four-byte frame counter.
	 */
	public class AuxiliarySecurityHeader {

		private byte securityControl;
		private byte[] frameCounter;

		/**
		 * Fixed at five regardless of the length of the counter array actually held.
		 */
		public int byteCount() {
			//					security control byte + frame counter (int)
			return            			1       +           4;
		}

		/**
		 * @return the securityControl
		 */
		public byte getSecurityControl() {
			return securityControl;
		}

		/**
		 * @param securityControl the securityControl to set
		 */
		public void setSecurityControl(byte securityControl) {
			this.securityControl = securityControl;
		}

		/**
		 * @return the frameCounter
		 */
		public byte[] getFrameCounter() {
			return frameCounter;
		}

		/**
		 * @param frameCounter the frameCounter to set
		 */
		public void setFrameCounter(byte[] frameCounter) {
			this.frameCounter = frameCounter;
		}

		public boolean insertAsBytes(byte[] buffer, int offset) {
			buffer[offset++] = securityControl;
			// Copies the full counter array, so a counter that was never set throws here.
			System.arraycopy(frameCounter, 0, buffer, offset, frameCounter.length);
			return true;
		}

		public boolean setFromBytes(byte[] buffer, int offset) {
			setSecurityControl(buffer[offset++]);
			// Arrays.copyOfRange pads with zeros when fewer than four bytes remain after the
			// control byte.
			setFrameCounter(Arrays.copyOfRange(buffer, offset, offset + 4));
			return true;
		}
	}

}
