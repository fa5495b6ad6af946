/*
 * Caches, per seat entity UUID, a proxy tying that seat to a ship in another dimension: the
 * rider's plot position and the portal isometry to the destination. Remote begin and end calls
 * fill and clear the cache, riderPosition maps the stored plot point into the destination, and
 * viewCrossing mirrors IPStraddleSeatView's eye test on the destination side of each session.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.IPSeatProxiesClientAccess;
import velretix.imm_ptl.core.portal.PortalUtils;
import velretix.q_misc_util.my_util.DQuaternion;

/// Client cache and local virtual proxy lookup.
public final class IPStraddleSeatsClient {
    /**
     * Same offset as IPStraddleSeatView, here applied on the front side of the destination plane.
     */
    private static final double ORIGIN_OFFSET = 0.05;

    private record Proxy(
        UUID ship, ResourceKey<Level> shipDim, Vec3 riderPlot,
        IPPortalIsometry isometry
    ) {}

    private static final Map<UUID, Proxy> PROXIES = new HashMap<>();

    private IPStraddleSeatsClient() {}

    public static final class RemoteCallables {
        private RemoteCallables() {}

        public static void begin(
            UUID entity, UUID ship, ResourceKey<Level> shipDim, Vec3 riderPlot,
            Vec3 origin, Vec3 dest, DQuaternion rotation
        ) {
            // A later begin for the same entity replaces the earlier proxy; the rotation is
            // normalized so the isometry keeps lengths.
            PROXIES.put(entity, new Proxy(
                ship, shipDim, riderPlot,
                new IPPortalIsometry(
                    origin, dest,
                    new Quaterniond(rotation.x, rotation.y, rotation.z, rotation.w).normalize()
                )
            ));
            // The cache and IPSeatProxiesClientAccess change together, and end removes the entity
            // from both.
            IPSeatProxiesClientAccess.add(entity);
        }

        public static void end(UUID entity) {
            PROXIES.remove(entity);
            IPSeatProxiesClientAccess.remove(entity);
        }
    }

    @Nullable
    public static Vec3 riderPosition(Entity entity) {
        var proxy = PROXIES.get(entity.getUUID());
        var ship = proxy == null ? null : shipOf(proxy);
        if (ship == null) {
            return null;
        }
        // The plot point goes through the ship's logical pose into its own dimension, then through
        // the portal isometry into the destination.
        var on = ship.logicalPose().transformPosition(new Vector3d(
            proxy.riderPlot.x, proxy.riderPlot.y, proxy.riderPlot.z
        ));
        return proxy.isometry.mapPoint(new Vec3(on.x, on.y, on.z));
    }

    @Nullable
    public static IPStraddleSeatView.Crossing viewCrossing(float tickProgress) {
        var player = Minecraft.getInstance().player;
        // Null unless the player rides a vehicle that has a proxy and whose ship is still present.
        var proxy = player == null || !(player.getVehicle() instanceof Entity vehicle)
            ? null : PROXIES.get(vehicle.getUUID());
        var ship = proxy == null ? null : shipOf(proxy);
        if (ship == null) {
            return null;
        }
        var eye = player.getEyePosition(tickProgress);

        for (var session : IPStraddleClientSessions.renderSessionsOf(ship)) {
            if (!session.destDim().equals(player.level().dimension())) {
                continue;
            }
            var normal = session.destNormal();
            var relative = eye.subtract(session.destOrigin());
            double signed = relative.dot(normal);
            // Mirror of the ship-side test: the eye must be behind the destination plane, and the
            // session's width and height axes are carried through its isometry before the extent
            // check.
            if (signed >= 0
                || Math.abs(relative.dot(session.isometry().mapVec(session.axisW()))) > session.halfW()
                || Math.abs(relative.dot(session.isometry().mapVec(session.axisH()))) > session.halfH()) {
                continue;
            }

            // With signed -0.3 the origin moves 0.35 along the normal, landing 0.05 in front of
            // the plane, so the ray back to the eye crosses it.
            var origin = eye.add(normal.scale(-signed + ORIGIN_OFFSET));
            // Any portal leading to the ship's dimension is accepted; no session UUID is checked
            // here.
            var portal = PortalUtils.raytracePortals(
                player.level(), origin, eye, true,
                candidate -> candidate.getDestDim().equals(proxy.shipDim)
            ).map(first -> first.getFirst()).orElse(null);
            if (portal != null) {
                return new IPStraddleSeatView.Crossing(portal, origin);
            }
        }
        return null;
    }

    @Nullable
    private static SubLevel shipOf(Proxy proxy) {
        var level = ClientWorldLoader.getOptionalWorld(proxy.shipDim);
        var container = level == null ? null : SubLevelContainer.getContainer(level);
        var ship = container == null ? null : container.getSubLevel(proxy.ship);
        return ship == null || ship.isRemoved() ? null : ship;
    }
}
