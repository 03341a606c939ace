package com.belrarix.amm.crypto;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.config.ConfigurationWrapper;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class DES3Encryption implements ICryptoProvider {

	private DESedeEngine des3EngineEncrypt;
	private DESedeEngine des3EngineDecrypt;
	private KeyParameter keyParm;
	
	private byte[] internalBuffer = null;

	protected DES3Encryption(byte[] key) {
		keyParm = new KeyParameter(key);
		des3EngineEncrypt = new DESedeEngine();
		des3EngineDecrypt = new DESedeEngine();
		des3EngineEncrypt.init(true,keyParm);
		des3EngineDecrypt.init(false,keyParm);
	}
	
	public synchronized byte[] justDecrypt(byte[] data, int offset, int len) {
	
		if( (len%8) != 0 ) return new byte[0];

		if( (data == null) || ( data.length < (offset+len) ) ) return new byte[0];

		byte[] ret = new byte[len];
		
		for( int i=0; i<len; i+=8 )
		{
			des3EngineDecrypt.processBlock(data, (i+offset), ret, i);
		}
		
		return ret;
	}
	
	@Override
	public synchronized byte[] decrypt(byte[] data, int offset, int len) {
	
		if( (len%8) != 0 ) return new byte[0];

		if( (data == null) || ( data.length < (offset+len) ) ) return new byte[0];

		if( (internalBuffer == null) || (internalBuffer.length < len ) ) { //create larger internal buffer only if original is null or too small...
			internalBuffer = new byte[len];
		}
		//else don't create a new one but use the old - reduces GC load
		
		for( int i=0; i<len; i+=8 )
		{
			des3EngineDecrypt.processBlock(data, (i+offset), internalBuffer, i);
		}
		
		// The last two bytes hold the length of the plain data
		int dataLen = Tools.getIntFromBytes(internalBuffer, len-2, 2, true);
		byte[] ret;
		if( dataLen > (len-2) ) ret = new byte[0]; //set decryption error
		else
		{
			ret = new byte[dataLen]; //only return the needed bytes...
			System.arraycopy(internalBuffer, 0, ret, 0, ret.length);
		}
	
	
		return ret;
	}

	@Override
	public synchronized byte[] encrypt(byte[] data, int offset, int len) {

		// Room for a two byte length trailer, padded to the 8 byte block size
		int encryptedLen = len+2;
		if( (encryptedLen%8) != 0 ) encryptedLen = encryptedLen + (8-(encryptedLen%8));

		byte[] tmpData = new byte[encryptedLen];

		System.arraycopy(data, offset, tmpData, 0, len);
		Tools.insertIntAsBytes(len, tmpData, encryptedLen-2, 2, true);
		
		for( int i=0; i<encryptedLen; i+=8 )
		{
			des3EngineEncrypt.processBlock(tmpData, i, tmpData, i);
		}
		
		return tmpData;
	}

	@Override
	public void parseConfiguration(ConfigurationWrapper configuration) {
	}


}
