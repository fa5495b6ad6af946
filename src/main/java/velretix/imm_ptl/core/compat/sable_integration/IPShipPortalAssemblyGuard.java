package velretix.imm_ptl.core.compat.sable_integration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;

/**
 * Called around Sable's block moves (assembling a ship or taking one apart): hands the framed
 * portals around the moved blocks that no ship carries yet to {@link IPShipPortalAnchors}, which
 * keeps those whose frame the move touches.
 */
public final class IPShipPortalAssemblyGuard {
    private IPShipPortalAssemblyGuard() {
    }

    public static void onBlocksMoving(ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform, Iterable<BlockPos> blocks) {
        Set<BlockPos> moved = new HashSet<>();
        AABB bounds = null;
        for (BlockPos pos : blocks) {
            // Positions are stored immutable, so a mutable position reused by the iterator cannot
            // change inside the set.
            moved.add(pos.immutable());
            AABB box = new AABB(pos);
            // The union of all moved block cells. It stays null when blocks is empty.
            bounds = bounds == null ? box : bounds.minmax(box);
        }
        // With no blocks, no portals are searched. inflate(1) also catches portals whose frame
        // sits one block outside the moved blocks. Only portals no ship drives and that have a
        // block shape are passed on.
        List<BreakablePortalEntity> worldPortals = bounds == null ? List.of() : level.getEntitiesOfClass(
            BreakablePortalEntity.class, bounds.inflate(1), p -> IPShipPortalAnchors.driverOf(p) == null && p.blockPortalShape != null);
        IPShipPortalAnchors.onBlocksMoving(level, transform, moved, worldPortals);
    }

    public static void afterBlocksMoved() {
        IPShipPortalAnchors.afterBlocksMoved();
    }
}
