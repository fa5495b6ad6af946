/*
 * Finds the nearest portal that a segment from one point to another crosses in a level. It gathers
 * the level's portals near the segment and, when asked, the level's global portals. It ray-traces
 * each of them and keeps the hit with the smallest distance.
 */
package velretix.imm_ptl.core.portal;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.q_misc_util.my_util.RayTraceResult;

public final class PortalUtils {
    private PortalUtils() {
    }
    
    /**
     * The first portal that the segment goes through from the front, with where it does, among the portals of the
     * level that pass the predicate (and the level's global portals when asked).
     */
    public static Optional<Pair<Portal, RayTraceResult>> raytracePortals(
        Level world, Vec3 from, Vec3 to, boolean includeGlobalPortal, Predicate<Portal> predicate
    ) {
        // The segment's box is grown by 1e-3 so that a segment along one axis, whose box would be
        // flat, still has volume to search.
        List<Portal> candidates = new ArrayList<>(McHelper.findEntitiesByBox(
            Portal.class, world, new AABB(from, to).inflate(1e-3), IPGlobal.maxNormalPortalRadius, predicate
        ));
        if (includeGlobalPortal) {
            for (Portal global : GlobalPortalStorage.getGlobalPortals(world)) {
                // A global portal that was already found among the level's entities is not added
                // twice, and it must pass the same predicate as the others.
                if (!candidates.contains(global) && predicate.test(global)) {
                    candidates.add(global);
                }
            }
        }
        // With no hit at all, the result is an empty Optional.
        return candidates.stream()
            .map(portal -> {
                // A portal the segment misses gives null here and drops out before the minimum is
                // taken.
                RayTraceResult hit = portal.rayTrace(from, to);
                return hit == null ? null : Pair.of(portal, hit);
            })
            .filter(pair -> pair != null)
            .min(Comparator.comparingDouble(pair -> pair.getSecond().distance()));
    }
}
