// Stand-in for Physics Mod's PhysicsMod: the mod is not served by any registry here; one instance per level, holding
// that level's physics world; only the members this mod calls.
package net.diebuddies.physics;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public class PhysicsMod {
    private static final Map<Level, PhysicsMod> INSTANCES = new WeakHashMap<>();
    private final PhysicsWorld physicsWorld = new PhysicsWorld();

    public static synchronized PhysicsMod getInstance(Level level) {
        return INSTANCES.computeIfAbsent(level, l -> new PhysicsMod());
    }

    public PhysicsWorld getPhysicsWorld() {
        return physicsWorld;
    }
}
