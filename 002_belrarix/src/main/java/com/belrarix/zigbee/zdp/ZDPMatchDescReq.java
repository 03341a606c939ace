/*
 * Decodes a match descriptor request: a two-byte network address of interest, a two-byte profile
 * id, then an input cluster list and an output cluster list. Each list is a count byte followed by
 * two bytes per cluster id. setFromBytes checks each count byte and each list against the
 * remaining data and returns false when one runs short. Fields read before that point stay set.
 * Encoding is not implemented.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

public class ZDPMatchDescReq implements IByteSerializable {
    private static final long serialVersionUID = 4963104322142060007L;

    private ZigBeeNetworkAddress nwkOfInterest;
    private int profileId;

    private int inputClusterCount;
    private int[] inputClusterList;
    private int outputClusterCount;
    private int[] outputClusterList;

    @Override
    public int byteCount() {
        return 0;
    }

    @Override
    public boolean setFromBytes(byte[] data, int offset) {
        nwkOfInterest = ZigBeeNetworkAddress.unmarshall(data, offset);
        offset += 2;

        profileId = Tools.getIntFromBytes(data, offset, 2, false);
        offset += 2;

        if (data.length - offset < 1)
            return false;
        inputClusterCount = Tools.getIntFromBytes(data, offset++, 1, false);
        // Each cluster id takes two bytes, so an input count of 2 needs 4 more bytes.
        if (data.length - offset < 2 * inputClusterCount)
            return false;
        // A zero count leaves inputClusterList null rather than empty.
        if (inputClusterCount > 0)
            inputClusterList = new int[inputClusterCount];

        for (int i = 0; i < inputClusterCount; i++) {
            inputClusterList[i] = Tools.getIntFromBytes(data, offset, 2, false);
            offset += 2;
        }

        // The output list follows the input list directly and is checked the same way. A zero
        // output count leaves outputClusterList null.
        if (data.length - offset < 1)
            return false;
        outputClusterCount = Tools.getIntFromBytes(data, offset++, 1, false);
        if (data.length - offset < 2 * outputClusterCount)
            return false;
        if (outputClusterCount > 0)
            outputClusterList = new int[outputClusterCount];

        for (int i = 0; i < outputClusterCount; i++) {
            outputClusterList[i] = Tools.getIntFromBytes(data, offset, 2, false);
            offset += 2;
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

    public int getProfileId() {
        return profileId;
    }

    public int getInputClusterCount() {
        return inputClusterCount;
    }

    public int[] getInputClusterList() {
        return inputClusterList;
    }

    public int getOutputClusterCount() {
        return outputClusterCount;
    }

    public int[] getOutputClusterList() {
        return outputClusterList;
    }
}
