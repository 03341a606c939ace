/*
 * Describes a data unit that carries only its type code and no payload: the length is zero, and
 * reading or writing leaves the offset where it was.
 */
package com.belrarix.amm.v2.data;

import java.util.LinkedHashMap;

/**
 * @see DataType#RESTART_GATEWAY
 */
public class SystemRestartGateway extends AbstractDataUnit {
    @Override
    protected int _getDataTypeInt() {
        return DataType.RESTART_GATEWAY.value();
    }

    @Override
    protected int getLengthWOType() {
        // no data, no length
        return 0;
    }

    /**
     * Consumes no bytes and returns the offset it was given, so any parser that chains units
     * continues at the same position.
     */
    @Override
    public int fillFromBytesWOType(byte[] bytes, int offset, int length) {
        // do nothing
        return offset;
    }

    @Override
    protected int insertBytesWOType(byte[] bytes, int offset) {
        // do nothing
        return offset;
    }

    @Override
    public LinkedHashMap<String, Object> getValues() {
        // it's empty
        return new LinkedHashMap<>();
    }
}
