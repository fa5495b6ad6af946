package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPSeatedView;

/**
 * Gated trace of the train rider's view around a portal crossing.
 * Opt-in: -Dip_aeronautics.debug.riderTrace=true.
 */
public final class IPCreateRiderTrace {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read once when the class loads; changing the property later has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("ip_aeronautics.debug.riderTrace");

    /** Frames logged after a dimension or vehicle change shortly after riding a train. */
    private static final int AFTER_CHANGE = 60;

    /** Every frame is logged while the eye is within this distance of the portal plane. */
    private static final double NEAR = 2.0;

    /**
     * Caps the log output for the whole session; once it is reached the trace stops for good.
     */
    private static final int MAX_LINES = 4000;

    private static ResourceKey<Level> lastDim;
    private static int lastVehicle = -1;
    /**
     * Starts at Long.MIN_VALUE so that rodeTrain is false until a train is ridden; the check tick
     * - lastRodeTrain >= 0 keeps the overflowing difference from counting.
     */
    private static long lastRodeTrain = Long.MIN_VALUE;
    private static int framesLeft;
    private static int lines;
    private static long frame;

    private IPCreateRiderTrace() {
    }

    /** Call once per rendered frame. */
    public static void afterFrame(boolean ipReentered) {
        if (!ENABLED) {
            return;
        }

        // Counted before the early return, so frame numbers include frames with no player.
        frame++;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || lines >= MAX_LINES) {
            return;
        }

        long tick = mc.level.getGameTime();
        Entity vehicle = player.getVehicle();
        boolean riding = vehicle instanceof CarriageContraptionEntity;
        if (riding) {
            lastRodeTrain = tick;
        }

        ResourceKey<Level> dim = player.level().dimension();
        int vid = vehicle == null ? -1 : vehicle.getId();
        // rode a train within the last 40 ticks
        boolean rodeTrain = tick - lastRodeTrain >= 0 && tick - lastRodeTrain < 40;
        // a dimension or vehicle change right after riding a train starts a run of logged frames
        if ((dim != lastDim || vid != lastVehicle) && rodeTrain) {
            framesLeft = AFTER_CHANGE;
        }
        lastDim = dim;
        lastVehicle = vid;

        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 eye = player.getEyePosition(partialTick);

        IPCreateCarriageCrossing.Crossing crossing = riding ? IPCreateCarriageCrossingClient.crossingOf(vehicle) : null;
        // Positive means the eye is past the plane on the far side of keepNormal; the value is NaN
        // when there is no crossing, and NaN fails the NEAR test below.
        double eyeToPlane = crossing == null ? Double.NaN
            : -eye.subtract(crossing.keepPoint()).dot(crossing.keepNormal());

        // log continuously while the eye is near the crossing portal's plane
        if (crossing != null && Math.abs(eyeToPlane) < NEAR) {
            // This only holds the counter at 1 or more, so a longer run already in progress after
            // a change is not cut short.
            framesLeft = Math.max(framesLeft, 1);
        }

        if (framesLeft <= 0) {
            return;
        }

        framesLeft--;
        lines++;

        IPSeatedView.View seat = IPSeatedView.of(partialTick);
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();

        LOGGER.info(
            "[IPTrainRiderTrace] frame {} tick {} pt {} in {} level {} vehicle {}{} eye {} (tick before {}) "
                + "depth {} portal {}{} seatView {} crossPortal {} camera {}",
            frame, tick, String.format("%.2f", partialTick),
            dim.location(), mc.level.dimension().location(), vid,
            vehicle == null ? "" : " in " + vehicle.level().dimension().location(),
            fmt(eye), fmt(new Vec3(player.xo, player.yo + player.getEyeHeight(), player.zo)),
            Double.isNaN(eyeToPlane) ? "-" : String.format("%.3f", eyeToPlane),
            crossing == null ? "-" : crossing.portal().getId(),
            crossing != null && crossing.farHalf() ? " (far half)" : "",
            seat == null ? "-" : seat.portal().getId() + " from " + fmt(seat.origin()),
            ipReentered, fmt(cam)
        );
    }

    private static String fmt(Vec3 v) {
        return String.format("(%.3f %.3f %.3f)", v.x, v.y, v.z);
    }
}
