// Stand-in for Create's TrackNode: the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create.content.trains.graph;

public class TrackNode {
    TrackNodeLocation location;

    public TrackNode(TrackNodeLocation location) {
        this.location = location;
    }

    public TrackNodeLocation getLocation() {
        return location;
    }
}
