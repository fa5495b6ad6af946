// Stand-in for Physics Mod's PhysicsWorld: the mod is not served by any registry here; only the members this mod calls.
package net.diebuddies.physics;

import net.diebuddies.physics.ocean.OceanWorld;

public class PhysicsWorld {
    private final OceanWorld oceanWorld = new OceanWorld();

    public OceanWorld getOceanWorld() {
        return oceanWorld;
    }
}
