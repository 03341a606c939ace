package com.belrarix.zigbee.crypto;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.CCMParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The Class AESCCMEngine is a wrapper on the bouncycastle library to provide a AES CCM encryption/decryption
 * engine.
 */
public class AESCCMEngine {
    
    /** The ccm enc. */
    private CCMBlockCipher ccmEnc;
    
    /** The ccm dec. */
    private CCMBlockCipher ccmDec;
    
    /** The key parameter. */
    private KeyParameter keyParameter;
    
    /** The mac bit count. */
    private int macBitCount;
    
    /** The current mac. */
    private byte[] currentMac;

    /**
     * Instantiates a new aES ccm engine.
     */
    public AESCCMEngine() {
    	// Each direction has its own cipher instance, so preparing a decryption never resets the
    	// encryption state and the reverse.
    	this.ccmEnc = new CCMBlockCipher(new AESFastEngine());
    	this.ccmDec = new CCMBlockCipher(new AESFastEngine());
    }   
    
    /**
     * Inits the aes ccm engine.
     *
     * @param key the key
     * @param macByteLength the mac byte length
     */
    public void init(byte[] key, int macByteLength) {
    	// init must run before encrypt or decrypt, because both build their CCM parameters from
    	// this key and MAC length.
    	this.keyParameter = new KeyParameter(key);    	
    	// The length is given in bytes but the CCM parameters take bits. For example, a 4-byte MAC
    	// gives 32.
    	this.macBitCount = 8 * macByteLength;
    }

    /**
     * Construct a nonce of a suitable size to be used with the encryption engines.
     *
     * @param source the item copied to the start of the nonce
     * @param sourceItemLength the item copied to the end of the nonce
     * @param destLength overall length of the new byte array
     * @return the new nonce
     */
    static public byte[] calculateNonce(byte[] source, byte[] sourceItemLength, int destLength) {
    	byte[] nonce = new byte[destLength];
    	
    	// source fills the front and sourceItemLength the back; any bytes between them stay zero.
    	// Both arrays must fit in destLength or arraycopy throws.
    	System.arraycopy(source, 0, nonce, 0, source.length);
    	System.arraycopy(sourceItemLength, 0, nonce, nonce.length-sourceItemLength.length, sourceItemLength.length);
    	
    	return nonce;
    }
    
    /**
     * Prepare encryption.
     *
     * @param rawPayload the raw payload
     * @param nonce the nonce
     */
    private void prepareEncryption(byte[] rawPayload, byte[] nonce) {
        // rawPayload goes in as associated data: it is covered by the MAC but is not encrypted.
        CCMParameters ccmParameters = new CCMParameters(this.keyParameter, this.macBitCount, nonce, rawPayload);
        this.ccmEnc.init(true, ccmParameters);
    }
    
    /**
     * Prepare decryption.
     *
     * @param rawPayload the raw payload
     * @param nonce the nonce
     */
    private void prepareDecryption(byte[] rawPayload, byte[] nonce) {
        CCMParameters ccmParameters = new CCMParameters(this.keyParameter, this.macBitCount, nonce, rawPayload);
        this.ccmDec.init(false,  ccmParameters);
    }
    
    /**
     * Decrypt function.
     *
     * @param msg the msg
     * @param authSize the auth size
     * @param nonce the nonce
     * @return the deciphered message
     * @throws IllegalStateException the illegal state exception
     * @throws InvalidCipherTextException the invalid cipher text exception
     */
    public byte[] decrypt(byte[] msg, int authSize, byte[] nonce) throws IllegalStateException, InvalidCipherTextException{
    	byte[] authData = null, cipherText = null;
    	
        authData = new byte[authSize];
        // The first authSize bytes are authenticated only, and the rest is ciphertext ending in
        // the MAC. For example, 20 bytes with authSize 8 give 8 header bytes and 12 cipher bytes.
        cipherText = new byte[msg.length-authSize];
        
        System.arraycopy(msg, 0, authData, 0, authSize);
        System.arraycopy(msg, authSize, cipherText, 0, cipherText.length);
        
        return decrypt(authData, cipherText, nonce);
    }

    /**
     * Decrypt function.
     *
     * @param rawPayload the raw payload
     * @param encrByteMessage the encr byte message
     * @param nonce the nonce
     * @return the deciphered message
     * @throws IllegalStateException the illegal state exception
     * @throws InvalidCipherTextException the invalid cipher text exception
     */
    public byte[] decrypt(byte[] rawPayload, byte[] encrByteMessage, byte[] nonce) throws IllegalStateException, InvalidCipherTextException{
        byte[] deauthData = null;

        this.prepareDecryption(rawPayload, nonce);
        // processPacket verifies the MAC and throws InvalidCipherTextException on mismatch, so
        // data is only returned once it is authenticated.
        deauthData = this.ccmDec.processPacket(encrByteMessage, 0, encrByteMessage.length);
        // Kept so that getMac reflects the most recent operation in either direction.
        this.currentMac = this.ccmDec.getMac();

        return deauthData;

    }

    /**
     * Encrypt function.
     *
     * @param rawbytes the rawbytes
     * @param authSize the auth size
     * @param nonce the nonce
     * @return the ciphered message
     * @throws IllegalStateException the illegal state exception
     * @throws InvalidCipherTextException the invalid cipher text exception
     */
    public byte[] encrypt(byte[] rawbytes, int authSize, byte[] nonce) throws IllegalStateException, InvalidCipherTextException {
    	byte[] authData = null, plainText = null;
    	
    	authData = new byte[authSize];
    	// This is the same split as decrypt: the leading authSize bytes are authenticated and the
    	// remainder is encrypted.
    	plainText = new byte[rawbytes.length-authSize];
        System.arraycopy(rawbytes, 0, authData, 0, authData.length);
        System.arraycopy(rawbytes, authSize, plainText, 0, plainText.length);
        
        return encrypt(authData, plainText, nonce);
    }
    
    /**
     * Encrypt function.
     *
     * @param rawPayload the raw payload
     * @param decrByteMessage the decr byte message
     * @param nonce the nonce
     * @return the ciphered message
     * @throws IllegalStateException the illegal state exception
     * @throws InvalidCipherTextException the invalid cipher text exception
     */
    public byte[] encrypt(byte[] rawPayload, byte[] decrByteMessage, byte[] nonce) throws IllegalStateException, InvalidCipherTextException{

        byte[] encData = null;

        this.prepareEncryption(rawPayload, nonce);
        // The result is the ciphertext followed by the MAC, so it is macBitCount/8 bytes longer
        // than the plaintext.
        encData = this.ccmEnc.processPacket(decrByteMessage, 0, decrByteMessage.length);
        this.currentMac = this.ccmEnc.getMac();

        return encData;
    }
    
    /**
     * Gets the transform mac. This function is valid after a successful call to encrypt or decrypt.
     *
     * @return the mac
     */
    public byte[] getMac() { return this.currentMac; }

}
