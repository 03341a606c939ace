/*
 * Takes an InterPANEncryptionSession through its single setter.
 */
package com.belrarix.amm.client;

import com.belrarix.zigbee.modem.interpan.InterPANEncryptionSession;

public interface ITelegramDecrypter {

    public void setInterPANDecryptionData(InterPANEncryptionSession data);
}
