/*
 * Carries a single 4-byte meter number in a request unit. `fillFromBytesWOType` and
 * `insertBytesWOType` each move exactly 4 bytes through Tools and return the advanced offset.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

/**
 * @see com.belrarix.amm.v2.data.DataType#SW_VERSION_ZMETER_REQUEST
 */
public class SystemZMeterSwVersionRequest extends AbstractDataUnit {
    /**
     * An instance field that is not final, so a caller could change the length this unit reports
     * without changing the 4 bytes actually read or written.
     */
    public int LENGTH = 4;
    private long meterNo; // 4 bytes

    @Override
    protected int _getDataTypeInt() {
        return DataType.SW_VERSION_ZMETER_REQUEST.value();
    }

    @Override
    protected int getLengthWOType() {
        return LENGTH;
    }

    @Override
    public int fillFromBytesWOType(byte[] bytes, int offset, int length) {
        // Requires 4 readable bytes at offset; the length argument is not consulted.
        setMeterNo(Tools.getLongFromBytes(bytes, offset, 4, true));
        offset += 4;
        return offset;
    }

    @Override
    public int insertBytesWOType(byte[] bytes, int offset) {
        Tools.insertLongAsBytes(getMeterNo(), bytes, offset, 4, true);
        offset += 4;
        return offset;
    }

    @Override
    public LinkedHashMap<String, Object> getValues() {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("Meter no", getMeterNo());
        return result;
    }

    public long getMeterNo() {
        return meterNo;
    }

    public void setMeterNo(long meterNo) {
        this.meterNo = meterNo;
    }

}
