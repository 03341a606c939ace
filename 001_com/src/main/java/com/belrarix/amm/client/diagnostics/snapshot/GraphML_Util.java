/*
 * Writes a single network snapshot as a static GraphML graph. Devices become vertices keyed by
 * their network address string. Neighbor entries become edges from the neighbor to the reporting
 * device, with the id "neighbor-device". Routing entries are then attached to the edge that leads
 * from the routing device to the route's next hop.
 */
package com.belrarix.amm.client.diagnostics.snapshot;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.tg.TinkerGraph;
import com.tinkerpop.blueprints.util.io.graphml.GraphMLWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class GraphML_Util {
    public static void exportSnapshot(NwkSnapshot snapshot, OutputStream out, boolean addUnknownNeighbors) throws FileNotFoundException, IOException {
        TinkerGraph graph = new TinkerGraph();

        // Register vertices
        for (NwkSnapshotDevice device : snapshot.getDevices()) {
            Vertex v = ((Graph) graph).addVertex(device.nwk.toString());
            v.setProperty("nwk", device.nwk.toString());
            v.setProperty("ieee", device.ieee.toString());
            v.setProperty("numRoutes", device.getRoutes().size());
            v.setProperty("numNeighbors", device.getNeighbors().size());
        }

        // Add Edges
        for (NwkSnapshotDevice device : snapshot.getDevices()) {
            for (NwkSnapshotNeighbor neighbor : device.getNeighbors()) {
                String d = device.nwk.toString();
                String s = neighbor.nwk.toString();

                Vertex dst = ((Graph) graph).getVertex(d);
                Vertex src = ((Graph) graph).getVertex(s);
                // An unknown neighbor is given only the nwk property and an ieee of "N/A". It has
                // no numRoutes or numNeighbors, because it is not a reporting device.
                if (src == null) {
                    if (addUnknownNeighbors) {
                        src = ((Graph) graph).addVertex(s);
                        src.setProperty("nwk", s);
                        src.setProperty("ieee", "N/A");
                    } else {
                        continue;
                    }
                }

                // The id is source and target joined by "-", which lets the route pass rebuild it
                // from two address strings. routes and numRoutes start empty and 0, so every edge
                // carries both properties even if no route uses it.
                Edge e = ((Graph) graph).addEdge(s + "-" + d, src, dst, "Neighbor");
                e.setProperty("rxCost", neighbor.rxCost);
                e.setProperty("txCost", neighbor.txCost);
                e.setProperty("rxRssi", neighbor.rxRssi.getRSSI());
                e.setProperty("routes", new ArrayList<String>());
                e.setProperty("numRoutes", 0);
            }
        }

        // Add Routes
        for (NwkSnapshotDevice device : snapshot.getDevices()) {
            for (NwkSnapshotRoute route : device.getRoutes()) {
                String s = device.nwk.toString();
                String d = route.nextHop.toString();
                Edge e = ((Graph) graph).getEdge(s + "-" + d);
                if (e != null) {
                    Object o = e.getProperty("routes");
                    List<String> rList;
                    if (o instanceof List<?>) {
                        rList = (List<String>) o;
                    } else {
                        rList = new ArrayList<String>();
                    }
                    rList.add(route.dst.toString());
                    e.setProperty("routes", rList);
                    e.setProperty("numRoutes", rList.size());
                }
            }
        }

        GraphMLWriter writer = new GraphMLWriter((Graph) graph);
        writer.setNormalize(true);
        writer.outputGraph(out);
    }
    
}
