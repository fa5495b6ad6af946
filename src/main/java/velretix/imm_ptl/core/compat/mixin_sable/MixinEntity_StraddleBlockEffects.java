/*
 * Extends entity block effects to ship blocks seen through a portal cut. The speed and jump factor
 * hooks step in only when vanilla returned the neutral 1.0, and then look at the far-half block at
 * the feet, followed by the block half a block lower. The checkInsideBlocks hook runs after
 * vanilla. For each projection into this level whose mapped bounds touch the entity, it maps the
 * entity box into ship-local space and calls entityInside and onInsideBlock on every kept, non-air
 * ship block in that box.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;

/**
 * Block effects for entities in the far half of a portal cut:
 *  - speed and jump factors fall back to the far-half block at the feet, then the one below,
 *    when the near half has no effect of its own;
 *  - {@code checkInsideBlocks} is extended to the far-half blocks the entity overlaps.
 */
@SuppressWarnings("deprecation")
@Mixin(Entity.class)
public abstract class MixinEntity_StraddleBlockEffects {

    /**
     * Shadowed methods bind to Entity's own members, so the mixin can call them on the target
     * instance.
     */
    @Shadow
    public abstract Level level();

    @Shadow
    public abstract AABB getBoundingBox();

    @Shadow
    public abstract boolean isAlive();

    @Shadow
    protected abstract void onInsideBlock(BlockState state);

    @ModifyReturnValue(method = "getBlockSpeedFactor", at = @At("RETURN"), require = 0)
    private float ip_farHalfSpeedFactor(float original) {
        // Any value other than 1.0 means the near half already has an effect, and that effect
        // wins.
        if (original != 1.0F) {
            return original;
        }
        var entity = (Entity) (Object) this;
        BlockState feet = IPStraddleCut.farHalfBlockUnder(entity, 0.0);
        if (feet != null && feet.getBlock().getSpeedFactor() != 1.0F) {
            return feet.getBlock().getSpeedFactor();
        }
        // The second lookup uses an offset just over half a block to reach the block below the
        // feet; if there is none, the original 1.0 is kept. Example: feet block factor 1.0, block
        // below 0.4, so the result is 0.4.
        BlockState below = IPStraddleCut.farHalfBlockUnder(entity, 0.500001);
        return below != null ? below.getBlock().getSpeedFactor() : original;
    }

    /**
     * Same two-step fallback as the speed factor, using jump factors instead.
     */
    @ModifyReturnValue(method = "getBlockJumpFactor", at = @At("RETURN"), require = 0)
    private float ip_farHalfJumpFactor(float original) {
        if (original != 1.0F) {
            return original;
        }
        var entity = (Entity) (Object) this;
        BlockState feet = IPStraddleCut.farHalfBlockUnder(entity, 0.0);
        if (feet != null && feet.getBlock().getJumpFactor() != 1.0F) {
            return feet.getBlock().getJumpFactor();
        }
        BlockState below = IPStraddleCut.farHalfBlockUnder(entity, 0.500001);
        return below != null ? below.getBlock().getJumpFactor() : original;
    }

    @Inject(method = "checkInsideBlocks", at = @At("TAIL"), require = 0)
    private void ip_insideFarHalfBlocks(CallbackInfo ci) {
        // With no projections into this level there are no far-half blocks to check.
        var projections = IPStraddleCut.projectionsInto(level());
        if (projections.isEmpty()) {
            return;
        }
        AABB worldBounds = getBoundingBox();
        for (var projection : projections) {
            // A cheap rejection before the pose work: projections whose world-space bounds miss
            // the entity box are skipped.
            if (!projection.mappedBounds().intersects(worldBounds)) {
                continue;
            }
            // The ship's logical pose passed through the projection's isometry gives this
            // projection's ship-to-world pose; its inverse is applied to the corners below.
            var pose = projection.isometry().mapPose(projection.ship().logicalPose());
            // world AABB -> ship-local AABB
            double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
            double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
            // Bits 0, 1 and 2 of i choose min or max on X, Y and Z, so the eight values cover
            // every corner; for example, i = 5 (binary 101) gives maxX, minY, maxZ. The
            // inverse-mapped corners bound a ship-local box that encloses the rotated entity box.
            for (int i = 0; i < 8; i++) {
                Vec3 corner = pose.transformPositionInverse(new Vec3(
                    (i & 1) == 0 ? worldBounds.minX : worldBounds.maxX,
                    (i & 2) == 0 ? worldBounds.minY : worldBounds.maxY,
                    (i & 4) == 0 ? worldBounds.minZ : worldBounds.maxZ
                ));
                minX = Math.min(minX, corner.x);
                minY = Math.min(minY, corner.y);
                minZ = Math.min(minZ, corner.z);
                maxX = Math.max(maxX, corner.x);
                maxY = Math.max(maxY, corner.y);
                maxZ = Math.max(maxZ, corner.z);
            }
            var ship = projection.ship();
            var shipLevel = ship.getLevel();
            // Pulling the bounds in by 1e-7 keeps a box that ends exactly on a block face from
            // taking in the next block; for example, maxX 3.0 yields block 2, not 3.
            BlockPos min = BlockPos.containing(minX + 1.0e-7, minY + 1.0e-7, minZ + 1.0e-7);
            BlockPos max = BlockPos.containing(maxX - 1.0e-7, maxY - 1.0e-7, maxZ - 1.0e-7);
            for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
                // entityInside can kill the entity, so the loop stops as soon as the entity is no
                // longer alive.
                if (!isAlive()) {
                    return;
                }
                // Blocks that the projection does not keep for this pose have no effect on the
                // entity.
                if (!projection.keepsBlock(pose, pos)) {
                    continue;
                }
                BlockState state = shipLevel.getBlockState(pos);
                if (state.isAir()) {
                    continue;
                }
                // Any failure is rethrown as a crash report that carries the ship level, position
                // and state of the block.
                try {
                    state.entityInside(shipLevel, pos, (Entity) (Object) this);
                    onInsideBlock(state);
                } catch (Throwable t) {
                    CrashReport report = CrashReport.forThrowable(t, "Colliding entity with block");
                    CrashReportCategory category = report.addCategory("Block being collided with");
                    CrashReportCategory.populateBlockDetails(category, shipLevel, pos, state);
                    throw new ReportedException(report);
                }
            }
        }
    }
}
