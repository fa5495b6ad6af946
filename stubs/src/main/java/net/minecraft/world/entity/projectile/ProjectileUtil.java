// Stand-in for Minecraft's ProjectileUtil: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity in the box (but the shooter) whose box, grown by the margin, the segment enters. */
    public static @Nullable EntityHitResult getEntityHitResult(Level level, @Nullable Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                               Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        EntityHitResult found = null;
        for (Entity entity : level.getEntities(shooter, box, filter)) {
            Optional<Vec3> hit = entity.getBoundingBox().inflate(margin).clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < best) {
                best = from.distanceToSqr(hit.get());
                found = new EntityHitResult(entity, hit.get());
            }
        }
        return found;
    }
}
