package com.belrarix.zigbee.trustcenter.msg;

import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;
import com.belrarix.zigbee.trustcenter.TrustCenterInstallationCodeInfo;
import com.belrarix.zigbee.trustcenter.TrustCenterJoinPermitDurationInfo;
import com.belrarix.zigbee.zcl.readattributes.ZclAttribute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class TrustCenterAuthorizeDeviceRequest. Used for authorizing devices.
 */
public class TrustCenterAuthorizeDeviceRequest extends AbstractZigBeeModemMessage {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -7496761474753323317L;

    /** The log. */
    private static Logger     log              = LoggerFactory.getLogger(ZclAttribute.class);

    /** The destination nwk address. */
    private ZigBeeNetworkAddress         destinationNwkAddress;

    /** The device address. */
    private EUI64Address                 deviceAddress;

    /** The join permit duration. */
    private TrustCenterJoinPermitDurationInfo joinPermitDuration;

    /** The installation code info. */
    private TrustCenterInstallationCodeInfo   installationCodeInfo;

    /**
     * Gets the destination nwk address.
     * 
     * @return the destinationNwkAddress
     */
    public ZigBeeNetworkAddress getDestinationNwkAddress() {

        return destinationNwkAddress;
    }

    /**
     * Sets the destination nwk address.
     * 
     * @param destinationNwkAddress
     *            the destinationNwkAddress to set
     */
    public void setDestinationNwkAddress(final ZigBeeNetworkAddress destinationNwkAddress) {

        this.destinationNwkAddress = destinationNwkAddress;
    }

    /**
     * Gets the device address.
     * 
     * @return the deviceAddress
     */
    public EUI64Address getDeviceAddress() {

        return deviceAddress;
    }

    /**
     * Sets the device address.
     * 
     * @param deviceAddress
     *            the deviceAddress to set
     */
    public void setDeviceAddress(final EUI64Address deviceAddress) {

        this.deviceAddress = deviceAddress;
    }

    /**
     * Gets the join permit duration.
     * 
     * @return the joinPermitDuration
     */
    public TrustCenterJoinPermitDurationInfo getJoinPermitDuration() {

        return joinPermitDuration;
    }

    /**
     * Sets the join permit duration.
     * 
     * @param joinPermitDuration
     *            the joinPermitDuration to set
     */
    public void setJoinPermitDuration(final TrustCenterJoinPermitDurationInfo joinPermitDuration) {

        this.joinPermitDuration = joinPermitDuration;
    }

    /**
     * Sets the installation code info.
     * 
     * @param installationCodeInfo
     *            the new installation code info
     */
    public void setInstallationCodeInfo(final TrustCenterInstallationCodeInfo installationCodeInfo) {

        this.installationCodeInfo = installationCodeInfo;
    }

    /**
     * Gets the installation code info.
     * 
     * @return the installation code info
     */
    public TrustCenterInstallationCodeInfo getInstallationCodeInfo() {

        return this.installationCodeInfo;
    }

    /**
     * First 2 bytes is zigbee address. Third byte is joinPermitDuration. Following 8 bytes is EUI64.
     * 
     * @return the int
     * @see com.belrarix.zigbee.modem.AbstractZigBeeModemMessage#_byteCount()
     */
    @Override
    public int _byteCount() {

        // Zigbee Address = 2
        // JoinPersmitDuration = 1
        // EUI64 = 8

        return 11 + (this.installationCodeInfo == null ? 2 : this.installationCodeInfo.byteCount());
    }

    /**
     * Sets the from bytes.
     * 
     * @param aBuffer
     *            the a buffer
     * @param aOffset
     *            the offset in bytes.
     * @return true, if successful
     * @see com.belrarix.zigbee.modem.AbstractZigBeeModemMessage#_setFromBytes(byte[], int)
     */
    @Override
    public boolean _setFromBytes(final byte[] aBuffer, int aOffset) {

        // Work on a local copy so that aOffset keeps the start position. The layout is a 2-byte
        // network address, then a 1-byte join permit duration, then an 8-byte EUI64, then the
        // installation code info.
        int offset = aOffset;

        // All four fields are replaced with fresh objects before decoding. No value from an
        // earlier decode or setter survives, and none of them is null afterwards.
        this.destinationNwkAddress = new ZigBeeNetworkAddress();
        this.deviceAddress = new EUI64Address();
        this.installationCodeInfo = new TrustCenterInstallationCodeInfo();
        this.joinPermitDuration = new TrustCenterJoinPermitDurationInfo();

        this.destinationNwkAddress.setFromBytes(aBuffer, offset);
        offset += 2;

        // The join permit duration is a single byte, so after it the EUI64 starts at aOffset + 3.
        this.joinPermitDuration.setFromByte(aBuffer[offset++]);

        // The false flag must match the one used in _insertAsBytes, or a round trip would change
        // the address.
        this.deviceAddress.setFromBytes(aBuffer, offset, false);
        offset += 8;

        // The installation code info starts at aOffset + 11, and its length is whatever its own
        // decoder consumes. This method returns true whenever the reads above do not throw.
        this.installationCodeInfo.setFromBytes(aBuffer, offset);
        return true;
    }

    /**
     * Insert as bytes.
     * 
     * @param aBuffer
     *            the a buffer
     * @param aOffset
     *            the offset
     * @return true, if successful
     * @see com.belrarix.zigbee.modem.AbstractZigBeeModemMessage#_insertAsBytes(byte[], int)
     */
    @Override
    public boolean _insertAsBytes(final byte[] aBuffer, int aOffset) {

        int offset = aOffset;

        // Both addresses are required. A missing one makes the insert fail before any byte is
        // written to aBuffer.
        if (this.destinationNwkAddress == null) {
            return false;
        }

        if (this.deviceAddress == null) {
            return false;
        }

        this.destinationNwkAddress.insertAsBytes(aBuffer, offset);
        offset += 2;

        // A missing join permit duration is written as 0 rather than failing the insert.
        aBuffer[offset++] = this.joinPermitDuration == null ? 0 : this.joinPermitDuration.marshall();

        this.deviceAddress.insertAsBytes(aBuffer, offset, false);
        offset += 8;

        // _byteCount reserves 2 bytes while this field is null. The default instance created here
        // stays on the object, so later _byteCount calls use its byteCount() instead.
        if (installationCodeInfo == null) {
            installationCodeInfo = new TrustCenterInstallationCodeInfo();
        }
        installationCodeInfo.insertAsBytes(aBuffer, offset);

        return true;
    }

    /**
     * Gets the type.
     * 
     * @return the type
     * @see com.belrarix.zigbee.modem.AbstractZigBeeModemMessage#getType()
     */
    @Override
    public ZigBeeModemMessageType getType() {

        return ZigBeeModemMessageType.TrustCenterAuthDeviceRequest;
    }
}
