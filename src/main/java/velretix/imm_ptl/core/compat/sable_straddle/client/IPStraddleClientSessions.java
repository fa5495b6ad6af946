/*
 * Keeps the client's record of ships that straddle portals, written through RemoteCallables. begin
 * stores a session under its ship and portal pair, mount attaches a carrier sub-level whose render
 * pose then moves the portal face or its exit, and end moves the session into a retired set for
 * about a second. Read methods pass each stored session through current, so mounted ones follow
 * the carrier every time they are asked for. Render queries also include retired sessions until
 * they expire, while all, ofShip and into see live ones only. All state sits in static maps, and a
 * client cleanup event empties them.
 */
package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.logging.LogUtils;

import de.dravetra.imm_ptl.events.ClientCleanupEvent;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCut;
import velretix.q_misc_util.my_util.DQuaternion;

public final class IPStraddleClientSessions {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Crossing geometry for one ship: origin, normal, the two axes and half sizes describe the
     * source-side portal face, and the isometry carries points and vectors to the destination
     * side.
     */
    public record Session(
        UUID ship,
        ResourceKey<Level> shipDim,
        UUID portal,
        ResourceKey<Level> destDim,
        Vec3 origin,
        Vec3 normal,
        Vec3 axisW,
        Vec3 axisH,
        double halfW,
        double halfH,
        IPPortalIsometry isometry
    ) {
        /**
         * The source origin carried across by the isometry, giving the exit point.
         */
        public Vec3 destOrigin() {
            return isometry.mapPoint(origin);
        }
        
        public Vec3 destNormal() {
            return isometry.mapVec(normal);
        }
    }
    
    /**
     * Record equality lets a fresh Key built from the same two UUIDs find an existing entry.
     */
    private record Key(UUID ship, UUID portal) {}
    
    /**
     * Plot vectors and kDest are in the carrier's local frame and are placed in the world by its
     * render pose; carrierIsSource picks whether the carrier holds the source side or the
     * destination side.
     */
    private record Mount(
        UUID carrier,
        ResourceKey<Level> carrierDim,
        boolean carrierIsSource,
        Vec3 plotOrigin,
        Vec3 plotNormal,
        Vec3 plotAxisW,
        Vec3 plotAxisH,
        Vec3 kDest,
        Quaterniond kRotation
    ) {
    }
    
    /**
     * Kept apart from SESSIONS, so a mount stays while its session is retired or reopened, and is
     * dropped only by pruneRetired or cleanup.
     */
    private static final Map<Key, Mount> MOUNTS = new HashMap<>();
    
    // If the portal rides on a carrier sub-level, rebuild the session from the carrier's render pose.
    private static Session current(Key key, Session session) {
        // Unmounted sessions come back exactly as stored.
        Mount mount = MOUNTS.get(key);
        if (mount == null) {
            return session;
        }
        ClientLevel level = ClientWorldLoader.getOptionalWorld(mount.carrierDim());
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        // A missing level or container, an unknown or non-client carrier, or a removed one falls
        // back to the stored session instead of failing.
        if (container == null
            || !(container.getSubLevel(mount.carrier()) instanceof ClientSubLevel carrier)
            || carrier.isRemoved()) {
            return session;
        }
        Pose3dc pose = carrier.renderPose();
        // Carrier holds the source: the portal face moves with the pose, and the rotation first
        // applies the inverse carrier orientation (the conjugate of a unit quaternion) and then
        // kRotation, while kDest stays fixed.
        if (mount.carrierIsSource()) {
            Vec3 origin = pose.transformPosition(mount.plotOrigin());
            Quaterniond rotation = new Quaterniond(mount.kRotation())
                .mul(new Quaterniond(pose.orientation()).conjugate()).normalize();
            return new Session(
                session.ship(), session.shipDim(), session.portal(), session.destDim(),
                origin,
                pose.transformNormal(mount.plotNormal()),
                pose.transformNormal(mount.plotAxisW()),
                pose.transformNormal(mount.plotAxisH()),
                session.halfW(), session.halfH(),
                new IPPortalIsometry(origin, mount.kDest(), rotation)
            );
        }
        // Carrier holds the destination: the source face stays as stored, the exit point moves
        // with the pose, and the rotation applies kRotation first and then the carrier
        // orientation.
        Quaterniond rotation = new Quaterniond(pose.orientation()).mul(mount.kRotation()).normalize();
        return new Session(
            session.ship(), session.shipDim(), session.portal(), session.destDim(),
            session.origin(), session.normal(), session.axisW(), session.axisH(),
            session.halfW(), session.halfH(),
            new IPPortalIsometry(session.origin(), pose.transformPosition(mount.kDest()), rotation)
        );
    }
    
