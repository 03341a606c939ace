/*
 * Wraps the output of InterPANEncryptionSession.encrypt: the counter that was used and a buffer
 * holding a security control byte, a four-byte counter and the ciphertext.
 */
package com.belrarix.zigbee.modem.interpan;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class InterPANEncryptionResult implements Serializable {

	private static final long serialVersionUID = -3489609689781715171L;

	private long securityCounter;
	private ByteBuffer result;

	public InterPANEncryptionResult(long securityCounter, ByteBuffer result) {
		this.securityCounter = securityCounter;
		this.result = result;
	}

	public ByteBuffer getResult() {
		return result;
	}

	public byte[] getAuxiliaryHeader() {
		// The first five bytes are that header: one control byte plus four counter bytes.
		return Arrays.copyOfRange(result.array(), 0, 5);
	}

	public byte[] getData() {
		// Data runs from index 5 up to the limit, e.g. a 21-byte result gives 16 data bytes.
		return Arrays.copyOfRange(result.array(), 5, result.limit());
	}

	public long getSecurityCounter() {
		return securityCounter;
	}

}
