/*
 * Template for messages framed as a command identifier followed by a body. Subclasses supply the
 * identifier, its width and the body length, and the final methods check sizes, read or write the
 * identifier and hand the body to the subclass.
 */
package com.belrarix.zigbee.protocol;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;

public abstract class AbstractCommandMessage implements IByteSerializable
{

    public abstract int commandLength();

    public abstract int lengthWOCommand();

    public abstract int command();
    
    
    public final int length()
    {
        return commandLength() + lengthWOCommand();
    }

    @Override
    public int byteCount() {
        return length();
    }

    
    public final boolean setFromBytes(byte[] bytes, int offset)
    {
        // Rejects null or short buffers and a mismatched identifier before the subclass parses
        // anything. For example, commandLength 2 and lengthWOCommand 5 give length 7, so at offset
        // 3 the buffer needs 10 bytes.
        return 
            (bytes != null)
         && (bytes.length >= commandLength())
         && (bytes.length >= offset + length())
         && (Tools.getIntFromBytes(bytes, offset, commandLength(), true) == command())
         && setFromBufferWOCommand(bytes, offset + commandLength());
    }

    public final boolean insertAsBytes(byte[] bytes, int offset)
    {
        boolean ok = false;
        
        // If the buffer is too short, nothing is written and false is returned.
        if((bytes != null) && bytes.length >= offset + length())
        {
            Tools.insertIntAsBytes(command(), bytes, offset, commandLength(), true);
            ok = insertIntoBufferWOCommand(bytes, offset + commandLength());
        }
        
        return ok;
    }

    protected abstract boolean setFromBufferWOCommand(byte[] bytes, int offset);
    protected abstract boolean insertIntoBufferWOCommand(byte[] bytes, int offset);
}
