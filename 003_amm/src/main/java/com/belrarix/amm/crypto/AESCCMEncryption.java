package com.belrarix.amm.crypto;

import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.CCMParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESCCMEncryption {
	private static Logger log = LoggerFactory.getLogger(AESCCMEncryption.class);
    
    private byte[] key = null;
    private int keyPriority;
    private KeyParameter keyParameter = null;
    private CCMBlockCipher ccmEng = new CCMBlockCipher(new AESFastEngine());

	/**
	 * @param key the key to set
	 */
	public void init(byte[] key) {
		this.key = key;
		if (key != null) {
			this.keyParameter = new KeyParameter(key);
		} else {
			this.keyParameter = null;
		}
	}
	
	protected void init(byte[]key,int keyPriority)
	{
		init(key);
		this.keyPriority=keyPriority;
	}

	/**
	 * @return a clone of the key
	 */
	protected byte[] getKey() {
		return (key == null) ? null : key.clone();
	}
	
	/**
	 * @return the key priority
	 */
	protected int getKeyPriority()
	{
		return keyPriority;
	}
	/**
	 * @return true if the key has been initialized
	 */
	protected boolean isInitialized() {
		return (keyParameter != null);
	}
	
	/**
	 * @return true if this is the first priority key
	 */
	protected boolean isFirstPriorityKey() {
		return (keyPriority == 1);
	}
	/**
	 * Builds a nonce of the given size with the prefix at the start and the postfix at the end
	 * @param noncePrefix
	 * @param noncePostfix
	 * @param nonceSize
	 * @return the nonce
	 */
	public byte[] calculateNonce(byte[] noncePrefix,byte[] noncePostfix,int nonceSize)
	{
	    byte[] byteArray = new byte[nonceSize];
	    System.arraycopy(noncePrefix, 0,byteArray, 0, noncePrefix.length);
	    System.arraycopy(noncePostfix,0,byteArray, byteArray.length-noncePostfix.length, noncePostfix.length);
	    return byteArray;
	}
	
	public byte[] encrypt(byte[] inData, int headerSize, byte[] nonce, int macBytes) 
	{
		return process(inData,headerSize,nonce,macBytes,true);	
	}
	
	public byte[] decrypt(byte[] inData,int headerSize, byte[] nonce,int macBytes)
	{
		return process(inData,headerSize,nonce,macBytes,false);
	}
	
	
	public byte[] encrypt(byte[] header,byte[] inData,byte[] nonce,int macBytes)
	{
		return process(header,inData,nonce,macBytes,true);
	}
	
	public byte[] decrypt(byte[] header,byte[] inData,byte[] nonce,int macBytes)
	{
		return process(header,inData,nonce,macBytes,false);
	}
	
	/**
	 * Splits inData into a header (used as associated data) and a message part, and processes the message.
	 * The header is copied unchanged into the result.
	 */
	public byte[] process(byte[]inData,int headerSize,byte[] nonce,int macBytes,boolean forEncryption)
	{
		if ((headerSize < 0)||(macBytes<0)) return null;
		byte[] aad = new byte[headerSize];
		int toLength = inData.length-aad.length;
		if (forEncryption) toLength-=macBytes;
		byte[] msg = new byte[toLength];
		System.arraycopy(inData, 0, aad, 0, aad.length);
		System.arraycopy(inData,aad.length,msg,0,msg.length);
		byte[] encoded = process(aad, msg, nonce, macBytes, forEncryption);
		if (encoded == null) return null;
		byte[] result = new byte[inData.length];
		System.arraycopy(aad, 0, result, 0, aad.length);
		System.arraycopy(encoded,0,result,aad.length,encoded.length);
		if (!forEncryption)
			System.arraycopy(inData, aad.length+encoded.length, result, aad.length+encoded.length, macBytes);
		return result;
	}
	
	
	private byte[] process (byte[] aad, byte[] inData, byte[] nonce,int macBytes,boolean forEncryption) {
		byte[] result = null;
		if (this.keyParameter == null) {
			log.error("Cannot {} bytes when keyParameter has not been initialized",(forEncryption)?"encrypt":"decrypt");
			return result;
		}
		
		try {
			CCMParameters parms = new CCMParameters(keyParameter, macBytes*8, nonce, aad);
			synchronized(ccmEng)
			{
				ccmEng.init(forEncryption, parms);
				result = ccmEng.processPacket(inData, 0, inData.length);
			}

		} catch (Exception ex) {
			log.warn("A(n) {} occured in AES-CCM {} process: " + ex.getMessage(), ex.getClass().getSimpleName(), (forEncryption)?"encrypt":"decrypt");
			result = null;
		} 
		return result;
	}


}
