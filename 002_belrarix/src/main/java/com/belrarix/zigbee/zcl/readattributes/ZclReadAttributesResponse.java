/*
 * Decodes the record list of a read attributes response into a map of ZclAttribute objects keyed
 * by attribute identifier. setFromBytes walks the bytes from offset and reads for each record a
 * two-byte identifier and a status byte. When the status is Success, it then reads a data type
 * byte, an optional length byte and the value. attributeStatus, dataType and data are scratch
 * fields overwritten per record, and each record gets its own ZclAttribute.
 */
package com.belrarix.zigbee.zcl.readattributes;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.zcl.AttributeStatus;
import com.belrarix.zigbee.zcl.ZclDataType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <P>
 * The response to the read attributes command.
 */
public class ZclReadAttributesResponse implements IByteSerializable
{
    private static final long serialVersionUID = 29873916538l;
    private static Logger log = LoggerFactory.getLogger(ZclReadAttributesResponse.class);

    private AttributeStatus attributeStatus;
    private ZclDataType dataType;
    private byte[] data;
    private int numberOfEntries;
    /**
     * Not cleared by setFromBytes, so decoding twice into one object merges records while
     * numberOfEntries restarts at 0. A repeated identifier replaces the earlier entry but is still
     * counted.
     */
    private Map<Integer, ZclAttribute> entries = new HashMap<Integer, ZclAttribute>();

    public Map<Integer, ZclAttribute> getEntries()
    {
        return entries;
    }

    public void setEntries(Map<Integer, ZclAttribute> entries)
    {
        this.entries = entries;
    }

    public int getNumberOfEntries()
    {
        return numberOfEntries;
    }

    public void setNumberOfEntries(int numberOfEntries)
    {
        this.numberOfEntries = numberOfEntries;
    }

    @Override
    public int byteCount()
    {
        return 0;
    }

    @Override
    public boolean setFromBytes(byte[] bytes, int offset)
    {
        log.debug("Starting decoding of: " + Tools.toHexString(bytes));
        int attributeId;
        numberOfEntries = 0;
        // At least three bytes, an identifier and a status, must remain for another record; a
        // shorter tail is ignored.
        while (bytes.length >= (offset + 3))
        {
            attributeId = Tools.getIntFromBytes(bytes, offset, 2, false);
            offset += 2;
            attributeStatus = AttributeStatus.typeof(bytes[offset++]);
            if (attributeStatus == AttributeStatus.Unknown)
            {
                // A byte that is not a known status, such as 0x20, is stepped back over and reread
                // as the data type, here UInt8.
                offset--;
            }
            if (bytes.length >= (offset + 2)
                    && (attributeStatus == AttributeStatus.Success
                            || attributeStatus == AttributeStatus.Unknown))
            {
                dataType = ZclDataType.typeof(Tools.uByteToInt(bytes[offset++]));
                int dataLength = dataType.length();
                if (dataType != ZclDataType.Null && dataLength == 0)
                {
                    // Variable-length types carry a one-byte length, so AsciiString 0x42 followed
                    // by 0x03 reads three value bytes. Null, which is also returned for unknown
                    // type codes, reads none.
                    dataLength = Tools.uByteToInt(bytes[offset++]);
                }
                data = new byte[dataLength];
                for (int i = 0; i < dataLength; i++)
                {
                    // If the buffer ends early, the rest of data stays zero.
                    if (bytes.length <= offset)
                        break;
                    data[i] = bytes[offset++];
                }
            }
            else
            {
                dataType = ZclDataType.Null;
                data = new byte[0];
            }
            ZclAttribute entry = new ZclAttribute();
            entry.setAttribute(dataType, data, attributeStatus);
            entries.put(attributeId, entry);
            numberOfEntries++;
            log.debug("Decoded to: " + dataType.toString() + ":" + Tools.toHexString(data));
        }
        return true;
    }

    @Override
    public boolean insertAsBytes(byte[] bytes, int offset)
    {
        return false;
    }

    public static ZclReadAttributesResponse unmarshall(byte[] bytes, int offset)
    {
        ZclReadAttributesResponse res = new ZclReadAttributesResponse();
        // setFromBytes returns true on every path, so this never returns null.
        if (res.setFromBytes(bytes, offset))
            return res;
        return null;
    }
}
