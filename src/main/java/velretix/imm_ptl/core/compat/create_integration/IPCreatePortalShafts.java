package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.mixin_create.IPRotationPropagatorInvoker;
import velretix.imm_ptl.core.compat.ship_portals.IPShipMount;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

/**
 * Lets a Create shaft turn a shaft on the far side of a portal, and shares
 * stress capacity and load between the two networks while it does.
 */
public final class IPCreatePortalShafts {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG = "[IPPortalShafts] ";
    
    private static final boolean DEBUG = Boolean.getBoolean("ip_aeronautics.debug.portalShafts");
    
    // Ships are only looked at when Sable is loaded.
    private static final boolean SABLE = ModList.get().isLoaded("sable");
    
    /** How often the world is scanned, in server ticks. */
    private static final int SCAN_TICKS = 20;
    
    /** A pair has to be missed this many scans in a row before it is dropped. */
    private static final int MISSED_SCANS = 3;
    
    /** How long a pair is left idle after its drive was cut off, in server ticks. */
    private static final int LOOP_COOLDOWN_TICKS = 100;
    
    /** Most cells scanned around one portal. */
    private static final int MAX_CELLS = 8_192;
    
    private static final double PLANE_EPSILON = 1e-3;
    
    /** How closely a shaft has to line up with the portal normal (cosine). */
    private static final double SHIP_COS = 0.999;
    
    /** How far behind the portal plane a shaft face may lie when a ship is involved. */
    private static final double SHIP_GAP = 0.05;
    
    /**
     * The local space of a ship, seen from the world.
     */
    interface Frame {
        Vec3 toWorld(Vec3 local);
        
        Vec3 toWorldDirection(Vec3 local);
        
        Vec3 toLocal(Vec3 world);
        
        Vec3 toLocalDirection(Vec3 world);
        
        boolean holds(Level level, BlockPos pos);
        
        UUID ship();
        
        Quaternionf rotation();
    }
    
    /**
     * One face of a shaft: the block and the side that faces the portal.
     */
    record End(ResourceKey<Level> dimension, BlockPos pos, Direction side) {
    }
    
    /**
     * The shaft end found on the far side of a portal.
     */
    private record FarEnd(
        ServerLevel level,
        End end,
        KineticBlockEntity be,
        float sign,
        // whether the far end sits on a ship
        boolean onShip
    ) {
    }
    
    /**
     * Two shaft ends connected through a portal, possibly in different dimensions.
     */
    static final class Pair {
        final End a;
        final End b;
        
        // +1 or -1: how the far shaft's positive axis lines up with the near one's
        float sign;
        
        // the portal that makes the link
        Portal portal;
        // the end on the portal's own side, used to re-check a moving pair
        End portalEnd;
        // whether a ship is involved, so the link has to be re-checked every tick
        final boolean moving;
        
        // the end that is driving the other one, or null while neither does
        @Nullable
        End driver;
        
        // this pair and the pairs whose drive reaches its driving network
        Set<Pair> upstream = Set.of();
        
        // capacity and load reported to end a and end b: the other end's own
        // network, without what it got through this pair
        float capacityA;
        float loadA;
        float capacityB;
        float loadB;
        
        // scans in a row that did not find this pair
        int missed;
        
        // tick before which the pair does not try to start driving again
        long idleUntil;
        
        Pair(End a, End b, float sign, Portal portal, boolean moving) {
            this.a = a;
            this.b = b;
            this.sign = sign;
            this.portal = portal;
            this.portalEnd = a;
            this.moving = moving;
        }
        
        End other(End end) {
            return end.equals(a) ? b : a;
        }
        
        boolean joins(End x, End y) {
            return (a.equals(x) && b.equals(y)) || (a.equals(y) && b.equals(x));
        }
        
        void clearShares() {
            capacityA = 0;
            loadA = 0;
            capacityB = 0;
            loadB = 0;
        }
    }
    
    private static final Map<End, Pair> PAIRS = new HashMap<>();
    private static final Set<Pair> ALL = new LinkedHashSet<>();
    
    /**
     * Shafts with a saved portal drive but no pair yet, with the number of
     * scans that did not find them again.
     */
    private static final Map<KineticBlockEntity, Integer> ORPHANS = new WeakHashMap<>();
    
    private static Set<KineticBlockEntity> shared = Set.of();
    private static boolean scanSoon;
    private static long tick;
    
