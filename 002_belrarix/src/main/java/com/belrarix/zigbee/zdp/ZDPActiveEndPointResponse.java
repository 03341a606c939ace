/*
 * Decodes an active endpoint response: a two-byte network address, a one-byte endpoint count, then
 * one byte per endpoint. setFromBytes checks the count byte and the endpoint bytes against the
 * remaining data and returns false when either is missing. Encoding is not implemented.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

public class ZDPActiveEndPointResponse implements IByteSerializable {
    private static final long serialVersionUID = 4963104322142060007L;

    private ZigBeeNetworkAddress nwkOfInterest;
    private int activeEPCount;
    private int[] endPointList;

    @Override
    public int byteCount() {
        // The size is two address bytes, one count byte and one byte per endpoint. endPointList is
        // null after a zero count, giving 3; two endpoints give 5.
        return 3 + (endPointList == null ? 0 : endPointList.length);
    }

    @Override
    public boolean setFromBytes(byte[] data, int offset) {
        nwkOfInterest = ZigBeeNetworkAddress.unmarshall(data, offset);
        offset += 2;

        if (data.length - offset < 1)
            return false;
        activeEPCount = Tools.getIntFromBytes(data, offset++, 1, false);
        // A false return leaves nwkOfInterest and activeEPCount already set. With a count of 3 and
        // only two bytes left, the list is never allocated.
        if (data.length - offset < activeEPCount)
            return false;
        // A zero count leaves endPointList null rather than an empty array.
        if (activeEPCount > 0)
            endPointList = new int[activeEPCount];

        for (int i = 0; i < activeEPCount; i++) {
            endPointList[i] = Tools.getIntFromBytes(data, offset++, 1, false);
        }       
        return true;
    }

    @Override
    public boolean insertAsBytes(byte[] buffer, int index) {
        return false;
    }

    public ZigBeeNetworkAddress getNwkOfInterest() {
        return nwkOfInterest;
    }

    public void setNwkOfInterest(ZigBeeNetworkAddress nwkOfInterest) {
        this.nwkOfInterest = nwkOfInterest;
    }

    public int getActiveEPCount() {
        return activeEPCount;
    }

    public void setActiveEPCount(int activeEPCount) {
        this.activeEPCount = activeEPCount;
    }

    public int[] getEndPointList() {
        return endPointList;
    }

    public void setEndPointList(int[] endPointList) {
        this.endPointList = endPointList;
    }
}
