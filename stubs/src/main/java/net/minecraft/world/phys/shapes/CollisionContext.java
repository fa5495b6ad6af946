// Stand-in for Minecraft's CollisionContext: the game is the host and is not rebuilt here; only the members this mod
// calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public interface CollisionContext {
    static CollisionContext of(@Nullable Entity entity) {
        return new CollisionContext() {
        };
    }

    static CollisionContext empty() {
        return of(null);
    }
}
