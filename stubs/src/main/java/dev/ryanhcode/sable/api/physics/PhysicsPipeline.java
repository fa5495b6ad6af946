// Stand-in for Sable's PhysicsPipeline (a level's physics world): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.physics;

import net.minecraft.world.level.chunk.LevelChunkSection;

public interface PhysicsPipeline {
    void prePhysicsTicks();

    void physicsTick(double timeStep);

    void postPhysicsTicks();

    /** A chunk section of the level becomes solid for the physics world. */
    void handleChunkSectionAddition(LevelChunkSection section, int x, int y, int z, boolean uploadOnly);
}
