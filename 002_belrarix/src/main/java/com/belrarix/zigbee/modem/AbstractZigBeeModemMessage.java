/*
 * Base for modem messages whose bytes are one type byte followed by a body. The final methods read
 * and write the type byte, then pass the next offset to the underscore methods that handle the
 * body.
 */
package com.belrarix.zigbee.modem;

import com.belrarix.amm.common.IByteSerializable;

public abstract class AbstractZigBeeModemMessage implements IByteSerializable{
	private static final long serialVersionUID = 8504542467076783712L;

	public abstract ZigBeeModemMessageType getType();
	
	@Override
	public final int byteCount() {
		return 1+_byteCount();
	}
	
	protected abstract int _byteCount();
	protected abstract boolean _setFromBytes(byte[] data, int offset);
	protected abstract boolean _insertAsBytes(byte[] data, int offset);
	
	@Override
	public final boolean setFromBytes(byte[] data, int offset) {
		// A wrong type byte throws instead of returning false, so callers must know the message
		// type before decoding.
		if(!this.getType().equals(ZigBeeModemMessageType.typeof(data[offset])))
			throw new IllegalArgumentException("The supplied byte array does not contain a message of the type "+this.getType());
		offset++;
		return _setFromBytes(data, offset);
	}

	
	@Override
	public final boolean insertAsBytes(byte[] data, int offset) {
		if(getType()==null)
			return false;
		data[offset]=getType().value();
		offset++;
		return _insertAsBytes(data, offset);
	}	

	
	
}
