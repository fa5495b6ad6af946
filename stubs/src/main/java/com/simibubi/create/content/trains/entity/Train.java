// Stand-in for Create's Train: the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets. Its carriages, the spacing between them and the graph it runs on.
package com.simibubi.create.content.trains.entity;

import java.util.List;
import java.util.UUID;

import com.simibubi.create.content.trains.graph.TrackGraph;

import net.minecraft.network.chat.Component;

public class Train {
    public UUID id;
    public Component name;
    public TrackGraph graph;
    public List<Carriage> carriages;
    public List<Integer> carriageSpacing;
    public boolean derailed;

    public Train(UUID id, TrackGraph graph, List<Carriage> carriages, List<Integer> carriageSpacing) {
        this.id = id;
        this.name = Component.literal("Train");
        this.graph = graph;
        this.carriages = carriages;
        this.carriageSpacing = carriageSpacing;
        for (int i = 0; i < carriages.size(); i++) {
            carriages.get(i).train = this;
            carriages.get(i).id = i;
        }
    }
}
