/*
 * Wraps an opaque byte message of variable length. Its reported length is the current message
 * length, and it is read and written as a raw copy. An unset message behaves as an empty array, so
 * a unit with no message writes no payload bytes.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

/**
 * @see DataType#ZIGBEE_MESSAGE
 */
public class ZigBeeMessageContainer extends AbstractDataUnit {
    public static final int MAX_MESSAGE_LENGTH = 80;
    private byte[] message;

    @Override
    public LinkedHashMap<String, Object> getValues() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("Message", Tools.toHexString(getMessage()));
        return result;
    }

    @Override
    protected int _getDataTypeInt() {
        return DataType.ZIGBEE_MESSAGE.value();
    }

    @Override
    protected int getLengthWOType() {
        // Goes through `getMessage()`, so an unset message reports length 0 instead of failing.
        return getMessage().length;
    }

    @Override
    protected int insertBytesWOType(byte[] bytes, int offset) {
        if (getLengthWOType() > 0) {
            System.arraycopy(getMessage(), 0, bytes, offset, getLengthWOType());
            offset += getLengthWOType();
        }
        return offset;
    }

    @Override
    public int fillFromBytesWOType(byte[] bytes, int offset, int length) {
        // Takes exactly length bytes as a fresh array. With length 0 no array is made, so any
        // message set earlier stays in place; the offset still advances by length.
        if (length > 0) {
            message = new byte[length];
            System.arraycopy(bytes, offset, message, 0, length);
        }
        offset += length;
        return offset;
    }

    public byte[] getMessage() {
        if (message == null) {
            message = new byte[0];
        }
        return message;
    }

    public void setMessage(byte[] message) {
        this.message = message;
    }
}
