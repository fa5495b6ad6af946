/*
 * Adapts Sable ships to the shaft Frame interface, mapping points and directions between world
 * space and ship-local space through each ship's logical pose. frameAt wraps the ship that
 * contains a block, and shipsTouching wraps every ship whose bounds meet a world box. The wrapper
 * reads the pose on every call instead of caching it, so results follow the ship as it moves.
 */
package velretix.imm_ptl.core.compat.create_integration;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * The ship backend of {@link IPCreatePortalShafts}: a shaft frame kept rigidly to a Sable ship,
 * using the ship's logical pose.
 */
final class IPCreateShaftShips {

    private IPCreateShaftShips() {
    }

    /**
     * As a record, two frames built for the same SubLevel compare equal.
     */
    record ShipFrame(SubLevel subLevel) implements IPCreatePortalShafts.Frame {

        @Override
        public Vec3 toWorld(Vec3 local) {
            return subLevel.logicalPose().transformPosition(local);
        }

        @Override
        public Vec3 toWorldDirection(Vec3 local) {
            return subLevel.logicalPose().transformNormal(local);
        }

        @Override
        public Vec3 toLocal(Vec3 world) {
            return subLevel.logicalPose().transformPositionInverse(world);
        }

        @Override
        public Vec3 toLocalDirection(Vec3 world) {
            return subLevel.logicalPose().transformNormalInverse(world);
        }

        @Override
        public boolean holds(Level level, BlockPos pos) {
            // Uses an identity comparison, so a position counts only if Sable resolves it to this
            // exact sub-level instance.
            return Sable.HELPER.getContaining(level, pos) == subLevel;
        }

        @Override
        public UUID ship() {
            return subLevel.getUniqueId();
        }

        @Override
        public Quaternionf rotation() {
            // a copy, so callers can keep it
            return new Quaternionf().set(subLevel.logicalPose().orientation());
        }
    }

    @Nullable
    static IPCreatePortalShafts.Frame frameAt(Level level, BlockPos pos) {
        SubLevel ship = Sable.HELPER.getContaining(level, pos);
        // A position on no ship yields null rather than a frame.
        return ship == null ? null : new ShipFrame(ship);
    }

    static List<IPCreatePortalShafts.Frame> shipsTouching(Level level, AABB world) {
        // A fresh list on each call; it is empty when no ship intersects the box.
        List<IPCreatePortalShafts.Frame> frames = new ArrayList<>();
        for (SubLevel subLevel : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(world))) {
            frames.add(new ShipFrame(subLevel));
        }
        return frames;
    }
}
