/*
 * Describes one neighbor table entry: the neighbor's network address, link costs in both
 * directions and received signal quality, each serialized as an XML attribute.
 */
package com.belrarix.amm.client.diagnostics.snapshot;

import com.belrarix.protocol.zigbee.resources.LinkQuality;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class NwkSnapshotNeighbor implements Comparable<NwkSnapshotNeighbor> {
    @XStreamAsAttribute
    public ZigBeeNetworkAddress nwk;

    @XStreamAsAttribute
    public int txCost;

    @XStreamAsAttribute
    public int rxCost;

    @XStreamAsAttribute
    public LinkQuality rxRssi;

    /**
     * Orders by the numeric value of the network address, with null addresses first, which keeps
     * the device's neighbor list sorted.
     */
    @Override
    public int compareTo(NwkSnapshotNeighbor o) {
        if ((nwk == null) && (o.nwk == null)) {
            return 0;
        }
        if (nwk == null) {
            return -1;
        }
        if (o.nwk == null) {
            return 1;
        }
        return Integer.compare(nwk.getInt(), o.nwk.getInt());
    }
}
