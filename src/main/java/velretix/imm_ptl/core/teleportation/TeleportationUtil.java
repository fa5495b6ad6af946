package velretix.imm_ptl.core.teleportation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;

public final class TeleportationUtil {
    private TeleportationUtil() {
    }
    
    /** A crossing of a portal: the point before, the point after (both on this side) and where it went through. */
    public record Teleportation(Portal portal, Vec3 lastPos, Vec3 currentPos, Vec3 hitPos) {
    }
    
    /** The crossing when the move from {@code lastPos} to {@code currentPos} goes through the portal from its front. */
    public static @Nullable Teleportation getTeleportation(Portal portal, Vec3 lastPos, Vec3 currentPos) {
        var hit = portal.rayTrace(lastPos, currentPos);
        // Null when the move from lastPos to currentPos does not go through the portal.
        return hit == null ? null : new Teleportation(portal, lastPos, currentPos, hit.hitPos());
    }
    
    /** The entity's look (yaw, pitch) turned by the portal's rotation. */
    public static float[] transformRotation(Portal portal, float yRot, float xRot) {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        // This is the look vector in Minecraft's convention: yRot 0 faces +z, yRot 90 faces -x,
        // and a positive xRot looks down. For example, (0, 90) gives (0, -1, 0).
        Vec3 look = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 turned = portal.transformLocalVecNonScale(look).normalize();
        float newYRot = (float) Math.toDegrees(Math.atan2(-turned.x, turned.z));
        // Rounding can push y just past ±1, where asin returns NaN. The clamp keeps the pitch
        // within -90..90.
        float newXRot = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -turned.y))));
        return new float[]{newYRot, newXRot};
    }
    
    /** The middle of the entity's box at its previous tick's position. */
    public static Vec3 getLastTickCenter(Entity entity) {
        // The offset from feet to box centre comes from the current box, so a box that changed
        // size since last tick keeps its current shape.
        Vec3 centerOffset = entity.getBoundingBox().getCenter().subtract(entity.position());
        return new Vec3(entity.xo, entity.yo, entity.zo).add(centerOffset);
    }
}
