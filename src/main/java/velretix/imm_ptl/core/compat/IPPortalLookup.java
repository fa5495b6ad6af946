package velretix.imm_ptl.core.compat;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.McHelper;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

/**
 * "Which portals touch this volume?" where global portals must be included.
 * <p>
 * Global portals are added from {@link GlobalPortalStorage} next to the ones {@link McHelper#findEntitiesByBox} finds.
 */
public final class IPPortalLookup {
    private IPPortalLookup() {}
    
    /**
     * The portals whose bounds intersect the box and that pass the predicate, global portals of the level included.
     *
     * @param predicate test applied to every portal, local and global
     */
    public static List<Portal> touching(Level level, AABB box, Predicate<Portal> predicate) {
        List<Portal> portals = McHelper.findEntitiesByBox(
            Portal.class, level, box,
            IPGlobal.maxNormalPortalRadius + 1,
            predicate
        );
        for (Portal globalPortal : GlobalPortalStorage.getGlobalPortals(level)) {
            // The contains check keeps a global portal that was also found as an entity from
            // appearing twice.
            if (globalPortal.getBoundingBox().intersects(box) && predicate.test(globalPortal) && !portals.contains(globalPortal)) {
                portals.add(globalPortal);
            }
        }
        return portals;
    }
}
