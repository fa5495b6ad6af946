// Stand-in for Create's TrackGraph: the mod is not served by any registry here; only the members this mod calls.
// The edges between its nodes.
package com.simibubi.create.content.trains.graph;

public class TrackGraph {
    /** The edges leaving each node, by the node they lead to. */
    private final java.util.Map<TrackNode, java.util.Map<TrackNode, TrackEdge>> connectionsByNode = new java.util.IdentityHashMap<>();

    public java.util.Map<TrackNode, TrackEdge> getConnectionsFrom(TrackNode node) {
        return connectionsByNode.get(node);
    }

    /** Adds the edge from node1 to node2; false when there already is one. */
    public boolean putConnection(TrackNode node1, TrackNode node2, TrackEdge edge) {
        return connectionsByNode.computeIfAbsent(node1, n -> new java.util.IdentityHashMap<>()).putIfAbsent(node2, edge) == null;
    }
}
