/*
 * Encodes and decodes a fixed 21-byte reply that carries a coordinator MAC and software version, a
 * channel number, and a gateway MAC and software version. `fillFromBytesWOType` and
 * `insertBytesWOType` walk the same field order, each advancing a running offset and returning it
 * to the caller. The getters create empty default objects on first use. That lets the copy steps
 * and `getValues` run on a unit that was never filled or set.
 */
package com.belrarix.amm.v2.data;

import com.belrarix.amm.common.Tools;
import com.belrarix.amm.v2.telegram.Mac48BitAddress;
import com.belrarix.amm.v2.telegram.Mac64BitAddress;

import java.util.LinkedHashMap;

/**
 * @see DataType#SW_VERSION_ZCOORD_EGATEWAY_REPLY
 */
public class SystemSwVersionGwAndZCoordReply extends AbstractDataUnit {
    /**
     * Sum of the field widths: 8 + 3 + 1 + 6 + 3 = 21.
     */
    private static int LENGTH = 21;
    private Mac64BitAddress zCoordMac; // 8 bytes
    private byte[] zCoordSwVersion; // 3 bytes
    private int deviceNwFormationChannel; // 1 byte
    private Mac48BitAddress gwMac; // 6 bytes
    private byte[] gwSwVersion; // 3 bytes

    @Override
    protected int _getDataTypeInt() {
        return DataType.SW_VERSION_ZCOORD_EGATEWAY_REPLY.value();
    }

    @Override
    protected int getLengthWOType() {
        return LENGTH;
    }

    /**
     * Reads fields strictly in wire order, starting at offset. The length argument is not checked,
     * so the buffer must hold at least 21 bytes from offset.
     */
    @Override
    public int fillFromBytesWOType(byte[] bytes, int offset, int length) {
        // Get z-coordinator MAC
        zCoordMac = new Mac64BitAddress(bytes, offset, true);
        offset += 8;
        // Get z-coordinator Sw version
        System.arraycopy(bytes, offset, getZCoordSwVersion(), 0, getZCoordSwVersion().length);
        offset += getZCoordSwVersion().length;
        // Get z-coordinator network channel
        deviceNwFormationChannel = Tools.uByteToInt(bytes[offset]);
        offset++;
        // Get gateway MAC
        gwMac = new Mac48BitAddress(bytes, offset, true);
        offset += Mac48BitAddress.LENGTH;
        // Get gateway SW version
        System.arraycopy(bytes, offset, getGwSwVersion(), 0, getGwSwVersion().length);
        offset += getGwSwVersion().length;
        return offset;
    }

    /**
     * Mirrors the read order. A missing MAC writes nothing but the offset still moves past its
     * slot, so later fields land in the same positions. Those slot bytes keep whatever the buffer
     * already held.
     */
    @Override
    public int insertBytesWOType(byte[] bytes, int offset) {
        // Write z-coordinator MAC
        if (zCoordMac != null) {
            zCoordMac.insertBytes(bytes, offset);
        }
        offset += 8;
        // Write z-coordinator Sw version
        System.arraycopy(getZCoordSwVersion(), 0, bytes, offset, getZCoordSwVersion().length);
        offset += getZCoordSwVersion().length;
        // Write z-coordinator network channel
        bytes[offset] = (byte) deviceNwFormationChannel;
        offset++;
        // Write gateway MAC
        if (gwMac != null) {
            gwMac.insertBytes(bytes, offset);
        }
        offset += Mac48BitAddress.LENGTH;
        // Write gateway Sw version
        System.arraycopy(getGwSwVersion(), 0, bytes, offset, getGwSwVersion().length);
        offset += getGwSwVersion().length;
        return offset;
    }

    @Override
    public LinkedHashMap<String, Object> getValues() {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        // Goes through the getters, so an unset MAC or version appears as a newly created empty
        // object rather than null.
        values.put("ZCoord MAC", getZCoordMac());
        values.put("ZCoord Sw ver", Tools.toHexString(getZCoordSwVersion()));
        values.put("Gateway MAC", getGwMac());
        values.put("Gateway Sw ver", Tools.toHexString(getGwSwVersion()));
        values.put("Nw Channel", getDeviceNwFormationChannel());
        return values;
    }

    public int getDeviceNwFormationChannel() {
        return deviceNwFormationChannel;
    }

    public void setDeviceNwFormationChannel(int deviceNwFormationChannel) {
        this.deviceNwFormationChannel = deviceNwFormationChannel;
    }

    public Mac48BitAddress getGwMac() {
        if (gwMac == null) {
            gwMac = new Mac48BitAddress();
        }
        return gwMac;
    }

    public void setGwMac(Mac48BitAddress gwMac) {
        this.gwMac = gwMac;
    }

    /**
     * Lazily allocates a zeroed 3-byte array. The same array is returned and filled in place by
     * later reads.
     */
    public byte[] getGwSwVersion() {
        if (gwSwVersion == null) {
            gwSwVersion = new byte[3];
        }
        return gwSwVersion;
    }

    public void setGwSwVersion(byte[] gwSwVersion) {
        this.gwSwVersion = gwSwVersion;
    }

    public Mac64BitAddress getZCoordMac() {
        if (zCoordMac == null) {
            zCoordMac = new Mac64BitAddress();
        }
        return zCoordMac;
    }

    public void setZCoordMac(Mac64BitAddress zCoordMac) {
        this.zCoordMac = zCoordMac;
    }

    public byte[] getZCoordSwVersion() {
        if (zCoordSwVersion == null) {
            zCoordSwVersion = new byte[3];
        }
        return zCoordSwVersion;
    }

    public void setZCoordSwVersion(byte[] zCoordSwVersion) {
        this.zCoordSwVersion = zCoordSwVersion;
    }
}
