/*
 * Builds or parses a trust center get-entry request made of a one-byte entry count followed by one
 * selector: either an 8-byte EUI64 address or a 2-byte entry number. Whether macAddress is null
 * picks the selector for both _byteCount and _insertAsBytes, so the two always agree.
 * _setFromBytes picks the selector from the buffer length instead.
 */
package com.belrarix.zigbee.trustcenter.msg;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.modem.AbstractZigBeeModemMessage;
import com.belrarix.zigbee.modem.ZigBeeModemMessageType;

public class TrustCenterGetEntryRequest extends AbstractZigBeeModemMessage {

    private static final long serialVersionUID = -1248685063233779538L;
    private int numberOfEntries;
    private int entryNumber;
    private EUI64Address macAddress;

    public TrustCenterGetEntryRequest() {
        // Without an address, the request uses the entry-number form.
        this(null);

    }

    public TrustCenterGetEntryRequest(EUI64Address address) {
        this.setMacAddress(address);
    }

    public EUI64Address getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(EUI64Address macAddress) {
        this.macAddress = macAddress;
    }

    public int getNumberOfEntries() {
        return numberOfEntries;
    }

    public void setNumberOfEntries(int aNumberOfEntries) {
        this.numberOfEntries = aNumberOfEntries;
    }

    public int getEntryNumber() {
        return this.entryNumber;
    }

    public void setEntryNumber(int aEntryNumber) {
        this.entryNumber = aEntryNumber;
    }

    @Override
    public int _byteCount() {
        // The size is 9 bytes with an EUI64 and 3 bytes with an entry number.
        return 1 + (this.macAddress != null ? 8 : 2);
    }

    @Override
    public ZigBeeModemMessageType getType() {
        return ZigBeeModemMessageType.TrustCenterGetEntryRequest;
    }

    @Override
    protected boolean _setFromBytes(byte[] aData, int aOffset) {
        int offset = aOffset;

        numberOfEntries = Tools.uByteToInt(aData[offset++]);

        // Rejects arrays under 2 bytes, and arrays that run more than two bytes past the offset
        // yet hold fewer than 8 bytes in total.
        if (aData.length < 2 || (aData.length > offset + 2 && aData.length < 8)) {
            return false;
        }

        // The EUI64 form is chosen only when the array ends exactly 8 bytes after the count byte.
        // With aOffset 0, a 9-byte array gives an address and a 3-byte array gives an entry
        // number.
        if (aData.length == offset + 8) {
            this.macAddress = EUI64Address.unmarshall(aData, offset, false);
        }
        else {
            this.entryNumber = Tools.getIntFromBytes(aData, offset, 2, false);
        }

        return true;
    }

    @Override
    protected boolean _insertAsBytes(byte[] aData, int aOffset) {
        int offset = aOffset;

        Tools.insertIntAsBytes(numberOfEntries, aData, offset++, 1, true);

        // When an address is set it takes precedence, and entryNumber is not written.
        if (this.macAddress != null) {
            this.macAddress.insertAsBytes(aData, offset, false);
        }
        else {
            Tools.insertIntAsBytes(this.entryNumber, aData, offset, 2, false);
        }

        return true;
    }
}
