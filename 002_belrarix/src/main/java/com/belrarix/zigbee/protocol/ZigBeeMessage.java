/*
 * Pairs a ZigBeeHeader with a raw payload and converts the pair to and from one contiguous buffer,
 * header first. The header's payloadLength is the shared length record: assigning a payload
 * updates it, and parsing, byteCount and serialization read it. The header also holds the
 * direction, so setFromBytes parses whichever layout the header is currently set to.
 */
package com.belrarix.zigbee.protocol;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;

public class ZigBeeMessage implements IByteSerializable
{
    private static final long serialVersionUID = 1L;

    private ZigBeeHeader header;
    private byte[] payload;

    public ZigBeeMessage()
    {
        this.header = new ZigBeeHeader();
    }

    public ZigBeeMessage(boolean inbound)
    {
        this.header = new ZigBeeHeader(inbound);
    }

    public ZigBeeMessage(ZigBeeHeader header, IByteSerializable serializable)
    {
        // A null header becomes a default outbound one. The serializable's bytes become the
        // payload, and if it is null or fails to write, no payload is set.
        header(header);
        payload(serializable);
    }

    public int length()
    {
        return payloadLength() + header.byteCount();
    }

    public int payloadLength()
    {
        return header.payloadLength();
    }

    public boolean parseInboundMessage(byte[] bytes, int offset)
    {
        boolean parsed = header.parseInboundHeader(bytes, offset);

        if (parsed) {
            int payloadOffset = offset + header.byteCount();
            // Makes sure the whole payload follows the header. For example, a 15-byte inbound
            // header with payloadLength 4 at offset 2 needs 21 bytes.
            parsed = bytes.length >= header.payloadLength() + payloadOffset;

            if (parsed) {
                payload = new byte[payloadLength()];
                System.arraycopy(bytes, payloadOffset, payload, 0, payload.length);
            }
        }

        return parsed;
    }

    public boolean parseOutboundMessage(byte[] bytes, int offset)
    {
    	boolean parsed = header.parseOutbound(bytes, offset);

        if (parsed) {
            int payloadOffset = offset + header.byteCount();
            parsed = bytes.length >= payloadLength()+ payloadOffset;

            if (parsed) {
                payload = new byte[payloadLength()];
                System.arraycopy(bytes, payloadOffset, payload, 0, payload.length);
            }
        }

        return parsed;
    }
    
    public ZigBeeHeader header()
    {
        return header;
    }

    public void header(ZigBeeHeader header)
    {
        this.header = header == null ? new ZigBeeHeader() : header;
    }

    public byte[] getMessage()
    {
        byte[] bytes = new byte[length()];

        // Returns null instead of a partly filled array when the header cannot be written.
        if (!insertAsBytes(bytes, 0))
            bytes = null;

        return bytes;
    }

    @Override
    public boolean insertAsBytes(byte[] bytes, int offset)
    {
        boolean ok = header.insertAsBytes(bytes, offset);

        if (ok)
        {
            int payloadOffset = offset + header.byteCount();

            // Copies payload.length bytes, so the array length and the header's payloadLength must
            // agree. A zero length skips the copy and lets payload be null.
            if(payloadLength() > 0)
                System.arraycopy(payload, 0, bytes, payloadOffset, payload.length);
        }

        return ok;
    }

    public byte[] payload()
    {
        return payload;
    }

    public void payload(byte[] payload)
    {  
        this.payload = payload;
        // A null payload leaves the header's recorded length unchanged.
        if(payload != null)
            header.payloadLength(payload.length);
    }

    public boolean payload(IByteSerializable serializable)
    {
        boolean ok = serializable != null;

        if (ok) {
            // Serializes into a fresh array of exactly byteCount bytes before adopting it.
            byte[] bytes = new byte[serializable.byteCount()];

            ok = serializable.insertAsBytes(bytes, 0);

            if (ok) {
                payload(bytes);
            }
        }

        return ok;
    }

    @Override
    public String toString()
    {
        return Tools.toString(header()) + ", payload: " + Tools.toString(payload);
    }

    @Override
    public int byteCount()
    {
        return length();
    }

    @Override
    public boolean setFromBytes(byte[] bytes, int offset)
    {
        // Direction comes from the current header, not from the bytes, so construct with the right
        // inbound flag before parsing.
        if(header.inbound())
            return parseInboundMessage(bytes, offset);
        else
            return parseOutboundMessage(bytes, offset);
    }
}
