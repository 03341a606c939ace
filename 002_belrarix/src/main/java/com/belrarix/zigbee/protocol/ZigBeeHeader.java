/*
 * Models the fixed header before a ZigBee payload in one of two layouts chosen by the inbound
 * flag. The inbound form has 15 bytes with source address, link quality and broadcast and security
 * flags. The outbound form has 12 bytes with an address-mode byte and an option byte.
 * setFromBytes, byteCount and insertAsBytes all follow the flag, and each explicit parse method
 * sets it to match the layout it reads. ZigBeeMessage relies on payloadLength here to size and
 * locate the payload that follows.
 */
package com.belrarix.zigbee.protocol;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;

public class ZigBeeHeader implements IByteSerializable
{
    private static final long serialVersionUID = 1L;

    public static final int INBOUND_HEADER_LENGTH = 15;
    public static final int OUTBOUND_HEADER_LENGTH = 12;
    
    /**
     * Evaluates to 15, enough room for either layout.
     */
    public static final int MAX_HEADER_LENGTH = Math.max(OUTBOUND_HEADER_LENGTH, INBOUND_HEADER_LENGTH);

    private int messageType;
    private int addressMode;
    private int destinationAddress;
    private int sourceAddress;
    private int destinationEndpoint;
    private int sourceEndpoint;
    private int profileId;
    private int clusterId;
    private int linkQuality;
    private int payloadLength;
    private boolean isBroadcastMessage;
    private boolean isSecure;
    /**
     * Defaults to false, so the no-argument constructor yields an outbound header.
     */
    private boolean inbound;

    public ZigBeeHeader()
    {
    }
    
    public ZigBeeHeader(boolean inbound)
    {
        this();
        this.inbound = inbound;
    }

    @Override
    public int byteCount()
    {
        return inbound?INBOUND_HEADER_LENGTH:OUTBOUND_HEADER_LENGTH;
    }
    
    @Override
    public boolean setFromBytes(byte[] bytes, int offset)
    {
        if(inbound)
            return parseInboundHeader(bytes, offset);
        else
            return parseOutbound(bytes, offset);
    }

    public boolean parseInboundHeader(byte[] bytes, int offset)
    {
        // Inbound layout, 15 bytes: type, destination address (2), destination endpoint, source
        // address (2), source endpoint, profile (2), cluster (2), link quality, broadcast, secure,
        // payload length. Multi-byte values use the false byte-order flag of
        // Tools.getIntFromBytes.
        boolean ok = (bytes != null && bytes.length >= offset + INBOUND_HEADER_LENGTH);

        if (ok)
        {
            // Parsing a layout also switches the header to it, so a later byteCount or
            // insertAsBytes uses the same form.
            inbound = true;
            
            messageType             = Tools.uByteToInt(bytes[offset++]);
            destinationAddress      = Tools.getIntFromBytes(bytes, offset, 2, false);
            offset += 2;
            destinationEndpoint     = Tools.uByteToInt(bytes[offset++]);
            sourceAddress           = Tools.getIntFromBytes(bytes, offset, 2, false);
            offset += 2;
            sourceEndpoint          = Tools.uByteToInt(bytes[offset++]);
            profileId               = Tools.getIntFromBytes(bytes, offset, 2, false);
            offset += 2;
            clusterId               = Tools.getIntFromBytes(bytes, offset, 2, false);
            offset += 2;
            linkQuality             = Tools.uByteToInt(bytes[offset++]);
            // Any nonzero byte reads as true.
            isBroadcastMessage      = Tools.uByteToInt(bytes[offset++]) > 0;
            isSecure                = Tools.uByteToInt(bytes[offset++]) > 0;
            payloadLength           = Tools.uByteToInt(bytes[offset++]);
        }

        return ok;
    }

    public boolean parseOutbound(byte[] bytes, int offset)
    {
        // Outbound layout, 12 bytes: type, address mode, destination address (2), profile (2),
        // destination endpoint, cluster (2), source endpoint, option byte, payload length. Source
        // address, link quality and the two flags keep their previous values.
        boolean ok = bytes != null && bytes.length >= offset + OUTBOUND_HEADER_LENGTH;
        
        if (ok)
        {
            inbound = false;
            
            messageType         = Tools.uByteToInt(bytes[offset++]);
            addressMode         = Tools.uByteToInt(bytes[offset++]);
            destinationAddress  = Tools.getIntFromBytes(bytes, offset, 2, false);
            offset += 2;
            profileId           = Tools.getIntFromBytes(bytes, offset, 2, false);
            offset += 2;
            destinationEndpoint = Tools.uByteToInt(bytes[offset++]);
            clusterId           = Tools.getIntFromBytes(bytes, offset, 2, false);
            offset += 2;
            sourceEndpoint      = Tools.uByteToInt(bytes[offset++]);
            offset++; //skipped option byte
            payloadLength       = Tools.uByteToInt(bytes[offset++]);
        }
        
        return ok;
    }

