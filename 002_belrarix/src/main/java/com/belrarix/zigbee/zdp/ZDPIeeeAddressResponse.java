/*
 * Decodes an IEEE address response: an 8-byte IEEE address, a two-byte network address, and an
 * optional child list. The child list is a count byte, a start index byte and one two-byte network
 * address per child. setFromBytes accepts replies that end after the addresses or after a zero
 * count. It rejects a count the remaining bytes cannot hold. Encoding is not implemented.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.IByteSerializable;
import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZDPIeeeAddressResponse implements IByteSerializable {
    
    private static final long serialVersionUID = 4963104322142060007L;
    private static Logger log = LoggerFactory.getLogger(ZDPIeeeAddressResponse.class);

    private EUI64Address remoteIeee;
    private ZigBeeNetworkAddress remoteNwk;
    private int numChildren;
    private int startIndex;
    private ZigBeeNetworkAddress[] childrenList;

    @Override
    public int byteCount() {
        return 0;
    }

    @Override
    public boolean setFromBytes(byte[] replyData, int index) {
        remoteIeee = EUI64Address.unmarshall(replyData, index, false);
        index += 8;

        remoteNwk = ZigBeeNetworkAddress.unmarshall(replyData, index);
        index += 2;

        // A reply that ends right after the two addresses is valid and has no children.
        if (replyData.length - index <= 0) {
            numChildren = 0;
            return true;
        }

        numChildren = Tools.getIntFromBytes(replyData, index++, 1, false);

        // A zero count returns before the start index is read, so startIndex and childrenList keep
        // whatever values they held.
        if (numChildren == 0)
            return true;

        // After the count, the reply needs one start index byte and two bytes per child. With 3
        // children that is 7 bytes; fewer returns false with numChildren already set.
        if (replyData.length - index < 1 + 2 * numChildren)
            return false;

        startIndex = Tools.getIntFromBytes(replyData, index++, 1, false);

        log.debug("Found children: " + String.valueOf(numChildren));
        childrenList = new ZigBeeNetworkAddress[numChildren];
        for (int i = 0; i < numChildren; i++) {
            childrenList[i] = ZigBeeNetworkAddress.unmarshall(replyData, index);
            index += 2;
            log.debug("Found child: " + childrenList[i]);
        }

        return true;
    }

    @Override
    public boolean insertAsBytes(byte[] buffer, int index) {
        return false;
    }

    public EUI64Address getRemoteIeee() {
        return remoteIeee;
    }

    public void setRemoteIeee(EUI64Address remoteIeee) {
        this.remoteIeee = remoteIeee;
    }

    public ZigBeeNetworkAddress getRemoteNwk() {
        return remoteNwk;
    }

    public void setRemoteNwk(ZigBeeNetworkAddress remoteNwk) {
        this.remoteNwk = remoteNwk;
    }

    public int getNumChildren() {
        return numChildren;
    }

    public void setNumChildren(int numChildren) {
        this.numChildren = numChildren;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public ZigBeeNetworkAddress[] getChildrenList() {
        return childrenList;
    }

    public void setChildrenList(ZigBeeNetworkAddress[] childrenList) {
        this.childrenList = childrenList;
    }
}
