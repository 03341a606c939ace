/*
 * Recognises a ZDO ZDP data-in frame from the modem. It checks the first byte against the expected
 * message type, records the ZDP message type from the next byte, and keeps the remaining bytes as
 * a ByteBuffer for later decoding. Encoding is not implemented.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

import java.nio.ByteBuffer;

public class ZDPDataIn implements IByteSerializable {
    private static final long serialVersionUID = 4963104322142060007L;
    
    private ZDPMessageTypes zdpMessageType;
    private ByteBuffer payload;

    @Override
    public int byteCount() {
        return 4;
    }

    @Override
    public boolean setFromBytes(byte[] data, int offset) {
        
        // A first byte that does not match rejects the frame with false and leaves every field
        // unchanged.
        if(ZigBeeModemMessageType.ZDOZDPDataIn.value() != data[offset]) return false;
        
        offset ++;
        setZdpMessageType(data[offset++]);
        // ByteBuffer.wrap shares data instead of copying it, with position at offset and limit at
        // the array end, so later writes to data show through the payload.
        payload = ByteBuffer.wrap(data, offset, data.length - offset);
        return true;
    } 
    
    @Override
    public boolean insertAsBytes(byte[] data, int offset) {
        return false;
    }

    public ZDPMessageTypes getZdpMessageType() {
        return zdpMessageType;
    }

    public void setZdpMessageType(byte value) {
        this.setZdpMessageType(ZDPMessageTypes.typeof(value)); 
    }
    
    public void setZdpMessageType(ZDPMessageTypes zdpMessageType) {
        this.zdpMessageType = zdpMessageType;
    }

    public ByteBuffer getPayload() {
        return payload;
    }

    public void setPayload(ByteBuffer payload) {
        this.payload = payload;
    }
}
