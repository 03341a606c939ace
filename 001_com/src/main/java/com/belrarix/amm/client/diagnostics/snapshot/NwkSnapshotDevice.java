/*
 * Represents one device in a snapshot: its network and IEEE addresses plus its neighbor and route
 * tables. Neighbors are replaced by network address, and duplicate route objects are refused. Both
 * lists are kept sorted after each addition.
 */
package com.belrarix.amm.client.diagnostics.snapshot;

import com.belrarix.zigbee.EUI64Address;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NwkSnapshotDevice implements Comparable<NwkSnapshotDevice> {
    @XStreamAsAttribute
    public ZigBeeNetworkAddress nwk;
    
    @XStreamAsAttribute
    public EUI64Address ieee;

    @XStreamImplicit(itemFieldName = "neighbor")
    private List<NwkSnapshotNeighbor> neighbors;

    @XStreamImplicit(itemFieldName = "route")
    private List<NwkSnapshotRoute> routes;

    
    public NwkSnapshotDevice(ZigBeeNetworkAddress nwk, EUI64Address ieee) {
        this.nwk = nwk;
        this.ieee = ieee;
        readResolve();
    }

    public NwkSnapshotDevice(String nwk, String ieee) {
        this(ZigBeeNetworkAddress.unmarshall(nwk), EUI64Address.unmarshall(ieee, true));
    }
    
    /**
     * Builds a device from fixed literal addresses with empty lists.
     */
    public NwkSnapshotDevice() {
        this(ZigBeeNetworkAddress.unmarshall("FFFF"), EUI64Address.unmarshall("000000000000", true));
    }
    
    /**
     * Called after XStream deserialization as well as from the constructors, so both lists are
     * always non-null.
     */
    protected final NwkSnapshotDevice readResolve() {
        if (neighbors == null) {
            neighbors = new ArrayList<NwkSnapshotNeighbor>();
        }
        if (routes == null) {
            routes = new ArrayList<NwkSnapshotRoute>();
        }
        return this;
    }
    
    /**
     * Removes every existing entry with the same network address, where null matches null, before
     * adding. The newest report for a neighbor therefore replaces the old one. The list is then
     * kept in numeric address order.
     */
    public boolean addNeighbor(NwkSnapshotNeighbor neighbor) {
        if (neighbor == null) {
            return false;
        }

        for (Iterator<NwkSnapshotNeighbor> it = neighbors.iterator(); it.hasNext();) {
            NwkSnapshotNeighbor existingNeighbor = it.next();
            if ((existingNeighbor.nwk == null) ? (neighbor.nwk == null) : existingNeighbor.nwk.equals(neighbor.nwk)) {
                it.remove();
            }
            
        }
        neighbors.add(neighbor);
        Collections.sort(neighbors);
        return true;
    }
    
    public List<NwkSnapshotNeighbor> getNeighbors() {
        return neighbors;
    }
    
    /**
     * contains relies on equals, which NwkSnapshotRoute does not override, so only the very same
     * route object counts as a duplicate. Returns false for null or a duplicate.
     */
    public boolean addRoute(NwkSnapshotRoute route) {
        if (route == null) {
            return false;
        }
        
        if (routes.contains(route)) {
            return false;
        }
        
        routes.add(route);
        Collections.sort(routes);
        return true;
    }
    
    public List<NwkSnapshotRoute> getRoutes() {
        return routes;
    }
    
    /**
     * Orders by IEEE address with null first. NwkSnapshot.addDevice uses this ordering to keep its
     * device list sorted.
     */
    @Override
    public int compareTo(NwkSnapshotDevice o) {
        if ((ieee == null) && (o.ieee == null)) {
            return 0;
        }
        
        if (ieee == null) {
            return -1;
        }
        
        if (o.ieee == null) {
            return 1;
        }
        
        return ieee.compareTo(o.ieee);
    }
    
}
