package com.belrarix.amm.client;

import com.belrarix.protocol.zigbee.modem.interpan.resources.InterPANEncryptionSessionWrapper;

public interface ITelegramDecrypter {

    /**
     * Takes the InterPAN session data for decrypting telegrams.
     */
    public void setInterPANDecryptionData(InterPANEncryptionSessionWrapper data);
}
