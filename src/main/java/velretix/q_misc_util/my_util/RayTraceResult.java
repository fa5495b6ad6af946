package velretix.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

/** Where a ray hit something, and how far along the ray that is. */
public record RayTraceResult(double distance, Vec3 hitPos) {
}
