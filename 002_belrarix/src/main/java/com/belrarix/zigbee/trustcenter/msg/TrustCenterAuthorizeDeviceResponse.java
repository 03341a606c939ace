/*
 * Carries the trust center's answer to an authorize-device request as an 11-byte payload: one
 * status byte, an 8-byte EUI64 device address, then a 2-byte network address. _setFromBytes and
 * _insertAsBytes walk that order with a running offset. Both turn any exception into a false
 * result instead of letting it escape to the caller.
 */
package com.belrarix.zigbee.trustcenter.msg;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.trustcenter.AuthorizeDeviceStatus;

public class TrustCenterAuthorizeDeviceResponse extends AbstractZigBeeModemMessage {

    private static final long serialVersionUID = -8528773970756078856L;
    private EUI64Address deviceAddress;
    private ZigBeeNetworkAddress networkAddress;
    private AuthorizeDeviceStatus status;

    public EUI64Address getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(EUI64Address deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public ZigBeeNetworkAddress getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(ZigBeeNetworkAddress networkAddress) {
        this.networkAddress = networkAddress;
    }

    public AuthorizeDeviceStatus getStatus() {
        return status;
    }

    public void setStatus(AuthorizeDeviceStatus status) {
        this.status = status;
    }

    @Override
    public ZigBeeModemMessageType getType() {
        return ZigBeeModemMessageType.TrustCenterAuthDeviceResponse;
    }

    @Override
    protected boolean _setFromBytes(byte[] aData, int aOffset) {

        int offset = aOffset;

        try {
            // Status is read first from one byte, and the offset steps past it, so the EUI64
            // starts at aOffset + 1. For aOffset 0 the network address then starts at byte 9.
            setStatus(AuthorizeDeviceStatus.getByValue(Tools.uByteToInt(aData[offset++])));
            setDeviceAddress(EUI64Address.unmarshall(aData, offset, false));
            offset += 8;
            setNetworkAddress(ZigBeeNetworkAddress.unmarshall(aData, offset));
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean _insertAsBytes(byte[] aData, int aOffset) {

        int offset = aOffset;

        try {
            // A null status is written as 0. A null deviceAddress or networkAddress throws inside
            // the try and yields false, but any bytes already written before that point stay in
            // aData.
            aData[offset++] = status == null ? 0 : (byte) status.value();
            deviceAddress.insertAsBytes(aData, offset, false);
            offset += 8;
            networkAddress.insertAsBytes(aData, offset);
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    protected int _byteCount() {
        // 1 + 8 + 2
        return 11;
    }

}