    /**
     * Appends each entry after resolving its mount, so callers get new records, never the stored
     * ones.
     */
    private static void addCurrent(List<Session> out, Map<Key, Session> sessions) {
        for (Map.Entry<Key, Session> entry : sessions.entrySet()) {
            out.add(current(entry.getKey(), entry.getValue()));
        }
    }
    
    /**
     * Live sessions, one per ship and portal pair, written by begin and removed by end.
     */
    private static final Map<Key, Session> SESSIONS = new HashMap<>();

    /**
     * Expiry times in milliseconds for RETIRED entries, under the same keys.
     */
    private static final Map<Key, Long> RETIRED_UNTIL = new HashMap<>();
    
    /**
     * Ended at t=5000 ms, a session stays until 6000 ms, or longer while the ship's handoff latch
     * is pending.
     */
    private static final long RETIRED_MILLIS = 1000L;
    
    private static final Map<Key, Session> RETIRED = new HashMap<>();
    
    /**
     * Wall-clock time of the last handed-off end per ship, with the dimension it left in the next
     * map; read by mayBeHandingOff.
     */
    private static final Map<UUID, Long> HANDED_OFF = new HashMap<>();
    
    private static final Map<UUID, ResourceKey<Level>> HANDED_OFF_FROM = new HashMap<>();
    
    private IPStraddleClientSessions() {
    }
    
