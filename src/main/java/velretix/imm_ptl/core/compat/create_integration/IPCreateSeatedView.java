package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPSeatedView;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalUtils;

/**
 * Client-side rider seat handling for a Create carriage crossing a portal: re-positions the rider
 * the moment it is seated ({@link #onSeated}), and reports the seated-view portal ({@link #of}).
 */
public final class IPCreateSeatedView {

    /** How far past the portal plane the view origin is placed. */
    private static final double ORIGIN_OFFSET = 0.05;
    private static final Logger LOGGER = LogUtils.getLogger();

    private IPCreateSeatedView() {
    }

    /**
     * Positions the player on a crossing carriage's seat right away, instead of waiting for the next
     * rider update.
     */
    public static void onSeated(LocalPlayer player, CarriageContraptionEntity cce) {
        if (IPCreateCarriageCrossing.STOCK || IPCreateCarriageCrossingClient.crossingOf(cce) == null) {
            return;
        }

        Vec3 before = player.position();
        cce.positionRider(player);
        Vec3 after = player.position();
        // An unchanged position means there is no jump, so the previous positions stay as they
        // are.
        if (after.equals(before)) {
            return;
        }

        // set the previous position to follow only the carriage's own motion, so nothing lerps across the jump
        player.xo = after.x - (cce.getX() - cce.xo);
        player.yo = after.y - (cce.getY() - cce.yo);
        player.zo = after.z - (cce.getZ() - cce.zo);
        // The xOld fields are also set, so any code that reads them sees the same corrected start.
        player.xOld = player.xo;
        player.yOld = player.yo;
        player.zOld = player.zo;
        LOGGER.debug(
            "[IPTrainRider] client: seated on carriage {} in {} at once: {} -> {}",
            cce.getId(), cce.level().dimension().location(), before, after
        );
    }

    /**
     * The seated-view portal: the portal between the local rider's eye and a point just past the
     * crossing plane, when the rider sits on a crossing carriage with the eye past that plane.
     * {@code null} otherwise.
     */
    @Nullable
    public static IPSeatedView.View of(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (IPCreateCarriageCrossing.STOCK || player == null
            || !(player.getVehicle() instanceof CarriageContraptionEntity cce)) {
            return null;
        }

        IPCreateCarriageCrossing.Crossing crossing = IPCreateCarriageCrossingClient.crossingOf(cce);

        if (crossing == null) {
            return null;
        }

        Vec3 eye = player.getEyePosition(partialTick);
        // Same sign rule as the trace: positive depth means the eye has passed the keep plane.
        double depth = -eye.subtract(crossing.keepPoint()).dot(crossing.keepNormal());

        if (depth <= 0) {
            return null;
        }

        // The origin is moved back along keepNormal by depth + 0.05, which puts it 0.05 on the
        // keep side. For example, depth 0.3 gives a move of 0.35.
        Vec3 origin = eye.add(crossing.keepNormal().scale(depth + ORIGIN_OFFSET));
        // The ray goes from the origin to the eye, and only portals leading to the crossing
        // portal's destination dimension count as hits.
        Portal portal = PortalUtils.raytracePortals(
                player.level(), origin, eye, true,
                p -> p.getDestDim().equals(crossing.portal().getDestDim())
            )
            .map(hit -> hit.getFirst())
            .orElse(null);

        return portal == null ? null : new IPSeatedView.View(portal, origin);
    }

}
