/*
 * Builds one dynamic GEXF graph from a list of network snapshots and writes it to a stream. The
 * snapshots are sorted by time, and each one is given a half-open time interval. In that interval
 * every reporting device becomes a node, every neighbor entry becomes a directed edge from the
 * neighbor to the reporting device, and every edge gets the routes that pass through it. Nodes and
 * edges are looked up by address string and reused across snapshots. Each snapshot adds a spell
 * and time-bound attribute values to them, so one node or edge carries its whole history. The
 * document is written once, after the last snapshot.
 */
package com.belrarix.amm.client.diagnostics.snapshot;

import com.belrarix.amm.common.Tools;
import com.belrarix.zigbee.ZigBeeNetworkAddress;

import it.uniroma1.dis.wsngroup.gexf4j.core.Edge;
import it.uniroma1.dis.wsngroup.gexf4j.core.EdgeType;
import it.uniroma1.dis.wsngroup.gexf4j.core.Gexf;
import it.uniroma1.dis.wsngroup.gexf4j.core.Graph;
import it.uniroma1.dis.wsngroup.gexf4j.core.IntervalType;
import it.uniroma1.dis.wsngroup.gexf4j.core.Mode;
import it.uniroma1.dis.wsngroup.gexf4j.core.Node;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.Attribute;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.AttributeClass;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.AttributeList;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.AttributeType;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.AttributeValue;
import it.uniroma1.dis.wsngroup.gexf4j.core.data.Datum;
import it.uniroma1.dis.wsngroup.gexf4j.core.dynamic.Spell;
import it.uniroma1.dis.wsngroup.gexf4j.core.dynamic.Spellable;
import it.uniroma1.dis.wsngroup.gexf4j.core.impl.GexfImpl;
import it.uniroma1.dis.wsngroup.gexf4j.core.impl.SpellImpl;
import it.uniroma1.dis.wsngroup.gexf4j.core.impl.StaxGraphWriter;
import it.uniroma1.dis.wsngroup.gexf4j.core.impl.data.AttributeListImpl;
import it.uniroma1.dis.wsngroup.gexf4j.core.impl.data.AttributeValueImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GEXF_Util {
    /**
     * Scans every node in the graph, so each lookup costs time linear in the node count. It
     * creates the node only when none has this id and addNodes is true; otherwise a missing node
     * yields null.
     */
    private static Node getNode(Graph graph, String id, boolean addNodes) {
        Node res = null;
        for (Node n : graph.getNodes()) {
            if (n.getId().equals(id)) {
                res = n;
                break;
            }
        }
        if ((res == null) && addNodes) {
            res = graph.createNode(id);
        }
        return res;
    }

    /**
     * Looks only at the source node's edges for one whose target is dst, so A to B and B to A are
     * separate edges. Returns null when either endpoint is missing, or when no edge exists and
     * addEdges is false.
     */
    private static Edge getEdge(Graph graph, String sourceId, String targetId, boolean addNodes, boolean addEdges) {
        Edge res = null;
        Node src = getNode(graph, sourceId, addNodes);
        Node dst = getNode(graph, targetId, addNodes);
        if ((src != null) && (dst != null)) {
            for (Edge e : src.getEdges()) {
                if (e.getTarget().equals(dst)) {
                    res = e;
                    break;
                }
            }
            if ((res == null) && addEdges) {
                res = src.connectTo(dst);
                res.setEdgeType(EdgeType.DIRECTED);
            }
        }
        return res;
    }

    /**
     * Appends a value valid from start up to end, with the end open. The next snapshot's value,
     * which starts at that same instant, therefore does not overlap this one. Every call appends,
     * so an element gains one value per snapshot it appears in.
     */
    private static void addIntervalAttribute(Datum datum, Attribute attribute, String value, Date start, Date end) {
        AttributeValue attVal = new AttributeValueImpl(attribute);
        attVal.setValue(value);
        attVal.setStartValue(start);
        attVal.setEndValue(end).setEndIntervalType(IntervalType.OPEN);
        datum.getAttributeValues().add(attVal);
    }

    /**
     * Keeps the first value ever stored for this attribute and silently ignores later ones. Static
     * nwk and ieee therefore come from the earliest snapshot that registered the node.
     */
    private static void addUniqueAttribute(Datum datum, Attribute attribute, String value) {
        AttributeValue attVal = new AttributeValueImpl(attribute);
        attVal.setValue(value);
        for (AttributeValue val : datum.getAttributeValues()) {
            if (val.getAttribute().equals(attribute)) {
                return;
            }
        }
        datum.getAttributeValues().add(attVal);
    }

    /**
     * Records that the node or edge exists during [start, end). One spell is added per snapshot in
     * which the element appears.
     */
    private static void addInterval(Spellable spellable, Date start, Date end) {
        Spell spellN = new SpellImpl();
        spellN.setStartValue(start);
        spellN.setEndValue(end).setEndIntervalType(IntervalType.OPEN);
        spellable.getSpells().add(spellN);
    }

    /**
     * Looks up the source device in this snapshot by network address and collects the destination
     * of every route whose next hop is dst. Returns an empty list when the source device is not in
     * the snapshot.
     */
    private static List<String> getRoutes(NwkSnapshot snapshot, ZigBeeNetworkAddress src, ZigBeeNetworkAddress dst) {
        List<String> routes = new ArrayList<String>();
        NwkSnapshotDevice srcDevice = snapshot.getDevice(src);
        if (srcDevice != null) {
            for (NwkSnapshotRoute route : srcDevice.getRoutes()) {
                if (route.nextHop.equals(dst)) {
                    routes.add(route.dst.toString());
                }
            }
        }
        return routes;
    }
    
    // Parses a hex string, reversing its byte order before unmarshalling
    private static ZigBeeNetworkAddress nwkFromString(String string) {
        byte[] msbNwk = Tools.hexStringToByteArray(string, true);
        Tools.reverseByteArray(msbNwk);
        return ZigBeeNetworkAddress.unmarshall(msbNwk, 0);
        
    }
    
    /**
     * Node ids are produced by ZigBeeNetworkAddress.toString, so this depends on nwkFromString
     * parsing that same text back into an address.
     */
    private static List<String> getRoutes(NwkSnapshot snapshot, String src, String dst) {
        ZigBeeNetworkAddress srcNwk = nwkFromString(src);
        ZigBeeNetworkAddress dstNwk = nwkFromString(dst);
        return getRoutes(snapshot, srcNwk, dstNwk);
    }

    /**
     * addUnknownNeighbors decides whether a neighbor that was never reported as a device still
     * gets a node and an edge. The same graph object accumulates every snapshot before it is
     * serialized.
     */
    public static void exportSnapshots(List<NwkSnapshot> snapshots, OutputStream out, boolean addUnknownNeighbors) throws FileNotFoundException, IOException {
        Gexf gexf = new GexfImpl();
        gexf.getMetadata().setLastModified(new Date())
                .setCreator("snapshot-tool.example")
                .setDescription("Network Snapshot");
        Graph graph = gexf.getGraph();
        graph.setDefaultEdgeType(EdgeType.DIRECTED)
                .setMode(Mode.DYNAMIC)
                .setTimeType("dateTime");

        AttributeList staticNodeAttrs = new AttributeListImpl(AttributeClass.NODE);
        staticNodeAttrs.setMode(Mode.STATIC);
        graph.getAttributeLists().add(staticNodeAttrs);
        Attribute n_Nwk = staticNodeAttrs.createAttribute("n_nwk", AttributeType.STRING, "nwk");
        Attribute n_Ieee = staticNodeAttrs.createAttribute("n_ieee", AttributeType.STRING, "ieee");

        AttributeList dynNodeAttrs = new AttributeListImpl(AttributeClass.NODE);
        dynNodeAttrs.setMode(Mode.DYNAMIC);
        graph.getAttributeLists().add(dynNodeAttrs);
        Attribute n_NumRoutes = dynNodeAttrs.createAttribute("n_numRoutes", AttributeType.INTEGER, "numRoutes");
        Attribute n_NumNeighbors = dynNodeAttrs.createAttribute("n_numNeighbors", AttributeType.INTEGER, "numNeighbors");

        AttributeList edgeAttrs = new AttributeListImpl(AttributeClass.EDGE);
        edgeAttrs.setMode(Mode.DYNAMIC);
        graph.getAttributeLists().add(edgeAttrs);
        Attribute e_RxCost = edgeAttrs.createAttribute("e_rxCost", AttributeType.INTEGER, "rxCost");
        Attribute e_TxCost = edgeAttrs.createAttribute("e_txCost", AttributeType.INTEGER, "txCost");
        Attribute e_RxRssi = edgeAttrs.createAttribute("e_rxRssi", AttributeType.FLOAT, "rxRssi");
        Attribute e_NumRoutes = edgeAttrs.createAttribute("e_numRoutes", AttributeType.INTEGER, "numRoutes");
        Attribute e_Routes = edgeAttrs.createAttribute("e_routes", AttributeType.STRING, "routes");

        // Sorts the caller's list in place by timestamp. This is required because each interval
        // ends where the next snapshot begins.
        Collections.sort(snapshots);
        for (int i = 0; i < snapshots.size(); i++) {
            NwkSnapshot snapshot = snapshots.get(i);
            Date startInterval = snapshot.getTimestamp();
            Date endInterval;
            // With snapshots at 0 ms and 420000 ms, the first covers [0, 420000) and the last
            // covers [420000, 720000), since the final one is given 5 * 60 * 1000 = 300000 ms.
            if ((i + 1) < snapshots.size()) {
                endInterval = snapshots.get(i + 1).getTimestamp();
            } else {
                endInterval = new Date(startInterval.getTime() + (5 * 60 * 1000));
            }

            // Register nodes
            for (NwkSnapshotDevice device : snapshot.getDevices()) {
                Node n = getNode(graph, device.nwk.toString(), true);
                n.setLabel(device.nwk.toString());
                addUniqueAttribute(n, n_Nwk, device.nwk.toString());
                addUniqueAttribute(n, n_Ieee, device.ieee.toString());
                addIntervalAttribute(n, n_NumRoutes, String.valueOf(device.getRoutes().size()), startInterval, endInterval);
                addIntervalAttribute(n, n_NumNeighbors, String.valueOf(device.getNeighbors().size()), startInterval, endInterval);

                addInterval(n, startInterval, endInterval);
            }

            // Add Edges
            for (NwkSnapshotDevice device : snapshot.getDevices()) {
                for (NwkSnapshotNeighbor neighbor : device.getNeighbors()) {
                    Edge e = getEdge(graph, neighbor.nwk.toString(), device.nwk.toString(), addUnknownNeighbors, true);
                    if (e == null) {
                        continue;
                    }

                    addInterval(e, startInterval, endInterval);
                    addIntervalAttribute(e, e_RxCost, String.valueOf(neighbor.rxCost), startInterval, endInterval);
                    addIntervalAttribute(e, e_TxCost, String.valueOf(neighbor.txCost), startInterval, endInterval);
                    addIntervalAttribute(e, e_RxRssi, String.valueOf(neighbor.rxRssi.getRSSI()), startInterval, endInterval);
                }
            }

            // Add Routes
            for (Edge e : graph.getAllEdges()) {
                List<String> routes = getRoutes(snapshot, e.getSource().getId(), e.getTarget().getId());
                addIntervalAttribute(e, e_NumRoutes, String.valueOf(routes.size()), startInterval, endInterval);
                addIntervalAttribute(e, e_Routes, routes.toString(), startInterval, endInterval);
            }
            
        }

        StaxGraphWriter graphWriter = new StaxGraphWriter();
        graphWriter.writeToStream(gexf, out, "UTF-8");

    }

}
