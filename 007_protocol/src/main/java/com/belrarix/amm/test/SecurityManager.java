package com.belrarix.amm.test;

import com.belrarix.amm.crypto.TelegramCryptoManager;

/**
 * The keys of simulated gateways. With a pre-shared key set, a simulated gateway answers the
 * server's key negotiation and encrypts its telegrams, as a gateway does; without one it talks
 * plainly.
 */
public class SecurityManager {
	private byte[] preSharedKey;

	public void setPreSharedKey(byte[] preSharedKey) {
		this.preSharedKey = preSharedKey == null ? null : preSharedKey.clone();
	}

	/**
	 * @param gatewayId the gateway's id as hex
	 * @return the gateway side crypto of the gateway, or null without a pre-shared key
	 */
	TelegramCryptoManager newCryptoManager(String gatewayId) {
		return preSharedKey == null ? null : new TelegramCryptoManager(preSharedKey, gatewayId);
	}
}
