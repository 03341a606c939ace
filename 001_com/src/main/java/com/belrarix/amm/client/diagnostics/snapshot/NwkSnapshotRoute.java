/*
 * Describes one routing table entry, giving a destination network address and the next hop used to
 * reach it.
 */
package com.belrarix.amm.client.diagnostics.snapshot;

import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class NwkSnapshotRoute implements Comparable<NwkSnapshotRoute> {
    @XStreamAsAttribute
    public ZigBeeNetworkAddress dst;

    @XStreamAsAttribute
    public ZigBeeNetworkAddress nextHop;

    /**
     * Orders by numeric destination address, with null first, which fixes the order of a device's
     * route list.
     */
    @Override
    public int compareTo(NwkSnapshotRoute o) {
        if ((dst == null) && (o.dst == null)) {
            return 0;
        }
        if (dst == null) {
            return -1;
        }
        if (o.dst == null) {
            return 1;
        }
        return Integer.compare(dst.getInt(), o.dst.getInt());
    }
    
}
