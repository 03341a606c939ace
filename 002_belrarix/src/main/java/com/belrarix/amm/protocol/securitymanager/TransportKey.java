/*
 * Carries a key-type byte followed by a 16-byte key as a security manager message body; reading
 * decodes the type and copies the key bytes into the array already held.
 */
package com.belrarix.amm.protocol.securitymanager;

import java.util.HashMap;

public class TransportKey extends AbstractSecurityManagerMessage{
	private static final long serialVersionUID = 1L;
	
	public static final int KEY_LENGTH = 0x10; // 16 bytes, i.e. 128 bit
	
	private KeyType type;
	private byte[] key;

	public TransportKey(){
		// The zeroed 16-byte default array is what setFromBufferWOCommand copies into, so its size
		// fixes how many key bytes are read.
		this(KeyType.Linkkey, new byte[KEY_LENGTH]);
	}
	public TransportKey(KeyType type, byte[] key){
		this.setType(type);
		this.setKey(key);
	}

	@Override
	public SecurityManagerCommand securityManagerCommand() {
		return SecurityManagerCommand.TransportKey;
	}
	
	@Override
	public int lengthWOCommand() {
		// 1 type byte + 16 key bytes = 17.
		return 1 + KEY_LENGTH;
	}

	@Override
	protected boolean insertIntoBufferWOCommand(byte[] buffer, int offset) {
		int nextPosition = offset;
		
		buffer[nextPosition++] = this.getType().toByte();

		System.arraycopy(this.getKey(), 0, buffer, nextPosition, this.getKey().length);

		return true;
	}

	@Override
	protected boolean setFromBufferWOCommand(byte[] buffer, int offset) {
		int nextPosition = offset;

		try
		{
			this.setType(KeyType.valueOf(buffer[nextPosition++]));
			// With the default array, a buffer with fewer than 16 bytes after the type byte makes
			// arraycopy throw, and the method returns false.
			System.arraycopy(buffer, nextPosition, this.getKey(), 0, this.getKey().length);
			
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}

	public KeyType getType() {
		return type;
	}

	public void setType(KeyType type) {
		this.type = type;
	}

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}
	
	public enum KeyType
	{
		Invalid(0x00),
		NoSecurity(0x01),
		Initial(0x02),
		Linkkey(0x03);
		
		private int val;
	
		private KeyType(int value) {
			this.val = value;
		}
	
		public byte toByte() {
			return (byte) this.val;
		}
	
		public int toInt() {
			return this.val;
		}
		
		private static HashMap<Integer, KeyType> map = null;
		
		public static synchronized KeyType valueOf(int i) {
			if (map == null) {
				map = new HashMap<Integer, KeyType>();
				for (KeyType cmd : KeyType.values()) {
					map.put(cmd.val, cmd);
				}
			}
			// Codes 0-3 map to a type; any other code gives null rather than an exception.
			return map.get(i);
		}	
	}
}
