/*
 * Encodes and decodes a z-meter reply made of a 3-byte software version followed by a 4-byte meter
 * number. Reading tolerates a buffer that stops after the version, and then sets the meter number
 * to 0. Writing always emits all 7 bytes.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;

import java.util.LinkedHashMap;

/**
 * @see com.belrarix.amm.v2.data.DataType#SW_VERSION_ZMETER_REPLY
 */
public class SystemZMeterSwVersionReply extends AbstractDataUnit {
    public static final int LENGTH = 7;
    private byte[] zMeterSwVersion; // 3 bytes
    private long meterNo; // 4 bytes

    @Override
    public int fillFromBytesWOType(byte[] bytes, int offset, int length) {
        // Copies into the lazily created array, so this needs 3 bytes at offset regardless of the
        // length argument.
        System.arraycopy(bytes, offset, getZMeterSwVersion(), 0, getZMeterSwVersion().length);
        offset += getZMeterSwVersion().length;
        // Bounds are checked against the whole buffer, not the length argument. For example, a
        // 10-byte buffer with the version starting at 4 ends the version at 7, leaves exactly 4
        // bytes, and reads the meter number. Starting at 5 would leave only 3 bytes, so the meter
        // number becomes 0 and the offset stays at 8.
        if (bytes.length >= offset + 4) {
            setMeterNo(Tools.getLongFromBytes(bytes, offset, 4, true));
            offset += 4;
        } else {
            setMeterNo(0);
        }

        return offset;
    }

    @Override
    protected int getLengthWOType() {
        return LENGTH;
    }

    @Override
    public LinkedHashMap<String, Object> getValues() {
        // Only the version is listed; the meter number is not included in the values map.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("Z-Meter Sw ver", Tools.toHexString(getZMeterSwVersion()));
        return result;
    }

    @Override
    protected int _getDataTypeInt() {
        return DataType.SW_VERSION_ZMETER_REPLY.value();
    }

    @Override
    protected int insertBytesWOType(byte[] bytes, int offset) {
        System.arraycopy(getZMeterSwVersion(), 0, bytes, offset, getZMeterSwVersion().length);
        offset += getZMeterSwVersion().length;
        // Always writes 4 bytes for the meter number, even when the read side had defaulted it to
        // 0.
        Tools.insertLongAsBytes(getMeterNo(), bytes, offset, 4, true);
        offset += 4;
        return offset;
    }

    public byte[] getZMeterSwVersion() {
        if (zMeterSwVersion == null) {
            zMeterSwVersion = new byte[3];
        }
        return zMeterSwVersion;
    }

    public void setZMeterSwVersion(byte[] zMeterSwVersion) {
        this.zMeterSwVersion = zMeterSwVersion;
    }

    public long getMeterNo() {
        return meterNo;
    }

    public void setMeterNo(long meterNo) {
        this.meterNo = meterNo;
    }
}
