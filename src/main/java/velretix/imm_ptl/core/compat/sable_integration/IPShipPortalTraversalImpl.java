package velretix.imm_ptl.core.compat.sable_integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalUtils;
import velretix.q_misc_util.my_util.DQuaternion;
import velretix.q_misc_util.my_util.RayTraceResult;

/**
 * The sable-touching half of {@link IPShipPortalTraversal}: resets what is kept per world on a new
 * server, and each tick drives the per-tick parts of the area and moves whole ships through the
 * portals they passed when straddling is not available.
 */
final class IPShipPortalTraversalImpl {
    private static final Logger LOGGER = LogUtils.getLogger();

    private IPShipPortalTraversalImpl() {
    }

    static void onServerStarted(MinecraftServer server) {
        IPShipThroughPortalSync.reset();
        IPShipRiderCarry.reset();
        IPPhysicsStaffHooks.onServerStarted();
        IPShipPortalAnchors.onServerStarted();
        IPStraddle.onServerStarted(server);
        // Levels and their containers exist by now, so ships cut off midway by the last run can be put back.
        IPShipTeleportJournal.replayPending(server);
    }

    static void tick(MinecraftServer server) {
        long tick = server.getTickCount();
        IPShipThroughPortalSync.tick(server, tick);
        IPShipRiderCarry.tickPendingRemounts(server);
        IPShipPortalAnchors.tick(server);
        // Never both at once: with straddling available, it handles ships at portals, and
        // crossPortals does not run.
        if (IPStraddle.isAvailable()) {
            IPStraddle.tick(server, tick);
        } else {
            for (ServerLevel level : server.getAllLevels()) {
                crossPortals(server, level);
            }
        }
    }

    /** Moves each ship whose position went through a portal this tick to the portal's far side. */
    private static void crossPortals(MinecraftServer server, ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        // The loop runs over a copy, so ships moved out of the container during the loop do not
        // disturb it.
        for (ServerSubLevel ship : List.copyOf(container.getAllSubLevels())) {
            if (ship.isRemoved()) {
                continue;
            }
            Vec3 from = toVec3(ship.lastPose().position());
            Vec3 to = toVec3(ship.logicalPose().position());
            // Squared distance: 1e-12 means less than 1e-6 blocks of movement, so no ray is cast.
            if (from.distanceToSqr(to) < 1e-12) {
                continue;
            }
            // A mirror would turn the ship inside out and a scaling portal would change its size;
            // neither can be done to a ship, so only plain teleporting portals are crossed.
            Optional<Pair<Portal, RayTraceResult>> hit = PortalUtils.raytracePortals(level, from, to, true,
                p -> p.isTeleportable() && !(p instanceof Mirror) && Math.abs(p.getScale() - 1) < 1e-6 && p.getDestDim() != null);
            if (hit.isPresent()) {
                // The ship's current position is mapped through the portal, not the point where
                // its path hit the portal.
                cross(server, level, ship, hit.get().getFirst(), to);
            }
        }
    }

    private static void cross(MinecraftServer server, ServerLevel level, ServerSubLevel ship, Portal portal, Vec3 position) {
        ServerLevel dest = server.getLevel(portal.getDestDim());
        // If the destination dimension is not loaded, the ship stays where it is.
        if (dest == null) {
            return;
        }
        // The portal's rotation, copied component by component (x, y, z, w) into JOML form.
        DQuaternion r = portal.getRotationD();
        Quaterniond rotation = new Quaterniond(r.x, r.y, r.z, r.w);
        // The direction a ship leaves the far side of the portal: the negated normal, turned as
        // the portal turns.
        Vec3 outward = portal.transformLocalVecNonScale(portal.getNormal().scale(-1));
        Vec3 landing = portal.transformPoint(position);
        AABB hull = IPSableBridge.worldAabb(ship);
        // The hull moved to the landing spot and grown 24 blocks on every side, which is the area
        // searched for portals and ships.
        AABB near = hull.move(landing.subtract(position)).inflate(24);
        // The landing spot keeps clear of the portals there and counts other ships as solid.
        List<AABB> keepOut = new ArrayList<>();
        for (Portal other : dest.getEntitiesOfClass(Portal.class, near, p -> true)) {
            keepOut.add(other.getBoundingBox());
        }
        List<AABB> solids = new ArrayList<>();
        ServerSubLevelContainer destContainer = SubLevelContainer.getContainer(dest);
        if (destContainer == null) {
            // This check comes after the portals have been collected, but nothing has been moved
            // yet.
            return;
        }
        for (ServerSubLevel other : destContainer.getAllSubLevels()) {
            AABB box = IPSableBridge.worldAabb(other);
            if (box.intersects(near)) {
                solids.add(box);
            }
        }
        Vec3 clear = IPShipArrivalClearance.findClearPosition(dest, ship.getUniqueId(), hull, position, null,
            landing, rotation, outward, keepOut, solids);
        if (clear == null) {
            LOGGER.info("[IPShipPortal] no room for ship {} behind portal {}; it stays", ship.getUniqueId(), portal.getUUID());
            return;
        }
        // The ship keeps its momentum, turned as the portal turns it.
        IPSableBridge.Velocity velocity = new IPSableBridge.Velocity(
            toJoml(portal.transformLocalVecNonScale(toVec3(ship.latestLinearVelocity))),
            toJoml(portal.transformLocalVecNonScale(toVec3(ship.latestAngularVelocity))));
        // null means the move did not happen, and none of the sync or staff hooks below run.
        IPSableBridge.Moved moved = IPSableBridge.moveThroughPortal(ship, level, dest, clear, rotation, velocity);
        if (moved == null) {
            return;
        }
        // Leaving is reported before arriving, and the staff hooks run last, once the ship is in
        // dest.
        IPShipThroughPortalSync.onShipLeftDimension(server, ship.getUniqueId(), level.dimension());
        IPShipThroughPortalSync.onShipArrived(dest, moved.sub());
        IPPhysicsStaffHooks.onShipMoved(level, dest, ship.getUniqueId(), portal, moved);
    }

    private static Vector3d toJoml(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    private static Vec3 toVec3(Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
