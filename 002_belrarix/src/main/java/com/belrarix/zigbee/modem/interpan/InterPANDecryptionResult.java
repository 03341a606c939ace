/*
 * Pairs the plaintext from an InterPANEncryptionSession decrypt call with the security counter the
 * remote sender used, exposed through getters only.
 */
package com.belrarix.zigbee.modem.interpan;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class InterPANDecryptionResult implements Serializable {

	private static final long serialVersionUID = -3489609689781715171L;

	private long securityCounter;
	private ByteBuffer result;
	
	public InterPANDecryptionResult(long securityCounter, ByteBuffer result) {
		this.securityCounter = securityCounter;
		this.result = result;
	}

	public ByteBuffer getResult() {
		return result;
	}

	public long getSecurityCounter() {
		return securityCounter;
	}
}
