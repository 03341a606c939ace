/*
 * Parses a trust center update-device notice from a fixed 19-byte payload. The fields are read in
 * order: a parent EUI64 address, a device EUI64 address, a network address and a status byte. The
 * setters and getters only store and expose those four values.
 */
package com.belrarix.zigbee.trustcenter.msg;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.trustcenter.TrustCenterDeviceStatus;

public class TrustCenterUpdateDeviceMessage extends AbstractZigBeeModemMessage {

    private static final long serialVersionUID = -5625689923416064876L;

    private EUI64Address      parentAddress;
    private EUI64Address      deviceAddress;
    private ZigBeeNetworkAddress        networkAddress;
    private TrustCenterDeviceStatus status;

    /**
     * The length is 8 + 8 + 2 + 1 bytes, for the two EUI64 addresses, the network address and the
     * status. _byteCount reports it regardless of which fields are set.
     */
    public static final int   LENGTH           = 19;

    public EUI64Address getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(EUI64Address aDeviceAddress) {
        this.deviceAddress = aDeviceAddress;
    }

    public ZigBeeNetworkAddress getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(ZigBeeNetworkAddress aNetworkAddress) {
        this.networkAddress = aNetworkAddress;
    }

    public EUI64Address getParentAddress() {
        return this.parentAddress;
    }

    public void setParentAddress(EUI64Address aParentAddress) {
        this.parentAddress = aParentAddress;
    }

    public TrustCenterDeviceStatus getStatus() {
        return this.status;
    }

    public void setStatus(TrustCenterDeviceStatus aStatus) {
        this.status = aStatus;
    }

    @Override
    public ZigBeeModemMessageType getType() {
        return ZigBeeModemMessageType.TrustCenterUpdateDevice;
    }

    @Override
    public int _byteCount() {
        return LENGTH;
    }

    @Override
    protected boolean _setFromBytes(byte[] aData, int aOffset) {
        int offset = aOffset;
        // Any exception while reading, such as one from a buffer shorter than offset + 19, prints
        // its stack trace and becomes a false result.
        try {
            this.parentAddress = EUI64Address.unmarshall(aData, offset, false);
            offset += 8;
            this.deviceAddress = EUI64Address.unmarshall(aData, offset, false);
            offset += 8;
            this.networkAddress = ZigBeeNetworkAddress.unmarshall(aData, offset);
            offset += 2;
            // Status is the last byte, at aOffset + 18, so the offset is not advanced after it.
            this.status = TrustCenterDeviceStatus.getByValue(Tools.uByteToInt(aData[offset]));
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected boolean _insertAsBytes(byte[] aData, int aOffset) {
        return false;
    }
}
