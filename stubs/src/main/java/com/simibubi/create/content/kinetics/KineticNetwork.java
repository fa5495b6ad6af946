// Stand-in for Create's KineticNetwork: the mod is not served by any registry here; only the members this mod calls or
// names as mixin targets. The blocks turning together: sources with their capacity, members with their stress.
package com.simibubi.create.content.kinetics;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.world.level.LevelAccessor;

public class KineticNetwork {
    /** The networks of each level by id, as Create's torque propagator keeps them. */
    private static final Map<LevelAccessor, Map<Long, KineticNetwork>> NETWORKS = new WeakHashMap<>();

    public Long id;
    public Map<KineticBlockEntity, Float> sources = new HashMap<>();
    public Map<KineticBlockEntity, Float> members = new HashMap<>();
    private float unloadedCapacity;
    private float unloadedStress;

    public KineticNetwork(Long id) {
        this.id = id;
    }

    public static KineticNetwork of(LevelAccessor level, Long id) {
        return NETWORKS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(id, KineticNetwork::new);
    }

    public void add(KineticBlockEntity be) {
        if (members.containsKey(be)) {
            return;
        }
        if (be.calculateAddedStressCapacity() != 0) {
            sources.put(be, be.calculateAddedStressCapacity());
        }
        members.put(be, be.calculateStressApplied());
        updateNetwork();
    }

    /** Adds a block loaded with the capacity and stress it last had, without updating the others. */
    public void addSilently(KineticBlockEntity be, float lastCapacity, float lastStress) {
        if (members.containsKey(be)) {
            return;
        }
        members.put(be, be.calculateStressApplied());
        unloadedCapacity += lastCapacity;
        unloadedStress += lastStress;
    }

    public void remove(KineticBlockEntity be) {
        // An emptied network stays registered here; Create drops it.
        if (members.remove(be) == null) {
            return;
        }
        sources.remove(be);
        updateNetwork();
    }

    public float getActualCapacityOf(KineticBlockEntity be) {
        // Scales by current speed; Create scales a source's capacity by its generated speed.
        return sources.getOrDefault(be, 0f) * Math.abs(be.getTheoreticalSpeed());
    }

    public float getActualStressOf(KineticBlockEntity be) {
        return members.getOrDefault(be, 0f) * Math.abs(be.getTheoreticalSpeed());
    }

    /** Sums capacity and stress and tells every member. */
    public void updateNetwork() {
        float capacity = unloadedCapacity;
        float stress = unloadedStress;
        for (KineticBlockEntity be : sources.keySet()) {
            capacity += getActualCapacityOf(be);
        }
        for (KineticBlockEntity be : members.keySet()) {
            stress += getActualStressOf(be);
        }
        for (KineticBlockEntity be : members.keySet()) {
            be.updateFromNetwork(capacity, stress, members.size());
        }
    }
}
