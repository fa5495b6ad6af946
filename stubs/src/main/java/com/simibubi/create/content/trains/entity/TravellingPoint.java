// Stand-in for Create's TravellingPoint (a wheel's place on the track graph): the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
// A point on an edge, going from node1 to node2, at a distance along the edge.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import net.minecraft.world.phys.Vec3;

public class TravellingPoint {
    public TrackNode node1;
    public TrackNode node2;
    public TrackEdge edge;
    public double position;
    public boolean upsideDown;

    public TravellingPoint() {
    }

    public TravellingPoint(TrackNode node1, TrackNode node2, TrackEdge edge, double position) {
        this.node1 = node1;
        this.node2 = node2;
        this.edge = edge;
        this.position = position;
    }

    public Vec3 getPosition(TrackGraph graph) {
        return getPosition(graph, false);
    }

    /**
     * Where the wheel is: a block above the track (below when upside down, or flipped), along a straight edge from
     * node1 toward node2; at node1 on a portal link.
     */
    public Vec3 getPosition(TrackGraph graph, boolean flipUpsideDown) {
        Vec3 from = node1.getLocation().getLocation();
        double length = edge.getLength();
        Vec3 onTrack = length == 0 ? from : from.add(node2.getLocation().getLocation().subtract(from).scale(position / length));
        // Offset is vertical here; Create uses the edge's normal, which tilts on banked track.
        return onTrack.add(0, upsideDown != flipUpsideDown ? -1 : 1, 0);
    }
}
