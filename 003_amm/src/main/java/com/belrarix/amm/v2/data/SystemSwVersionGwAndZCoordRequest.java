/*
 * Handles a request unit whose whole payload is one command byte: it is read as unsigned into an
 * int and written back as its low byte.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

/**
 * @see DataType#SW_VERSION_ZCOORD_EGATEWAY_REQUEST
 */
public class SystemSwVersionGwAndZCoordRequest extends AbstractDataUnit {
    private int command; // 1 byte

    @Override
    protected int _getDataTypeInt() {
        return DataType.SW_VERSION_ZCOORD_EGATEWAY_REQUEST.value();
    }

    @Override
    protected int getLengthWOType() {
        return 1;
    }

    @Override
    public int fillFromBytesWOType(byte[] bytes, int offset, int length) {
        // Reads one unsigned byte (0 to 255) and returns the next offset.
        command = Tools.uByteToInt(bytes[offset++]);
        return offset;
    }

    @Override
    public int insertBytesWOType(byte[] bytes, int offset) {
        // The cast keeps only the low 8 bits; for example, 0x1FF would be written as 0xFF.
        bytes[offset++] = (byte) command;
        return offset;
    }

    @Override
    public LinkedHashMap<String, Object> getValues() {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("Command", getCommand());
        return values;
    }

    /**
     * Package-private, so only classes in this package can set or read the command.
     */
    void setCommand(int command) {
        this.command = command;
    }

    int getCommand() {
        return command;
    }
}
