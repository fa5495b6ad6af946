// Stand-in for Sable's SubLevelEntityCollision: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.entity_collision;

import net.minecraft.world.phys.Vec3;

public final class SubLevelEntityCollision {
    private SubLevelEntityCollision() {
    }

    /** What the last move of an entity hit. */
    public static class CollisionInfo {
        public Vec3 motion;
        public Vec3 preDeltaMovement;
        public boolean horizontalCollision;
        public boolean verticalCollision;
        public boolean verticalCollisionBelow;
        public boolean minorHorizontalCollision;
        /** The ship the entity is carried by since its last move, if any. */
        public dev.ryanhcode.sable.sublevel.SubLevel trackingSubLevel;
    }
}
