/*
 * Wraps Bouncy Castle's AES-CCM cipher. init stores the key and the MAC size, and each encrypt or
 * decrypt call rebuilds the CCM parameters from that key, the nonce and the additional
 * authenticated data before it processes the packet. init must run before any encrypt or decrypt;
 * otherwise the missing key makes the cipher setup throw, and the call returns null. Both
 * directions catch every exception, log it and return null. The MAC of the last operation is kept
 * in currentMac and read through getMac.
 */
package com.belrarix.amm.crypto;

import com.belrarix.amm.config.ConfigurationException;
import com.belrarix.amm.config.ConfigurationWrapper;

import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.CCMParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESCCMEncryption {

    private static Logger log = LoggerFactory.getLogger(AESCCMEncryption.class);
    /**
     * Separate cipher instances keep the encryption and decryption setups apart; each one is
     * initialised again on every call.
     */
    private CCMBlockCipher ccmEnc = new CCMBlockCipher(new AESFastEngine());
    private CCMBlockCipher ccmDec = new CCMBlockCipher(new AESFastEngine());
    /**
     * CCMParameters takes the MAC size in bits, so init multiplies the byte count by 8: a 4-byte
     * MAC becomes 32 bits.
     */
    private int macBitCount;
    KeyParameter keyParameter;
    /**
     * Holds the last MAC produced; a failed decrypt sets it to null, while a failed encrypt leaves
     * the previous value.
     */
    private byte[] currentMac;

    public AESCCMEncryption() {
    }

    public void parseConfiguration(ConfigurationWrapper configWrapper) throws ConfigurationException {
    }

    public void init(byte[] key, int macByteCount) {
        keyParameter = new KeyParameter(key);
        macBitCount = macByteCount * 8;
    }

    /**
     * deviceId is copied to the start and frameCount is right-aligned at the end, with zeros in
     * any gap. Example: 8 id bytes, 4 counter bytes, nonceSize 13 gives id in bytes 0-7, zero in
     * byte 8 and the counter in bytes 9-12. If either input is longer than nonceSize, arraycopy
     * throws.
     */
    public byte[] calculateNonce(byte[] deviceId, byte[] frameCount, int nonceSize) {
        byte[] nonce = new byte[nonceSize];
        System.arraycopy(deviceId, 0, nonce, 0, deviceId.length);
        System.arraycopy(frameCount, 0, nonce, nonce.length - frameCount.length, frameCount.length);

        return nonce;
    }

    private void prepareEncryption(byte[] additionalAuthenticationData, byte[] nonce) {
        CCMParameters params = new CCMParameters(keyParameter, macBitCount, nonce, additionalAuthenticationData);
        ccmEnc.init(true, params);
    }

    private void prepareDecryption(byte[] additionalAuthenticationData, byte[] nonce) {
        CCMParameters params = new CCMParameters(keyParameter, macBitCount, nonce, additionalAuthenticationData);
        ccmDec.init(false, params);
    }

    /**
     * Splits one buffer at authEnd: bytes before it become the AAD and the rest is ciphertext with
     * the MAC. Example: 30 bytes with authEnd 10 gives 10 AAD bytes and 20 data bytes.
     */
    public byte[] decrypt(byte[] authData, int authEnd, byte[] nonce) {
        byte[] aad = new byte[authEnd];
        byte[] data = new byte[authData.length - authEnd];
        System.arraycopy(authData, 0, aad, 0, authEnd);
        System.arraycopy(authData, authEnd, data, 0, authData.length - authEnd);
        return decrypt(aad, data, nonce);
    }

    public byte[] decrypt(byte[] aad, byte[] data, byte[] nonce) {
        byte[] decrypted = null;
        try {
            prepareDecryption(aad, nonce);
            // In CCM decryption the input ends with the MAC and the output is the plaintext alone;
            // a MAC mismatch throws, which the catch turns into a null result.
            decrypted = ccmDec.processPacket(data, 0, data.length);
            currentMac = ccmDec.getMac();
        } catch (Exception ex) {
            currentMac = null;
            log.error("A(n) " + ex.getClass().getSimpleName() + " occured in AES-CCM decrypt process", ex);
        }

        return decrypted;
    }

    public byte[] encrypt(byte[] authData, int authEnd, byte[] nonce) {
        byte[] aad = new byte[authEnd];
        byte[] data = new byte[authData.length - authEnd];
        System.arraycopy(authData, 0, aad, 0, authEnd);
        // Same split as the decrypt overload: the AAD comes before authEnd and the plaintext after
        // it.
        System.arraycopy(authData, authEnd, data, 0, data.length);
        return encrypt(aad, data, nonce);
    }

    public byte[] encrypt(byte[] aad, byte[] data, byte[] nonce) {
        byte[] encrypted = null;
        try {
            prepareEncryption(aad, nonce);
            // The CCM output is the ciphertext followed by the MAC, macBitCount / 8 bytes long.
            encrypted = ccmEnc.processPacket(data, 0, data.length);
            currentMac = ccmEnc.getMac();
        } catch (Exception ex) {
            log.error("A(n) " + ex.getClass().getSimpleName() + " occured in AES-CCM encryption process", ex);
        }
        return encrypted;
    }

    /**
     * Returns the MAC from the most recent call, or null after a failed decrypt.
     */
    public byte[] getMac() {
        return currentMac;
    }
}
