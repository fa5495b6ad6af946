package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_integration.IPShipJoints;
import velretix.imm_ptl.core.compat.sable_physics.IPPhysicsPipelineProvider;

public final class IPStraddle {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // system property giving the switch's startup value; only "false" turns it off
    public static final String ENABLE_PROPERTY = "ip_aeronautics.straddle";
    
    // runtime switch, toggled with /ip_aeronautics straddle
    private static volatile boolean enabled =
        !"false".equalsIgnoreCase(System.getProperty(ENABLE_PROPERTY));
    
    private static volatile boolean debugOutline;
    
    // how far around a ship's mapped bounds a destination-side player counts as viewing its far half
    private static final double FAR_HALF_VIEW_DISTANCE = 96;
    
    private IPStraddle() {
    }
    
    /**
     * Can a ship currently be cut at a portal and straddle it? Needs our Rapier backend and the
     * runtime switch.
     */
    public static boolean isAvailable() {
        return enabled && IPPhysicsPipelineProvider.isOwnBackendActive();
    }
    
    /**
     * The runtime switch on its own, without the backend check.
     */
    public static boolean isEnabled() {
        return enabled;
    }
    
    public static void setEnabled(MinecraftServer server, boolean on) {
        // A repeated call with the same value does nothing, so no closing or log happens twice.
        if (enabled == on) {
            return;
        }
        enabled = on;
        // Turning the switch on does no cleanup; sessions start again through the normal tick.
        if (!on) {
            // close every session, clear what they left behind, then sync once
            IPStraddleSessions.closeAll("straddling switched off");
            IPPortalRims.clearAll();
            IPShipCrossingDetector.reset();
            // Sync runs once here so clients drop their sessions even if the next tick is skipped.
            IPStraddleSync.tick(server);
        }
        LOGGER.info("[IPStraddle] straddling switched {}", on ? "on" : "off");
    }
    
    public static boolean isDebugOutline() {
        return debugOutline;
    }
    
    public static void setDebugOutline(boolean on) {
        debugOutline = on;
    }
    
    public static void onServerStarted(MinecraftServer server) {
        IPStraddleSessions.reset();
        IPShipCrossingDetector.reset();
        IPStraddleController.reset();
        IPShipJoints.reset();
        IPPortalRims.reset();
        IPStraddleDebugTrace.reset();
        IPStraddleSync.reset();
        IPStraddleSeats.onServerStarted();
        IPStraddleShields.reset();
        
        if (!IPPhysicsPipelineProvider.isOwnBackendActive()) {
            LOGGER.info("[IPStraddle] ships cannot straddle portals: the ipa_rapier physics backend is not active");
        }
        else {
            LOGGER.info("[IPStraddle] ships straddling portals: {} (/ip_aeronautics straddle on|off)",
                enabled ? "on" : "off");
        }
    }
    
    /**
     * Trace runs first, so it logs the state from before this tick's controller step; sync runs
     * after the controller and seats, so clients get this tick's result.
     */
    public static void tick(MinecraftServer server, long tick) {
        IPStraddleDebugTrace.tick(server, tick);
        IPStraddleController.tick(server, tick);
        IPStraddleSeats.tick(server);
        IPStraddleSync.tick(server);
        
        if (debugOutline) {
            IPStraddleDebugOutline.draw(tick);
        }
    }
    
    /**
     * The destination-side regions of every live session's ship in {@code level}: the ship's
     * bounds mapped through the portal, inflated by two blocks.
     */
    public static List<AABB> imageRegionsIn(ServerLevel level) {
        List<AABB> regions = new ArrayList<>();
        IPStraddleSessions.forEach(session -> {
            // Sessions leading into another level and ships already removed add no region; a ship
            // with several sessions into this level adds one region per session.
            if (session.dest != level || session.ship.isRemoved()) {
                return;
            }
            AABB bounds = mapBounds(session.isometry, session.ship.boundingBox());
            regions.add(bounds.inflate(2.0));
        });
        return regions;
    }
    
    /**
     * Apply {@code viewer} to every destination-side player within the far-half view distance of
     * {@code ship}'s mapped bounds, for each session of the ship that leads into another level.
     */
    public static void forEachFarHalfViewer(ServerSubLevel ship, Consumer<ServerPlayer> viewer) {
        IPStraddleSessions.forEach(session -> {
            // Only sessions into a different level count, so a player can be passed to viewer once
            // per such session of the ship.
            if (session.ship != ship || session.dest == session.source) {
                return;
            }
            // Players up to 96 blocks beyond the mapped bounds on every axis count as viewers; the
            // test is a box, not a sphere.
            AABB region = mapBounds(session.isometry, ship.boundingBox()).inflate(FAR_HALF_VIEW_DISTANCE);
            for (ServerPlayer player : session.dest.players()) {
                if (region.contains(player.position())) {
                    viewer.accept(player);
                }
            }
        });
    }
    
    private static AABB mapBounds(IPPortalIsometry isometry, BoundingBox3dc box) {
        // Start the bounds at opposite infinities so the first mapped corner sets every extent;
        // the eight corners always replace them.
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        // Bits 0, 1 and 2 of i pick min or max on x, y and z, visiting all eight corners once; a
        // rotating portal mapping can move any corner to an extreme, so mapping only min and max
        // would be too small.
        for (int i = 0; i < 8; i++) {
            Vec3 corner = isometry.mapPoint(new Vec3(
                (i & 1) == 0 ? box.minX() : box.maxX(),
                (i & 2) == 0 ? box.minY() : box.maxY(),
                (i & 4) == 0 ? box.minZ() : box.maxZ()));
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