    /**
     * Turns a header around for a reply. It flips the layout and swaps source with destination for
     * both address and endpoint, keeping type, profile, cluster and payload length.
     */
    public void swapDirection()
    {
        inbound = !inbound;
        
        int sourceAddress = this.sourceAddress;
        this.sourceAddress = destinationAddress;
        destinationAddress = sourceAddress;
        
        int sourceEndpoint = this.sourceEndpoint;
        this.sourceEndpoint = destinationEndpoint;
        destinationEndpoint = sourceEndpoint;
    }
    
    @Override
    public boolean insertAsBytes(byte[] bytes, int offset)
    {
        // The room check includes payloadLength although only the header is written here, so the
        // caller's buffer must already fit header plus payload. For example, inbound with
        // payloadLength 4 at offset 0 needs at least 19 bytes.
        boolean ok = bytes != null && bytes.length >= offset + (inbound?INBOUND_HEADER_LENGTH:OUTBOUND_HEADER_LENGTH) + payloadLength();

        if (ok)
        {
            bytes[offset++] = (byte) messageType;
            if(inbound)
            {
                Tools.insertIntAsBytes(destinationAddress, bytes, offset, 2, false);
                offset += 2;
                bytes[offset++] = (byte) destinationEndpoint;
                Tools.insertIntAsBytes(sourceAddress, bytes, offset, 2, false);
                offset += 2;
                bytes[offset++] = (byte) sourceEndpoint;
                Tools.insertIntAsBytes(profileId, bytes, offset, 2, false);
                offset += 2;
                Tools.insertIntAsBytes(clusterId, bytes, offset, 2, false);
                offset += 2;
                bytes[offset++] = (byte) linkQuality;
                bytes[offset++] = isBroadcastMessage ? (byte) 1 : (byte) 0;
                bytes[offset++] = isSecure ? (byte) 1 : (byte) 0;
            }
            else
            {
                // The addressMode field is not used on output; the outbound form always carries
                // the constant 2 written here.
                bytes[offset++] = (byte) 2; //fixed address mode
                Tools.insertIntAsBytes(destinationAddress, bytes, offset, 2, false);
                offset += 2;
                Tools.insertIntAsBytes(profileId, bytes, offset, 2, false);
                offset += 2;
                bytes[offset++] = (byte) destinationEndpoint;
                Tools.insertIntAsBytes(clusterId, bytes, offset, 2, false);
                offset += 2;
                bytes[offset++] = (byte) sourceEndpoint;
                // parseOutbound skips this byte, so its value is kept in no field.
                bytes[offset++] = (byte) 16; //fixed option byte
            }
            // Written from the payloadLength field, which ZigBeeMessage keeps in step with its
            // payload array.
            bytes[offset++] = (byte) payloadLength();
        }

        return ok;
    }

    public int getMessageType()
    {
        return messageType;
    }

    public void setMessageType(int messageType)
    {
        this.messageType = messageType;
    }

    public int getAddressMode()
    {
        return addressMode;
    }

    public void setAddressMode(int addressMode)
    {
        this.addressMode = addressMode;
    }

    public int getDestinationAddress()
    {
        return destinationAddress;
    }

    public void setDestinationAddress(int destinationAddress)
    {
        this.destinationAddress = destinationAddress;
    }

    public int getSourceAddress()
    {
        return sourceAddress;
    }

    public void setSourceAddress(int sourceAddress)
    {
        this.sourceAddress = sourceAddress;
    }

    public int getDestinationEndpoint()
    {
        return destinationEndpoint;
    }

    public void setDestinationEndpoint(int destinationEndpoint)
    {
        this.destinationEndpoint = destinationEndpoint;
    }

    public int getSourceEndpoint()
    {
        return sourceEndpoint;
    }

    public void setSourceEndpoint(int sourceEndpoint)
    {
        this.sourceEndpoint = sourceEndpoint;
    }

    public int getProfileId()
    {
        return profileId;
    }

    public void setProfileId(int profileId)
    {
        this.profileId = profileId;
    }

    public int getClusterId()
    {
        return clusterId;
    }

    public void setClusterId(int clusterId)
    {
        this.clusterId = clusterId;
    }

    public int getLinkQuality()
    {
        return linkQuality;
    }

    public void setLinkQuality(int linkQuality)
    {
        this.linkQuality = linkQuality;
    }

    public boolean isBroadcastMessage()
    {
        return isBroadcastMessage;
    }

    public void setBroadcastMessage(boolean isBroadcastMessage)
    {
        this.isBroadcastMessage = isBroadcastMessage;
    }

    public boolean isSecure()
    {
        return isSecure;
    }

    public void setSecure(boolean isSecure)
    {
        this.isSecure = isSecure;
    }

    public boolean inbound()
    {
        return inbound;
    }

    public int payloadLength()
    {
        return payloadLength;
    }

    /**
     * Sets the length that goes into the last header byte. ZigBeeMessage.payload(byte[]) calls
     * this with the new array's length.
     */
    public void payloadLength(int payloadLength)
    {
        this.payloadLength = payloadLength;
    }
}
