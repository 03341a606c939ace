package com.belrarix.amm.protocol;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;

/**
 * Base for messages framed as a command code followed by a payload; subclasses supply the code,
 * its width in bytes and the payload encoding.
 */
public abstract class AbstractCommandMessage implements IByteSerializable {

	/**
	 * @return {@link #lengthWOCommand()} + {@link #commandLength()}.
	 */
	public final int length() {
		return commandLength() + lengthWOCommand();
	}
	
	@Override
	public int byteCount() {
		return length();
	}
	
	/**
	 * 
	 * @return the length of the command byte(s).
	 */
	public abstract int commandLength();
	
	/**
	 * 
	 * @return the byte code identifying this specific message type.
	 */
	public abstract int command();
	
	/**
	 * 
	 * @return the length of the message - not counting the command byte(s).
	 */
	public abstract int lengthWOCommand();

	@Override
	public final boolean setFromBytes(byte[] buffer, int offset) {
		boolean success = false;
		
		// The buffer must hold the full length() bytes from offset, so subclasses can read their
		// payload without checking bounds again.
		if(buffer != null && buffer.length >= commandLength() &&
				buffer.length >= offset + length()){
			int command = Tools.getIntFromBytes(buffer, offset, commandLength(), true);
			
			// A different command code leaves the object unchanged and returns false.
			if(command == command()){
				success = setFromBufferWOCommand(buffer, offset + commandLength());
			}
		}
		
		return success;
	}

	@Override
	public final  boolean insertAsBytes(byte[] buffer, int offset) {
		boolean succes = false;
		
		if(buffer != null && buffer.length >= offset+ length()){
			Tools.insertIntAsBytes(command(), buffer, offset, commandLength(), true);
			
			// The payload starts right after the commandLength() bytes of the code.
			succes = insertIntoBufferWOCommand(buffer, offset + commandLength());
		}
		
		return succes;
	}

	protected abstract boolean setFromBufferWOCommand(byte[] buffer, int offset);
	
	protected abstract boolean insertIntoBufferWOCommand(byte[] buffer, int offset);

}
