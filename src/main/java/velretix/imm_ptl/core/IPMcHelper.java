/*
 * Finds portals near a point in two passes: an entity box search around the point, then the
 * level's global portals, each added only when the box search missed it and it passes the same
 * distance and predicate test.
 */
package velretix.imm_ptl.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

public final class IPMcHelper {
    private IPMcHelper() {
    }
    
    /** The portals, global ones included, whose rectangle comes within {@code range} of the point and that pass the predicate. */
    public static List<Portal> getNearbyPortalList(Level world, Vec3 pos, double range, Predicate<Portal> predicate) {
        // Distance is measured to the portal's nearest point, so a large portal whose centre lies
        // beyond range still counts when its edge is within it.
        Predicate<Portal> near = p -> p.getDistanceToNearestPointInPortal(pos) <= range && predicate.test(p);
        // The search box is widened by the largest regular portal radius, since a portal's box may
        // reach that far beyond its position.
        List<Portal> result = new ArrayList<>(McHelper.findEntitiesByBox(
            Portal.class, world, AABB.ofSize(pos, range * 2, range * 2, range * 2), IPGlobal.maxNormalPortalRadius, near
        ));
        for (Portal global : GlobalPortalStorage.getGlobalPortals(world)) {
            // The contains check keeps a global portal the box search already found from being
            // listed twice.
            if (!result.contains(global) && near.test(global)) {
                result.add(global);
            }
        }
        return result;
    }
}
