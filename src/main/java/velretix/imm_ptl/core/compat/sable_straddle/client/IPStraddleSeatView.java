/*
 * Finds the straddle portal a ship rider's eye has passed and a view origin just behind its
 * surface, checking a proxied seat first, then each of the ship's render sessions in the rider's
 * dimension.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import dev.ryanhcode.sable.Sable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalUtils;

/// Where the view of a player seated on a ship crosses a straddle portal.
public final class IPStraddleSeatView {
    public record Crossing(Portal portal, Vec3 origin) {}

    /**
     * Distance the view origin sits behind the surface plane, on the side opposite the eye.
     */
    private static final double ORIGIN_OFFSET = 0.05;

    private IPStraddleSeatView() {}

    /// The portal the rider's eye lies beyond and a view origin just before its surface, or `null`.
    @Nullable
    public static Crossing crossing(float tickProgress) {
        var player = Minecraft.getInstance().player;
        if (player == null || IPStraddleClientSessions.isEmpty() || !IPSableCompatHelper.isRidingOnShip(player)) {
            return null;
        }

        // A proxied seat is resolved in the destination dimension before the ship lookup.
        var proxyCrossing = IPStraddleSeatsClient.viewCrossing(tickProgress);
        if (proxyCrossing != null) {
            return proxyCrossing;
        }

        var ship = player.getVehicle() instanceof Entity vehicle
            ? Sable.HELPER.getContainingClient(vehicle) : null;
        if (ship == null) {
            return null;
        }
        var eye = player.getEyePosition(tickProgress);

        for (var session : IPStraddleClientSessions.renderSessionsOf(ship)) {
            if (!session.shipDim().equals(player.level().dimension())) {
                continue;
            }
            var relative = eye.subtract(session.origin());
            double signed = relative.dot(session.normal());
            // The eye must be strictly in front of the surface and inside its half-width by
            // half-height rectangle, else the session is skipped.
            if (signed <= 0
                || Math.abs(relative.dot(session.axisW())) > session.halfW()
                || Math.abs(relative.dot(session.axisH())) > session.halfH()) {
                continue;
            }

            // Steps back by the signed distance plus the offset, so with signed 0.3 the origin
            // lands 0.05 behind the plane and the ray from it to the eye crosses the surface.
            var origin = eye.subtract(session.normal().scale(signed + ORIGIN_OFFSET));
            // Only the session's own portal, matched by UUID, counts as a hit.
            var portal = PortalUtils.raytracePortals(
                player.level(), origin, eye, true,
                candidate -> candidate.getUUID().equals(session.portal())
            ).map(first -> first.getFirst()).orElse(null);
            if (portal != null) {
                return new Crossing(portal, origin);
            }
        }
        return null;
    }
}
