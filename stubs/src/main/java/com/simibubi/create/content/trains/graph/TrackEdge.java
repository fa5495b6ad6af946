// Stand-in for Create's TrackEdge: the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.track.BezierConnection;

import net.minecraft.nbt.CompoundTag;

public class TrackEdge {
    public TrackNode node1;
    public TrackNode node2;
    BezierConnection turn;

    public TrackEdge(TrackNode node1, TrackNode node2, BezierConnection turn) {
        this.node1 = node1;
        this.node2 = node2;
        this.turn = turn;
    }

    /** A portal link has no length; a straight edge is as long as its nodes are apart (curves are not stood in). */
    public double getLength() {
        return isInterDimensional() ? 0 : node1.getLocation().getLocation().distanceTo(node2.getLocation().getLocation());
    }

    /** Whether a train can go on from this edge onto the other: across any portal link, else without turning back. */
    public boolean canTravelTo(TrackEdge other) {
        if (isInterDimensional() || other.isInterDimensional()) {
            return true;
        }
        net.minecraft.world.phys.Vec3 direction = node2.getLocation().getLocation().subtract(node1.getLocation().getLocation()).normalize();
        net.minecraft.world.phys.Vec3 next = other.node2.getLocation().getLocation().subtract(other.node1.getLocation().getLocation()).normalize();
        return direction.dot(next) > 7 / 8.0;
    }

    /** The way the edge runs at a distance along it: straight from node1 to node2. */
    public net.minecraft.world.phys.Vec3 getDirectionAt(double t) {
        // t is ignored here; Create reads a curve's direction at t.
        return node2.getLocation().getLocation().subtract(node1.getLocation().getLocation()).normalize();
    }

    public boolean isInterDimensional() {
        return !node1.getLocation().dimension.equals(node2.getLocation().dimension);
    }

    public CompoundTag write(DimensionPalette dimensions) {
        CompoundTag tag = new CompoundTag();
        // Only marks that a curve exists; Create also writes the curve's shape.
        if (turn != null) {
            tag.put("Turn", new CompoundTag());
        }
        return tag;
    }

    public static TrackEdge read(TrackNode node1, TrackNode node2, CompoundTag tag, TrackGraph graph, DimensionPalette dimensions) {
        return new TrackEdge(node1, node2, tag.contains("Turn") ? new BezierConnection() : null);
    }
}
