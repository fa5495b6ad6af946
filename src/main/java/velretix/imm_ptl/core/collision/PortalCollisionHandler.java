package velretix.imm_ptl.core.collision;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.IPMcHelper;
import velretix.imm_ptl.core.portal.Portal;

/**
 * Of one entity: the portals it is passing through right now, i.e. whose plane cuts its box and in whose
 * projection its box lies. An entity in that state collides with the other side of the portal, not with the wall
 * around it.
 */
public class PortalCollisionHandler {
    private final List<Portal> collidingPortals = new ArrayList<>();
    
    /** Finds the entity's colliding portals again; call once per entity tick. */
    public void update(Entity entity) {
        collidingPortals.clear();
        AABB box = entity.getBoundingBox();
        // Half the box's diagonal, so any portal touching the box lies within this radius of its
        // centre. A 0.6 × 1.8 × 0.6 box gives about 0.995.
        double reach = box.getCenter().distanceTo(new Vec3(box.maxX, box.maxY, box.maxZ));
        for (Portal portal : IPMcHelper.getNearbyPortalList(entity.level(), box.getCenter(), reach, p -> p.canTeleportEntity(entity))) {
            if (isCutByPlane(portal, box) && portal.getPortalShape().isBoxInPortalProjection(portal.getThisSideState(), box)) {
                collidingPortals.add(portal);
            }
        }
    }
    
    public boolean hasCollisionEntry() {
        return !collidingPortals.isEmpty();
    }
    
    public List<Portal> getCollidingPortals() {
        // This is the live list, which the next update clears and refills; copy it to keep it past
        // that.
        return collidingPortals;
    }
    
    private static boolean isCutByPlane(Portal portal, AABB box) {
        boolean front = false;
        boolean back = false;
        // Bits 0, 1 and 2 of i choose min or max on x, y and z, so the loop visits all 8 corners.
        for (int i = 0; i < 8; i++) {
            double d = portal.getDistanceToPlane(new Vec3(
                (i & 1) == 0 ? box.minX : box.maxX, (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ
            ));
            // A corner exactly on the plane (d == 0) counts for neither side, so a box that only
            // touches the plane is not cut.
            front |= d > 0;
            back |= d < 0;
        }
        return front && back;
    }
}