    public static void init() {
        // Cleanup empties every map and the latch, so no session, mount or handoff record survives
        // it.
        NeoForge.EVENT_BUS.addListener(ClientCleanupEvent.class, e -> {
            SESSIONS.clear();
            MOUNTS.clear();
            RETIRED.clear();
            RETIRED_UNTIL.clear();
            HANDED_OFF.clear();
            HANDED_OFF_FROM.clear();
            IPStraddleHandoffLatch.clear();
        });
        // The latch ticks both once per client tick and once per render frame.
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> IPStraddleHandoffLatch.tick());
        NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, e -> IPStraddleParticles.tick());
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> IPStraddleHandoffLatch.tick());
    }
    
    /**
     * Does not prune, so expired retired entries can keep this false until renderSessions runs.
     */
    public static boolean isEmpty() {
        return SESSIONS.isEmpty() && RETIRED.isEmpty();
    }
    
    /**
     * Prunes first so expired retired sessions are not returned; retired ones follow live ones in
     * the list.
     */
    public static List<Session> renderSessions() {
        pruneRetired();
        List<Session> result = new ArrayList<>(SESSIONS.size() + RETIRED.size());
        addCurrent(result, SESSIONS);
        addCurrent(result, RETIRED);
        return result;
    }
    
    /**
     * Matches on dimension too, so a session recorded for the same UUID in another dimension is
     * skipped.
     */
    public static List<Session> renderSessionsOf(SubLevel ship) {
        if (isEmpty()) return List.of();
        List<Session> result = new ArrayList<>(1);
        for (Session session : renderSessions()) {
            if (session.ship().equals(ship.getUniqueId())
                && session.shipDim().equals(ship.getLevel().dimension())) {
                result.add(session);
            }
        }
        return result;
    }
    
    public static List<Session> renderSessionsInto(ResourceKey<Level> dimension) {
        if (isEmpty()) return List.of();
        List<Session> result = new ArrayList<>(1);
        for (Session session : renderSessions()) {
            if (session.destDim().equals(dimension)) result.add(session);
        }
        return result;
    }
    
    /**
     * Builds a cut projection for each ship whose session exits into this level from another
     * dimension; same-dimension sessions, unloaded ship levels and missing or removed ships are
     * skipped.
     */
    public static List<IPStraddleCut.Projection> projectionsInto(Level level) {
        if (isEmpty()) return List.of();
        List<IPStraddleCut.Projection> result = new ArrayList<>(1);
        for (Session session : renderSessionsInto(level.dimension())) {
            if (session.shipDim().equals(level.dimension())) continue;
            ClientLevel shipLevel = ClientWorldLoader.getOptionalWorld(session.shipDim());
            if (shipLevel == null) continue;
            SubLevelContainer container = SubLevelContainer.getContainer(shipLevel);
            SubLevel ship = container == null ? null : container.getSubLevel(session.ship());
            if (ship == null || ship.isRemoved()) continue;
            result.add(new IPStraddleCut.Projection(
                ship, session.isometry(), session.destOrigin(), session.destNormal(), session.portal()));
        }
        return result;
    }
    
    /**
     * Each plane is the origin followed by the flipped normal, six doubles; origin (1,2,3) with
     * normal (0,0,1) gives {1,2,3,0,0,-1}.
     */
    public static List<double[]> keepPlanesOf(SubLevel ship) {
        List<double[]> planes = new ArrayList<>(1);
        for (Session session : renderSessionsOf(ship)) {
            planes.add(new double[]{
                session.origin().x, session.origin().y, session.origin().z,
                -session.normal().x, -session.normal().y, -session.normal().z
            });
        }
        return planes;
    }
    
    /**
     * True when the ship ended a handed-off session under 10,000 ms ago and is still in the
     * dimension it left, or when it has a live session in its current dimension; ended at t=0, a
     * query at 9,999 ms passes the first test and one at 10,000 ms fails it.
     */
    public static boolean mayBeHandingOff(SubLevel ship) {
        Long handedOff = HANDED_OFF.get(ship.getUniqueId());
        if (handedOff != null
            && System.currentTimeMillis() - handedOff < 10_000L
            && ship.getLevel().dimension().equals(HANDED_OFF_FROM.get(ship.getUniqueId()))) {
            return true;
        }
        for (Session session : SESSIONS.values()) {
            if (session.ship().equals(ship.getUniqueId())
                && session.shipDim().equals(ship.getLevel().dimension())) return true;
        }
        return false;
    }
    
    private static void pruneRetired() {
        if (RETIRED.isEmpty()) return;
        long now = System.currentTimeMillis();
        RETIRED_UNTIL.entrySet().removeIf(entry -> {
            // An entry lingers past its time while the ship's handoff latch is pending.
            if (entry.getValue() <= now && !IPStraddleHandoffLatch.isPending(entry.getKey().ship())) {
                RETIRED.remove(entry.getKey());
                // The mount is kept when begin has already reopened a live session under the same
                // key.
                if (!SESSIONS.containsKey(entry.getKey())) {
                    MOUNTS.remove(entry.getKey());
                }
                return true;
            }
            return false;
        });
    }
    
    /**
     * Without mounts this is the map's own values view, which reflects later changes; with mounts
     * it is a resolved copy.
     */
    public static Collection<Session> all() {
        if (MOUNTS.isEmpty()) {
            return SESSIONS.values();
        }
        List<Session> result = new ArrayList<>(SESSIONS.size());
        addCurrent(result, SESSIONS);
        return result;
    }
    
    /**
     * Live sessions only, matched on ship UUID alone in any dimension.
     */
    public static List<Session> ofShip(UUID ship) {
        if (SESSIONS.isEmpty()) return List.of();
        List<Session> result = new ArrayList<>(1);
        for (Map.Entry<Key, Session> entry : SESSIONS.entrySet()) {
            if (entry.getValue().ship().equals(ship)) {
                result.add(current(entry.getKey(), entry.getValue()));
            }
        }
        return result;
    }
    
    /**
     * Live sessions only, whose destination is the given dimension.
     */
    public static List<Session> into(ResourceKey<Level> dimension) {
        if (SESSIONS.isEmpty()) return List.of();
        List<Session> result = new ArrayList<>(1);
        for (Map.Entry<Key, Session> entry : SESSIONS.entrySet()) {
            if (entry.getValue().destDim().equals(dimension)) {
                result.add(current(entry.getKey(), entry.getValue()));
            }
        }
        return result;
    }
    
    /**
     * Static entry points that create, mount and end sessions; they only write the maps above.
     */
    public static final class RemoteCallables {
        
        private RemoteCallables() {
        }
        
        public static void begin(
            UUID ship, ResourceKey<Level> shipDim,
            UUID portal, ResourceKey<Level> destDim,
            Vec3 origin, Vec3 normal, Vec3 axisW, Vec3 axisH, double halfW, double halfH,
            Vec3 dest, DQuaternion rotation
        ) {
            // Rotation is normalized so the isometry gets a unit quaternion.
            IPPortalIsometry isometry = new IPPortalIsometry(
                origin, dest, new Quaterniond(rotation.x, rotation.y, rotation.z, rotation.w).normalize());
            // Clearing any retired entry for the pair keeps a reopened session from showing twice
            // in renderSessions.
            RETIRED.remove(new Key(ship, portal));
            RETIRED_UNTIL.remove(new Key(ship, portal));
            SESSIONS.put(new Key(ship, portal), new Session(ship, shipDim, portal, destDim,
                origin, normal, axisW, axisH, halfW, halfH, isometry));
            LOGGER.debug("[IPStraddle] client: ship {} straddles portal {} ({} -> {})",
                ship, portal, shipDim.location(), destDim.location());
        }
        
        public static void mount(
            UUID ship, UUID portal, UUID carrier, ResourceKey<Level> carrierDim,
            boolean carrierIsSource,
            Vec3 plotOrigin, Vec3 plotNormal, Vec3 plotAxisW, Vec3 plotAxisH,
            Vec3 kDest, DQuaternion kRotation
        ) {
            // Replaces any earlier mount for the pair, with the rotation normalized.
            MOUNTS.put(new Key(ship, portal), new Mount(
                carrier, carrierDim, carrierIsSource,
                plotOrigin, plotNormal, plotAxisW, plotAxisH,
                kDest, new Quaterniond(kRotation.x, kRotation.y, kRotation.z, kRotation.w).normalize()
            ));
        }
        
        public static void end(UUID ship, UUID portal, boolean handedOff) {
            Key key = new Key(ship, portal);
            Session ended = SESSIONS.remove(key);
            // A handoff is recorded only when a live session ended; a plain end clears any earlier
            // handoff record, and a handoff with no live session leaves the record as is.
            if (handedOff && ended != null) {
                HANDED_OFF.put(ship, System.currentTimeMillis());
                HANDED_OFF_FROM.put(ship, ended.shipDim());
            } else if (!handedOff) {
                HANDED_OFF.remove(ship);
                HANDED_OFF_FROM.remove(ship);
            }
            // The ended session stays visible to render queries for RETIRED_MILLIS.
            if (ended != null) {
                RETIRED.put(key, ended);
                RETIRED_UNTIL.put(key, System.currentTimeMillis() + RETIRED_MILLIS);
            }
            LOGGER.debug("[IPStraddle] client: ship {} left portal {}{}",
                ship, portal, handedOff ? " (handed off)" : "");
        }
    }
}
