/*
 * Decodes a device announcement: a two-byte network address, then an 8-byte IEEE address, then
 * capability flags. The results are exposed through read-only getters. Encoding is not
 * implemented.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.MACcapabilityFlags;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

public class ZDPDeviceAnnounce implements IByteSerializable {
    private static final long serialVersionUID = 4963104322142060007L;

    private ZigBeeNetworkAddress nwkAddr;
    private EUI64Address ieeeAddr;
    private MACcapabilityFlags capability;

    @Override
    public int byteCount() {
        return 0;
    }

    @Override
    public boolean setFromBytes(byte[] data, int offset) {
        nwkAddr = ZigBeeNetworkAddress.unmarshall(data, offset);
        offset += 2;

        ieeeAddr = EUI64Address.unmarshall(data, offset, false);
        offset += 8;

        // The capability flags start 10 bytes after the original offset. No length check is made
        // here, and the method returns true whenever no call throws.
        capability = MACcapabilityFlags.unmarshall(data, offset);
        return true;
    }

    @Override
    public boolean insertAsBytes(byte[] buffer, int index) {
        return false;
    }

    public ZigBeeNetworkAddress getNwkAddr() {
        return nwkAddr;
    }

    public EUI64Address getIeeeAddr() {
        return ieeeAddr;
    }

    public MACcapabilityFlags getCapability() {
        return capability;
    }
}
