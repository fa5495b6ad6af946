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

    public boolean isInterDimensional() {
        return !node1.getLocation().dimension.equals(node2.getLocation().dimension);
    }

    public CompoundTag write(DimensionPalette dimensions) {
        CompoundTag tag = new CompoundTag();
        if (turn != null) {
            tag.put("Turn", new CompoundTag());
        }
        return tag;
    }

    public static TrackEdge read(TrackNode node1, TrackNode node2, CompoundTag tag, TrackGraph graph, DimensionPalette dimensions) {
        return new TrackEdge(node1, node2, tag.contains("Turn") ? new BezierConnection() : null);
    }
}