    private IPCreatePortalShafts() {
    }
    
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> onServerTick(e.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> clear());
    }
    
    /**
     * All state is static, so it is reset when the server stops, before another world is loaded.
     */
    private static void clear() {
        PAIRS.clear();
        ALL.clear();
        ORPHANS.clear();
        shared = Set.of();
        scanSoon = false;
        tick = 0;
    }
    
    /**
     * Called when a kinetic block entity initializes: a saved portal drive, or
     * a placeholder facing it, makes the next tick scan.
     */
    public static void onInitialize(KineticBlockEntity be) {
        // Only server levels take part; client block entities are ignored.
        if (!(be.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // A saved drive is tracked as an orphan until a scan pairs it.
        if (((IPPortalShaftEnd) be).ip$hasPortalState()) {
            ORPHANS.putIfAbsent(be, 0);
            scanSoon = true;
            return;
        }
        BlockPos pos = be.getBlockPos();
        for (Direction side : Direction.values()) {
            BlockPos p = pos.relative(side);
            // Only loaded neighbours are read, so no chunk is loaded by this check.
            if (level.isLoaded(p) && IPCreatePortalPipes.isPlaceholderFacing(level.getBlockState(p), side)) {
                scanSoon = true;
                return;
            }
        }
    }
    
    private static void onServerTick(MinecraftServer server) {
        tick++;
        // scanSoon runs a scan on the next tick instead of waiting for the next multiple of
        // SCAN_TICKS.
        if (scanSoon || tick % SCAN_TICKS == 0) {
            scanSoon = false;
            scan(server);
        }
        // update also runs with no pairs while any shares remain, so they can be set back to zero.
        if (!ALL.isEmpty() || !shared.isEmpty()) {
            update(server);
        }
    }
    
    /**
     * Finds the pairs around all portals, and drops pairs and saved drives
     * that were not found for several scans.
     */
    private static void scan(MinecraftServer server) {
        // Identity set: pairs are compared as objects, matching ALL.
        Set<Pair> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        
        for (ServerLevel level : server.getAllLevels()) {
            List<Portal> portals = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Portal portal) {
                    portals.add(portal);
                }
            }
            // global portals too, unless already listed
            for (Portal portal : GlobalPortalStorage.getGlobalPortals(level)) {
                if (!portals.contains(portal)) {
                    portals.add(portal);
                }
            }
            for (Portal portal : portals) {
                scanPortal(level, portal, seen);
            }
        }
        
        // a pair not found for several scans is dropped, unless one of its
        // ends is not loaded
        for (Pair pair : new ArrayList<>(ALL)) {
            if (seen.contains(pair)) {
                pair.missed = 0;
            } else if (++pair.missed >= MISSED_SCANS
                && isLoaded(server, pair.a) && isLoaded(server, pair.b)) {
                dissolve(server, pair, "its portal is gone");
            }
        }
        
        // a saved drive that does not find its portal again is cleared
        for (var entry : new ArrayList<>(ORPHANS.entrySet())) {
            KineticBlockEntity be = entry.getKey();
            // A saved drive already in a pair, or on a removed block, needs no clean-up.
            if (be.isRemoved() || inPair(be)) {
                ORPHANS.remove(be);
                continue;
            }
            // Cleared on the MISSED_SCANS-th scan in a row without a pair, here the 3rd.
            if (entry.getValue() + 1 >= MISSED_SCANS) {
                ORPHANS.remove(be);
                LOGGER.info(TAG + "{} {}: no portal any more, saved portal drive cleared",
                    be.getLevel().dimension().location(), be.getBlockPos().toShortString());
                stopDriving(be);
                setShare(be, 0, 0);
            } else {
                ORPHANS.put(be, entry.getValue() + 1);
            }
        }
    }
    
    /**
     * Looks for shafts facing the portal: in the level, and on the ship the
     * portal is mounted on.
     */
    private static void scanPortal(ServerLevel level, Portal portal, Set<Pair> seen) {
        if (portal.isRemoved() || !portal.isTeleportable()) {
            return;
        }
        // Only portals with scale 1 link shafts; a scaled portal would change the distances
        // between faces.
        if (Math.abs(portal.getScale() - 1) > 1e-6) {
            return;
        }
        Vec3 in = portal.getNormal();
        Direction front = Direction.getNearest(in.x, in.y, in.z);
        AABB near = portal.getBoundingBox().expandTowards(in.scale(1.5));
        
        // Only a portal whose normal is within the cosine limit of a block axis is scanned in the
        // level.
        if (Vec3.atLowerCornerOf(front.getNormal()).dot(in) >= SHIP_COS) {
            // a portal facing along a block axis: only shafts pointing into it
            scanCells(level, portal, near.deflate(PLANE_EPSILON), null, front.getOpposite(), seen);
        }
        IPShipMount mount = IPShipPortals.clusterMountOf(portal);
        if (!SABLE || mount == null) {
            return;
        }
        // on the portal's own ship, shafts may point any way
        for (Frame ship : IPCreateShaftShips.shipsTouching(level, near.inflate(1))) {
            if (!ship.ship().equals(mount.carrier())) {
                continue;
            }
            // The box is grown by half a block before the corners are turned into ship space, so
            // tilted cells are still covered.
            AABB localNear = toLocalBounds(ship, near.inflate(0.5));
            scanCells(level, portal, localNear, ship, null, seen);
        }
    }
    
    /**
     * Follows every free shaft face in the cells through the portal and
     * records the pairs found.
     */
    private static void scanCells(
        ServerLevel level,
        Portal portal,
        AABB sourceCells,
        @Nullable Frame frame,
        @Nullable Direction onlySide,
        Set<Pair> seen
    ) {
        BlockPos lo = BlockPos.containing(sourceCells.minX, sourceCells.minY, sourceCells.minZ);
        BlockPos hi = BlockPos.containing(sourceCells.maxX, sourceCells.maxY, sourceCells.maxZ);
        // Long arithmetic keeps the cell count from overflowing; a box over MAX_CELLS is skipped
        // whole.
        if ((long) (hi.getX() - lo.getX() + 1) * (hi.getY() - lo.getY() + 1) * (hi.getZ() - lo.getZ() + 1) > MAX_CELLS) {
            return;
        }
        for (BlockPos cell : BlockPos.betweenClosed(lo, hi)) {
            if (!level.isLoaded(cell) || !(level.getBlockEntity(cell) instanceof KineticBlockEntity be)) {
                continue;
            }
            if (frame != null && !frame.holds(level, cell)) {
                continue;
            }
            for (Direction side : onlySide == null ? Direction.values() : new Direction[]{onlySide}) {
                // Faces already joined to a shaft in the next block are skipped; only free faces
                // can link through a portal.
                if (!hasShaft(level, cell, be.getBlockState(), side) || isJoinedInLevel(level, cell, side)) {
                    continue;
                }
                FarEnd far = link(portal, level, cell, side, frame);
                if (far != null) {
                    found(level, be, new End(level.dimension(), cell.immutable(), side), far, portal, frame != null, seen);
                }
            }
        }
    }
    
    /**
     * Records a pair. A pair that is already known is refreshed; one whose
     * near end belongs to another pair replaces it, and one whose far end is
     * already taken is ignored.
     */
    private static void found(ServerLevel level, KineticBlockEntity be, End near, FarEnd far, Portal portal, boolean nearOnShip, Set<Pair> seen) {
        Pair have = PAIRS.get(near);
        if (have != null) {
            // The same two ends refresh the portal, which may be another portal object leading the
            // same way.
            if (have.joins(near, far.end())) {
                have.portal = portal;
                have.portalEnd = near;
                seen.add(have);
                return;
            }
            dissolve(level.getServer(), have, "its portal leads elsewhere now");
        }
        // A far end already in a pair keeps that pair; the new one is not made.
        if (PAIRS.get(far.end()) != null) {
            return;
        }
        // a ship at either end, or under the portal, makes the pair move
        boolean moving = nearOnShip
            || far.onShip()
            || IPShipPortals.isShipMounted(portal);
        Pair pair = new Pair(near, far.end(), far.sign(), portal, moving);
        // Both ends map to the one pair; dissolve removes both keys.
        PAIRS.put(near, pair);
        PAIRS.put(far.end(), pair);
        ALL.add(pair);
        seen.add(pair);
        ORPHANS.remove(be);
        ORPHANS.remove(far.be());
        if (DEBUG) {
            LOGGER.info(TAG + "pair {} {} {} <-> {} {} {} (sign {}{})",
                near.dimension().location(), near.pos().toShortString(), near.side(),
                far.end().dimension().location(), far.end().pos().toShortString(), far.end().side(),
                far.sign(), moving ? ", moving" : "");
        }
    }
    
    /**
     * Finds the shaft end that the given shaft face meets on the other side of
     * the portal.
     */
    @Nullable
    private static FarEnd link(Portal portal, ServerLevel level, BlockPos pos, Direction side, @Nullable Frame frame) {
        if (portal.isRemoved()) {
            return null;
        }
        if (Math.abs(portal.getScale() - 1) > 1e-6) {
            return null;
        }
        if (!(portal.getDestWorld() instanceof ServerLevel farLevel)) {
            return null;
        }
        IPShipMount mount = IPShipPortals.clusterMountOf(portal);
        // A shaft on a ship only links through a portal mounted on that same ship.
        if (frame != null && (mount == null || !frame.ship().equals(mount.carrier()))) {
            return null;
        }
        boolean shipInvolved = mount != null;
        double facing = SHIP_COS;
        double gap = shipInvolved ? SHIP_GAP : PLANE_EPSILON;
        
        // the face and its direction in world space
        Vec3 localNormal = Vec3.atLowerCornerOf(side.getNormal());
        Vec3 face = Vec3.atCenterOf(pos).add(localNormal.scale(0.5));
        Vec3 dir = frame == null ? localNormal : frame.toWorldDirection(localNormal).normalize();
        Vec3 worldFace = frame == null ? face : frame.toWorld(face);
        
        Vec3 in = portal.getNormal();
        // The face has to point into the portal, within the cosine limit against the inward
        // normal.
        if (in.dot(dir) > -facing) {
            return null;
        }
        double depth = portal.getDistanceToPlane(worldFace);
        // the face has to lie on the portal plane or less than a block in front of it
        if (depth < -gap || depth >= 0.999) {
            return null;
        }
        // The face point is projected onto the plane to test that it lies within the portal's
        // shape.
        Vec3 plane = worldFace.subtract(in.scale(depth));
        if (!portal.getPortalShape().isBoxInPortalProjection(portal.getThisSideState(), AABB.ofSize(plane, 0.1, 0.1, 0.1))) {
            return null;
        }
        
        // the face point and direction on the far side
        Vec3 farPlane = portal.transformPoint(plane);
        Vec3 farDir = portal.transformLocalVecNonScale(dir);
        // the sign compares the shafts' positive axes
        Vec3 axis = Vec3.atLowerCornerOf(Direction.get(Direction.AxisDirection.POSITIVE, side.getAxis()).getNormal());
        Vec3 axisFar = portal.transformLocalVecNonScale(frame == null ? axis : frame.toWorldDirection(axis));
        
        // The far end is looked for in the far level, except for a portal on a ship seen from the
        // level.
        if (!shipInvolved || frame != null) {
            return farCandidate(farLevel, farPlane, farDir, axisFar, null, facing, gap);
        }
        // a portal on a ship seen from the level: look for the shaft on that
        // ship on the far side
        if (!SABLE) {
            return null;
        }
        AABB around = new AABB(farPlane, farPlane.add(farDir.scale(1.5))).inflate(1.0);
        for (Frame ship : IPCreateShaftShips.shipsTouching(farLevel, around)) {
            if (!ship.ship().equals(mount.carrier())) {
                continue;
            }
            FarEnd hit = farCandidate(farLevel, farPlane, farDir, axisFar, ship, facing, gap);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }
    
    /**
     * Looks for a shaft facing back at the portal on its far side, half a
     * block or one and a half blocks beyond the plane.
     */
    @Nullable
    private static FarEnd farCandidate(
        ServerLevel farLevel,
        Vec3 farPlane,
        Vec3 farDir,
        Vec3 axisFar,
        @Nullable Frame farShip,
        double facing,
        double gap
    ) {
        Vec3 farNormal = farShip == null ? farDir : farShip.toLocalDirection(farDir).normalize();
        Vec3 localPlane = farShip == null ? farPlane : farShip.toLocal(farPlane);
        Direction farOut = Direction.getNearest(farNormal.x, farNormal.y, farNormal.z);
        // the far direction has to line up with a block axis
        Vec3 out = Vec3.atLowerCornerOf(farOut.getNormal());
        if (out.dot(farNormal) < facing) {
            return null;
        }
        // The far shaft's face may be touching the plane or one block further out.
        for (double step : new double[]{0.5, 1.5}) {
            BlockPos rodPos = BlockPos.containing(localPlane.add(farNormal.scale(step)));
            Vec3 at = Vec3.atCenterOf(rodPos);
            Vec3 mouth = at.subtract(out.scale(0.5));
            double exit = mouth.subtract(localPlane).dot(out);
            // The face of the candidate block must lie within the same range of the plane as on
            // the near side.
            if (exit < -gap || exit >= 0.999) {
                continue;
            }
            if (!farLevel.isLoaded(rodPos) || farShip != null && !farShip.holds(farLevel, rodPos)) {
                continue;
            }
            if (!(farLevel.getBlockEntity(rodPos) instanceof KineticBlockEntity be)) {
                continue;
            }
            Direction farSide = farOut.getOpposite();
            if (!hasShaft(farLevel, rodPos, be.getBlockState(), farSide) || isJoinedInLevel(farLevel, rodPos, farSide)) {
                continue;
            }
            Vec3 axisOut = Vec3.atLowerCornerOf(Direction.get(Direction.AxisDirection.POSITIVE, farOut.getAxis()).getNormal());
            Vec3 axisFarSide = farShip == null ? axisOut : farShip.toWorldDirection(axisOut);
            // Positive axes pointing the same way after the portal give +1; opposite gives -1.
            float sign = axisFar.dot(axisFarSide) >= 0 ? 1 : -1;
            return new FarEnd(farLevel, new End(farLevel.dimension(), rodPos.immutable(), farSide), be, sign, farShip != null);
        }
        return null;
    }
    
    /**
     * A world space box becomes the smallest local one that holds all of its
     * corners: a tilted ship yields a little more.
     */
    static AABB toLocalBounds(Frame ship, AABB box) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // Each of the 8 corners comes from the bits of i: bit 0 picks x, bit 1 y, bit 2 z.
        for (int i = 0; i < 8; i++) {
            Vec3 local = ship.toLocal(new Vec3(
                (i & 1) == 0 ? box.minX : box.maxX,
                (i & 2) == 0 ? box.minY : box.maxY,
                (i & 4) == 0 ? box.minZ : box.maxZ
            ));
            minX = Math.min(minX, local.x);
            minY = Math.min(minY, local.y);
            minZ = Math.min(minZ, local.z);
            maxX = Math.max(maxX, local.x);
            maxY = Math.max(maxY, local.y);
            maxZ = Math.max(maxZ, local.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
    
    private static boolean hasShaft(Level level, BlockPos pos, BlockState state, Direction side) {
        return state.getBlock() instanceof IRotate rotate && rotate.hasShaftTowards(level, pos, state, side);
    }
    
    private static boolean isJoinedInLevel(Level level, BlockPos pos, Direction side) {
        BlockPos rodPos = pos.relative(side);
        return level.isLoaded(rodPos) && hasShaft(level, rodPos, level.getBlockState(rodPos), side.getOpposite());
    }
    
    private static boolean inPair(KineticBlockEntity be) {
        ResourceKey<Level> dimension = be.getLevel().dimension();
        for (Direction side : Direction.values()) {
            if (PAIRS.containsKey(new End(dimension, be.getBlockPos(), side))) {
                return true;
            }
        }
        return false;
    }
    
    private static void update(MinecraftServer server) {
        // which end each driving pair drives
        Map<KineticBlockEntity, Pair> drivenBy = new IdentityHashMap<>();
        for (Pair pair : ALL) {
            if (pair.driver == null) {
                continue;
            }
            KineticBlockEntity driven = loadedEnd(server, pair.other(pair.driver));
            if (driven != null) {
                drivenBy.put(driven, pair);
            }
        }
        
        Map<KineticBlockEntity, float[]> shares = new IdentityHashMap<>();
        for (Pair pair : new ArrayList<>(ALL)) {
            boolean aLoaded = isLoaded(server, pair.a);
            boolean bLoaded = isLoaded(server, pair.b);
            KineticBlockEntity ka = aLoaded ? loadedEnd(server, pair.a) : null;
            KineticBlockEntity kb = bLoaded ? loadedEnd(server, pair.b) : null;
            // A loaded end without its shaft means the block changed; an unloaded end only pauses
            // the pair.
            if (aLoaded && ka == null || bLoaded && kb == null) {
                dissolve(server, pair, "a shaft is gone");
                continue;
            }
            // Only a removal that destroys the portal dissolves the pair; an unloaded portal keeps
            // it.
            if (pair.portal.isRemoved() && pair.portal.getRemovalReason() != null && pair.portal.getRemovalReason().shouldDestroy()) {
                dissolve(server, pair, "its portal was removed");
                continue;
            }
            // only act while both ends are loaded
            if (aLoaded && bLoaded) {
                // Pairs on ships are re-checked every tick because the ends can move apart between
                // scans.
                if (pair.moving && !stillLinked(server, pair)) {
                    dissolve(server, pair, "the shafts no longer line up");
                    continue;
                }
                // tryStart can set the driver, so the following checks read it again rather than
                // use an else.
                if (pair.driver == null) {
                    tryStart(server, pair, ka, kb, drivenBy);
                }
                if (pair.driver != null) {
                    step(server, pair, ka, kb, drivenBy);
                }
                if (pair.driver != null) {
                    shareStress(pair, ka, kb);
                }
            }
            // shares are reported only while the pair drives
            if (pair.driver != null) {
                if (ka != null) {
                    addShare(shares, ka, pair.capacityA, pair.loadA);
                }
                if (kb != null) {
                    addShare(shares, kb, pair.capacityB, pair.loadB);
                }
            }
        }
        // apply the shares, and clear them where no pair reports any more
        for (var entry : shares.entrySet()) {
            setShare(entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
        }
        // Ends that reported a share last tick but none now are set back to zero.
        for (KineticBlockEntity be : shared) {
            if (!shares.containsKey(be) && !be.isRemoved()) {
                setShare(be, 0, 0);
            }
        }
        if (shares.isEmpty()) {
            shared = Set.of();
        } else {
            shared = Collections.newSetFromMap(new IdentityHashMap<>(shares.size()));
            shared.addAll(shares.keySet());
        }
    }
    
    private static void addShare(Map<KineticBlockEntity, float[]> shares, KineticBlockEntity be, float capacity, float load) {
        float[] share = shares.computeIfAbsent(be, k -> new float[2]);
        share[0] += capacity;
        share[1] += load;
    }
    
    /**
     * A moving pair stays only while the portal still links the portal end to
     * the other end; the sign is refreshed on the way.
     */
    private static boolean stillLinked(MinecraftServer server, Pair pair) {
        ServerLevel level = server.getLevel(pair.portalEnd.dimension());
        if (level == null) {
            return false;
        }
        Frame ship = SABLE ? IPCreateShaftShips.frameAt(level, pair.portalEnd.pos()) : null;
        FarEnd far = link(pair.portal, level, pair.portalEnd.pos(), pair.portalEnd.side(), ship);
        // The link must still reach the same far end; another end drops the pair.
        if (far == null || !far.end().equals(pair.other(pair.portalEnd))) {
            return false;
        }
        // The sign is refreshed because a ship may have turned since the pair was made.
        pair.sign = far.sign();
        return true;
    }
    
    /**
     * Picks the end that drives the other one. A saved drive resumes;
     * otherwise the faster end drives, unless that would feed back into itself
     * or both ends already share one network.
     */
    private static void tryStart(MinecraftServer server, Pair pair, KineticBlockEntity ka, KineticBlockEntity kb, Map<KineticBlockEntity, Pair> drivenBy) {
        // resume what was driving before
        if (savedDriven(kb, pair.b.side())) {
            adopt(pair, pair.a, ka, kb);
            drivenBy.put(kb, pair);
            return;
        }
        if (savedDriven(ka, pair.a.side())) {
            adopt(pair, pair.b, kb, ka);
            drivenBy.put(ka, pair);
            return;
        }
        // left idle for a while after a loop or a failed start
        if (tick < pair.idleUntil) {
            return;
        }
        float sa = faceSpeed(ka, pair.a.side());
        float sb = faceSpeed(kb, pair.b.side());
        if (sa == 0 && sb == 0) {
            return;
        }
        // both ends already turn on their own
        boolean both = sa != 0 && sb != 0;
        
        // The faster face drives; with only one end turning, that end drives. Ties go to end a, so
        // |sa| = 5 and |sb| = 5 makes a the driver.
        End driver = sb == 0 ? pair.a : sa == 0 ? pair.b : Math.abs(sa) >= Math.abs(sb) ? pair.a : pair.b;
        KineticBlockEntity driving = driver.equals(pair.a) ? ka : kb;
        KineticBlockEntity driven = driver.equals(pair.a) ? kb : ka;
        // The driven end must be free of any other pair, the drive must not come back to the
        // driving network through this pair or a pair it drives, and two ends already in one
        // network in the same level are left alone.
        if (!canBeDriven(driven, drivenBy) || feedsBack(driving, pair, drivenBy)
            || driving.getLevel() == driven.getLevel() && driving.network != null && Objects.equals(driving.network, driven.network)) {
            return;
        }
        // an end fed through a portal, or whose network the driving side
        // depends on, is not overpowered
        if (both && (portalFed(driven, drivenBy) || dependsOn(server, driving, driven, pair, drivenBy))) {
            return;
        }
        // ends turning against each other: the driven block breaks
        if (both && Math.signum(pair.sign * sa) != Math.signum(sb)) {
            LOGGER.info(TAG + "{} {} and {} {} turn against each other through a portal: breaking {}",
                pair.a.dimension().location(), pair.a.pos().toShortString(),
                pair.b.dimension().location(), pair.b.pos().toShortString(),
                driven.getBlockPos().toShortString());
            driven.getLevel().destroyBlock(driven.getBlockPos(), true);
            return;
        }
        pair.driver = driver;
        LOGGER.info(TAG + "{} {} drives {} {} through a portal at {} RPM{}",
            driver.dimension().location(), driver.pos().toShortString(),
            pair.other(driver).dimension().location(), pair.other(driver).pos().toShortString(),
            faceSpeed(driving, driver.side()),
            both ? " (overpowering its own " + faceSpeed(driven, pair.other(driver).side()) + " RPM)" : ""
        );
    }
    
    private static void adopt(Pair pair, End driver, KineticBlockEntity driving, KineticBlockEntity driven) {
        pair.driver = driver;
        // keep the shares the ends saved
        KineticBlockEntity ka = driver.equals(pair.a) ? driving : driven;
        KineticBlockEntity kb = driver.equals(pair.a) ? driven : driving;
        // Shares are read back from the ends, so a drive resumed after a reload reports what was
        // saved.
        pair.capacityA = ((IPPortalShaftEnd) ka).ip$getPortalCapacity();
        pair.loadA = ((IPPortalShaftEnd) ka).ip$getPortalLoad();
        pair.capacityB = ((IPPortalShaftEnd) kb).ip$getPortalCapacity();
        pair.loadB = ((IPPortalShaftEnd) kb).ip$getPortalLoad();
    }
    
    /**
     * Keeps the driven end turning with the driving end; lets go when the
     * driving end stops, when the drive loops back, or when the driven end is
     * turned by something else.
     */
    private static void step(MinecraftServer server, Pair pair, KineticBlockEntity ka, KineticBlockEntity kb, Map<KineticBlockEntity, Pair> drivenBy) {
        boolean fromA = pair.driver.equals(pair.a);
        KineticBlockEntity driving = fromA ? ka : kb;
        KineticBlockEntity driven = fromA ? kb : ka;
        Direction drivingSide = pair.driver.side();
        Direction drivenSide = pair.other(pair.driver).side();
        IPPortalShaftEnd end = (IPPortalShaftEnd) driven;
        
        float speed = faceSpeed(driving, drivingSide);
        if (speed == 0) {
            release(pair, driven, "the driving shaft stopped");
            drivenBy.remove(driven);
            return;
        }
        // Same test as in tryStart, repeated because networks can merge while driving; a loop puts
        // the pair on cooldown.
        if (feedsBack(driving, pair, drivenBy)
            || driving.getLevel() == driven.getLevel() && driving.network != null && Objects.equals(driving.network, driven.network)) {
            release(pair, driven, "it was driving itself (a loop through the portal)");
            drivenBy.remove(driven);
            // The pair rests for LOOP_COOLDOWN_TICKS, 100 ticks, before it may start again.
            pair.idleUntil = tick + LOOP_COOLDOWN_TICKS;
            return;
        }
        // A portal speed with no portal drive flag means another source took the shaft; it is
        // forgotten, not stopped, so the new source keeps it.
        if (end.ip$getPortalSpeed() != 0 && !end.ip$isPortalDriven()) {
            // the driven end is turned by something else now
            LOGGER.info(TAG + "{} {} no longer drives {} {}: its own side took it over",
                pair.driver.dimension().location(), pair.driver.pos().toShortString(),
                driven.getLevel().dimension().location(), driven.getBlockPos().toShortString());
            forget(driven);
            pair.driver = null;
            pair.upstream = Set.of();
            pair.clearShares();
            drivenBy.remove(driven);
            return;
        }
        // Refreshed every tick so feedsBack and dependsOn in later pairs see the current chain.
        pair.upstream = upstream(driving, pair, drivenBy);
        
        // the driven face turns at the driving face's speed, flipped by the sign
        float target = pair.sign * speed;
        // A zero portal speed means the drive has not started yet on this end.
        if (end.ip$getPortalSpeed() == 0) {
            if (!startDriving(driven, drivenSide, target)) {
                pair.driver = null;
                pair.idleUntil = tick + LOOP_COOLDOWN_TICKS;
                return;
            }
            drivenBy.put(driven, pair);
        } else if (end.ip$getPortalSpeed() != target) {
            changeDriving(driven, drivenSide, target);
        }
    }
    
    // === bookkeeping and Create compatibility ===
    
    /**
     * Each end is offered the other end's own capacity and stress, without
     * the share that end got through this pair.
     */
    private static void shareStress(Pair pair, KineticBlockEntity ka, KineticBlockEntity kb) {
        IPPortalShaftEnd ea = (IPPortalShaftEnd) ka;
        IPPortalShaftEnd eb = (IPPortalShaftEnd) kb;
        
        // The share this pair added last tick is taken out first, so a network's own capacity and
        // stress are not fed back into it. Values below zero are clamped to 0.
        float ownCapacityA = Math.max(0, ea.ip$getNetworkCapacity() - pair.capacityA);
        float ownStressA = Math.max(0, ea.ip$getNetworkStress() - pair.loadA);
        float ownCapacityB = Math.max(0, eb.ip$getNetworkCapacity() - pair.capacityB);
        float ownStressB = Math.max(0, eb.ip$getNetworkStress() - pair.loadB);
        
        if (DEBUG && (changed(pair.capacityA, ownCapacityB) || changed(pair.loadA, ownStressB)
            || changed(pair.capacityB, ownCapacityA) || changed(pair.loadB, ownStressA))) {
            LOGGER.info(TAG + "{} {}: own {} SU / {} SU; {} {}: own {} SU / {} SU",
                pair.a.dimension().location(), pair.a.pos().toShortString(), ownCapacityA, ownStressA,
                pair.b.dimension().location(), pair.b.pos().toShortString(), ownCapacityB, ownStressB);
        }
        // The ends swap: a is offered what b's network has on its own, and b what a's has.
        pair.capacityA = ownCapacityB;
        pair.loadA = ownStressB;
        pair.capacityB = ownCapacityA;
        pair.loadB = ownStressA;
    }
    
    /**
     * Stores an end's share and updates its network when the share changed.
     */
    private static void setShare(KineticBlockEntity be, float capacity, float load) {
        IPPortalShaftEnd end = (IPPortalShaftEnd) be;
        // Unchanged shares return early, so a network is not rebuilt every tick.
        if (!changed(end.ip$getPortalCapacity(), capacity) && !changed(end.ip$getPortalLoad(), load)) {
            return;
        }
        end.ip$setPortalCapacity(capacity);
        end.ip$setPortalLoad(load);
        if (be.hasNetwork()) {
            KineticNetwork network = be.getOrCreateNetwork();
            // an end offering capacity has to be among the network's sources
            if (capacity != 0 && network.members.containsKey(be)) {
                network.sources.putIfAbsent(be, 0f);
            }
            network.updateNetwork();
        }
        be.setChanged();
    }
    
    private static boolean changed(float before, float after) {
        // Relative tolerance: 1000 and 1000.05 count as equal (limit about 0.1), 0 and 0.001 do
        // not.
        return Math.abs(before - after) > 1.0E-4f + 1.0E-4f * Math.max(Math.abs(before), Math.abs(after));
    }
    
    private static void release(Pair pair, @Nullable KineticBlockEntity driven, String why) {
        if (pair.driver == null) {
            return;
        }
        End drivenEnd = pair.other(pair.driver);
        if (driven != null) {
            stopDriving(driven);
        }
        LOGGER.info(TAG + "{} {} no longer drives {} {}: {}",
            pair.driver.dimension().location(), pair.driver.pos().toShortString(),
            drivenEnd.dimension().location(), drivenEnd.pos().toShortString(),
            why
        );
        pair.driver = null;
        pair.upstream = Set.of();
        pair.clearShares();
    }
    
    /**
     * Releases the drive and forgets the pair.
     */
    private static void dissolve(MinecraftServer server, Pair pair, String why) {
        // The driven end is released only if loaded; an unloaded one keeps its saved drive until
        // found again.
        if (pair.driver != null) {
            release(pair, loadedEnd(server, pair.other(pair.driver)), why);
        }
        // Removal by key and value, so a key already taken by a newer pair stays.
        PAIRS.remove(pair.a, pair);
        PAIRS.remove(pair.b, pair);
        ALL.remove(pair);
        if (DEBUG) {
            LOGGER.info(TAG + "pair {} {} <-> {} {} dropped: {}",
                pair.a.dimension().location(), pair.a.pos().toShortString(),
                pair.b.dimension().location(), pair.b.pos().toShortString(),
                why
            );
        }
    }
    
    /** A fixed id per shaft end, so a driven shaft always gets the same network id. */
    private static long networkId(BlockPos pos, Direction side) {
        // Derived only from position and side, so the same face gets the same network id after a
        // reload or a restart of the drive.
        return pos.asLong() * 31 + side.ordinal() ^ 0x69705F7368616674L;
    }
    
    /**
     * Makes the shaft a source that turns its face at {@code faceSpeed}.
     * Returns false if that face does not turn with the shaft.
     */
    private static boolean startDriving(KineticBlockEntity be, Direction side, float faceSpeed) {
        IPPortalShaftEnd end = (IPPortalShaftEnd) be;
        float previous = be.getSpeed();
        // Only a shaft that is turning is detached before its speed and network are replaced.
        if (be.getTheoreticalSpeed() != 0) {
            be.detachKinetics();
        }
        end.ip$setPortalSide(side);
        end.ip$setPortalSpeed(faceSpeed);
        // the block in front of the portal face stands as the source
        be.source = be.getBlockPos().relative(side).immutable();
        float modifier = IPRotationPropagatorInvoker.ip$getAxisModifier(be, side);
        // A zero modifier would divide by zero below; the drive is undone and the caller puts the
        // pair on cooldown.
        if (modifier == 0) {
            // the face does not turn with the shaft
            be.source = null;
            forget(be);
            return false;
        }
        // the shaft's own speed that gives the face its speed
        be.setSpeed(faceSpeed / modifier);
        be.setNetwork(networkId(be.getBlockPos(), side));
        be.attachKinetics();
        be.onSpeedChanged(previous);
        be.sendData();
        return true;
    }
    
    private static void changeDriving(KineticBlockEntity be, Direction side, float faceSpeed) {
        IPPortalShaftEnd end = (IPPortalShaftEnd) be;
        float previous = be.getSpeed();
        end.ip$setPortalSpeed(faceSpeed);
        float modifier = IPRotationPropagatorInvoker.ip$getAxisModifier(be, side);
        be.detachKinetics();
        be.setSpeed(modifier == 0 ? 0 : faceSpeed / modifier);
        be.attachKinetics();
        be.onSpeedChanged(previous);
        be.sendData();
    }
    
    private static void stopDriving(KineticBlockEntity be) {
        IPPortalShaftEnd end = (IPPortalShaftEnd) be;
        if (end.ip$isPortalDriven()) {
            if (be.getTheoreticalSpeed() != 0) {
                be.detachKinetics();
            }
            be.removeSource();
            be.sendData();
        }
        forget(be);
    }
    
    private static void forget(KineticBlockEntity be) {
        IPPortalShaftEnd end = (IPPortalShaftEnd) be;
        end.ip$setPortalSpeed(0);
        end.ip$setPortalSide(null);
        be.setChanged();
    }
    
    /**
     * Whether the driving network is itself fed through this pair, or through
     * a pair that this pair drives.
     */
    private static boolean feedsBack(KineticBlockEntity driving, Pair pair, Map<KineticBlockEntity, Pair> drivenBy) {
        if (!driving.hasNetwork()) {
            return false;
        }
        for (KineticBlockEntity source : driving.getOrCreateNetwork().sources.keySet()) {
            Pair through = drivenBy.get(source);
            // A loop exists if a source of the driving network is driven by this pair or by a pair
            // whose chain includes this pair.
            if (through != null && (through == pair || through.upstream.contains(pair))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Whether a source of the shaft's network is driven through a portal.
     */
    private static boolean portalFed(KineticBlockEntity be, Map<KineticBlockEntity, Pair> drivenBy) {
        if (!be.hasNetwork()) {
            return false;
        }
        for (KineticBlockEntity source : be.getOrCreateNetwork().sources.keySet()) {
            if (drivenBy.containsKey(source)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Whether a pair upstream of the driving end is driven from the driven
     * end's network.
     */
    private static boolean dependsOn(MinecraftServer server, KineticBlockEntity driving, KineticBlockEntity driven, Pair pair, Map<KineticBlockEntity, Pair> drivenBy) {
        if (driven.network == null) {
            return false;
        }
        for (Pair through : upstream(driving, pair, drivenBy)) {
            if (through == pair || through.driver == null) {
                continue;
            }
            KineticBlockEntity from = loadedEnd(server, through.driver);
            if (from != null && from.getLevel() == driven.getLevel() && Objects.equals(from.network, driven.network)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * This pair and every pair upstream of the sources of the driving end's
     * network.
     */
    private static Set<Pair> upstream(KineticBlockEntity driving, Pair pair, Map<KineticBlockEntity, Pair> drivenBy) {
        Set<Pair> upstream = Collections.newSetFromMap(new IdentityHashMap<>());
        upstream.add(pair);
        if (driving.hasNetwork()) {
            for (KineticBlockEntity source : driving.getOrCreateNetwork().sources.keySet()) {
                Pair through = drivenBy.get(source);
                if (through != null) {
                    // A pair's upstream already holds its whole chain, so one level of lookup is
                    // enough.
                    upstream.addAll(through.upstream);
                }
            }
        }
        return upstream;
    }
    
    /** The speed of a shaft as seen from one of its faces. */
    public static float faceSpeed(KineticBlockEntity be, Direction side) {
        float speed = be.getTheoreticalSpeed();
        if (speed == 0) {
            return 0;
        }
        return speed * IPRotationPropagatorInvoker.ip$getAxisModifier(be, side);
    }
    
    private static boolean savedDriven(KineticBlockEntity be, Direction side) {
        IPPortalShaftEnd end = (IPPortalShaftEnd) be;
        // The drive only resumes for the same face it was saved on.
        return end.ip$isPortalDriven() && end.ip$getPortalSide() == side;
    }
    
    private static boolean canBeDriven(KineticBlockEntity be, Map<KineticBlockEntity, Pair> drivenBy) {
        // an end can be driven by only one pair at a time
        return !drivenBy.containsKey(be) && ((IPPortalShaftEnd) be).ip$getPortalSpeed() == 0;
    }
    
    private static boolean isLoaded(MinecraftServer server, End end) {
        ServerLevel level = server.getLevel(end.dimension());
        return level != null && level.isLoaded(end.pos());
    }
    
    @Nullable
    private static KineticBlockEntity loadedEnd(MinecraftServer server, End end) {
        ServerLevel level = server.getLevel(end.dimension());
        if (level == null || !level.isLoaded(end.pos())) {
            return null;
        }
        BlockEntity be = level.getBlockEntity(end.pos());
        // The end stays valid only while the block still has a shaft on the paired face.
        if (be instanceof KineticBlockEntity kbe && !kbe.isRemoved()
            && hasShaft(level, end.pos(), kbe.getBlockState(), end.side())) {
            return kbe;
        }
        return null;
    }
    
}
