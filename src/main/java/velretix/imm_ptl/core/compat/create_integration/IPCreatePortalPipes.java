package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.fluids.FlowSource;
import com.simibubi.create.content.fluids.FluidNetwork;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.PipeConnection;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.foundation.ICapabilityProvider;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.mixin_create.IPFluidNetworkAccessor;
import velretix.imm_ptl.core.compat.mixin_create.IPPipeConnectionAccessor;
import velretix.imm_ptl.core.compat.ship_portals.IPShipMount;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/**
 * Connects Create fluid pipes through portals: pump pressure reaching a pipe face
 * that opens onto a portal is mirrored onto the pipes on the other side, and such a
 * face acts as a flow source whose fluid comes from, and whose fills go to, the
 * network on the other side.
 */
public final class IPCreatePortalPipes {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG = "[IPPortalPipes] ";
    
    /**
     * {@code -Dip_aeronautics.debug.portalPipes=true}.
     */
    private static final boolean DEBUG = Boolean.getBoolean("ip_aeronautics.debug.portalPipes");
    private static final double PLANE_EPSILON = 0.001;
    
    /**
     * Minimum alignment (cosine) between a pipe face and the portal normal.
     */
    private static final double SHIP_COS = 0.999;
    
    /**
     * Slack below the portal plane for portals mounted on a ship.
     */
    private static final double SHIP_GAP = 0.05;
    
    /**
     * Ship frames are only looked up when Sable is loaded.
     */
    private static final boolean SABLE = ModList.get().isLoaded("sable");
    
    /**
     * Ticks between re-computations of a portal source's link.
     */
    private static final int LINK_REFRESH_TICKS = 20;
    /**
     * Recursion limit for fills passed through chained portal passages.
     */
    private static final int MAX_FILL_DEPTH = 8;
    
    private static final ThreadLocal<Set<String>> CROSSED = ThreadLocal.withInitial(HashSet::new);
    private static final ThreadLocal<int[]> CHAIN_DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<int[]> FILL_DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    
    private IPCreatePortalPipes() {
    }
    
    /**
     * A resolved pipe connection that crosses a portal.
     *
     * @param farLevel the dimension on the other side of the portal
     * @param farPos   the far-side pipe position in {@code farLevel}
     * @param farSide  the pipe face on the far block the fluid passes through
     */
    public record Link(Portal portal, ServerLevel farLevel, BlockPos farPos, Direction farSide) {
    }
    
    /**
     * Whether {@code neighbour} is a portal placeholder block whose axis matches
     * {@code side}.
     */
    public static boolean isPlaceholderFacing(BlockState neighbour, Direction side) {
        return neighbour.getBlock() == PortalPlaceholderBlock.instance
            && neighbour.getValue(PortalPlaceholderBlock.AXIS) == side.getAxis();
    }
    
    /**
     * Whether the {@code side} face of {@code pos} opens onto a portal: either a
     * matching placeholder block is next to it, or, on the server, no pipe is next
     * to it and a portal link is found (see {@link #link}).
     */
    public static boolean isPortalFace(BlockGetter level, BlockPos pos, Direction side) {
        BlockPos neighbourPos = pos.relative(side);
        if (isPlaceholderFacing(level.getBlockState(neighbourPos), side)) {
            return true;
        }
        // a neighbouring pipe takes precedence over a portal
        if (level instanceof ServerLevel serverLevel) {
            // An adjacent pipe always wins over a portal behind it, so a pipe line is never cut
            // into by a portal that overlaps it.
            if (FluidPropagator.getPipe(level, neighbourPos) != null) {
                return false;
            }
            return link(serverLevel, pos, side) != null;
        }
        return false;
    }
    
    /**
     * Finds the portal in front of the {@code side} face of pipe {@code pos} and
     * where that face comes out on the other side. Under a Sable ship frame the
     * face is transformed to world space first.
     */
    @Nullable
    public static Link link(ServerLevel level, BlockPos pos, Direction side) {
        IPCreatePortalShafts.Frame frame = SABLE
            ? IPCreateShaftShips.frameAt(level, pos)
            : null;
        Vec3 localNormal = Vec3.atLowerCornerOf(side.getNormal());
        Vec3 localFace = Vec3.atCenterOf(pos).add(localNormal.scale(0.5));
        Vec3 n = frame == null ? localNormal : frame.toWorldDirection(localNormal);
        Vec3 face = frame == null ? localFace : frame.toWorld(localFace);
        AABB search = new AABB(face, face.add(n)).inflate(0.25);
        for (Portal portal : IPPortalLookup.touching(
            level, search, p -> p.isTeleportable() && !p.isRemoved()
        )) {
            Link found = linkVia(portal, pos, side, frame);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
    
    @Nullable
    private static Link linkVia(
        Portal portal,
        BlockPos pos,
        Direction side,
        @Nullable IPCreatePortalShafts.Frame frame
    ) {
        // same-scale portals only
        if (Math.abs(portal.getScale() - 1.0) > 1.0E-6) {
            return null;
        }
        if (!(portal.getDestWorld() instanceof ServerLevel farLevel)) {
            return null;
        }
        IPShipMount mount = IPShipPortals.clusterMountOf(portal);
        // a pipe on a ship only links through a portal mounted on that same ship
        if (frame != null && (mount == null || !frame.ship().equals(mount.carrier()))) {
            return null;
        }
        // The alignment needed is the same with or without a mount. Only the slack below the plane
        // changes, and it is wider for a portal mounted on a ship.
        double cos = SHIP_COS;
        double slack = mount != null ? SHIP_GAP : PLANE_EPSILON;
        Vec3 localNormal = Vec3.atLowerCornerOf(side.getNormal());
        Vec3 localFace = Vec3.atCenterOf(pos).add(localNormal.scale(0.5));
        Vec3 n = frame == null ? localNormal : frame.toWorldDirection(localNormal).normalize();
        Vec3 face = frame == null ? localFace : frame.toWorld(localFace);
        // the portal faces against the pipe's outward direction
        Vec3 portalNormal = portal.getNormal();
        // The pipe's outward direction must point almost straight into the portal. With a cos of
        // 0.999 the dot product has to be at most about -0.999, so tilts past roughly 2.5 degrees
        // are turned down.
        if (portalNormal.dot(n) > -cos) {
            return null;
        }
        // the pipe's exposed face must be on the portal plane
        double gap = portal.getDistanceToPlane(face);
        // SHIP_COS also works as the upper limit on the gap here. The face may lie just behind the
        // plane, within the slack, and up to about one block in front of it.
        if (gap < -slack || gap >= SHIP_COS) {
            return null;
        }
        // ...and inside the portal's shape: a tiny box at the face point
        Vec3 onPlane = face.subtract(portalNormal.scale(gap));
        if (!portal.getPortalShape().isBoxInPortalProjection(
            portal.getThisSideState(),
            AABB.ofSize(onPlane, 0.1, 0.1, 0.1)
        )) {
            return null;
        }
        Vec3 farOnPlane = portal.transformPoint(onPlane);
        Vec3 farDir = portal.transformLocalVecNonScale(n);
        if (mount != null && frame == null) {
            // the far end of a mounted portal must be on its carrier ship
            if (!SABLE) {
                return null;
            }
            // The search box runs from the far plane point out one and a half blocks along the far
            // direction, grown by one block on every side. This finds ships whose hull is next to
            // the far opening.
            AABB around = new AABB(farOnPlane, farOnPlane.add(farDir.scale(1.5)))
                .inflate(1);
            for (IPCreatePortalShafts.Frame ship : IPCreateShaftShips.shipsTouching(farLevel, around)) {
                if (ship.ship().equals(mount.carrier())) {
                    Link found = farEnd(portal, farLevel, farOnPlane, farDir, ship, cos, slack);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
        return farEnd(portal, farLevel, farOnPlane, farDir, null, cos, slack);
    }
    
    /**
     * The far pipe position just past the far side of the portal, trying half a
     * block and then one and a half blocks out. With a {@code frame} the search
     * happens in that ship's local space and the block must be held by the ship.
     */
    @Nullable
    private static Link farEnd(
        Portal portal,
        ServerLevel farLevel,
        Vec3 farOnPlane,
        Vec3 farDir,
        @Nullable IPCreatePortalShafts.Frame frame,
        double cos,
        double slack
    ) {
        Vec3 dir = frame == null ? farDir : frame.toLocalDirection(farDir).normalize();
        Vec3 plane = frame == null ? farOnPlane : frame.toLocal(farOnPlane);
        Direction farOut = Direction.getNearest(dir.x, dir.y, dir.z);
        Vec3 farN = Vec3.atLowerCornerOf(farOut.getNormal());
        // The far direction must line up with a block axis, otherwise no pipe face can meet it. A
        // rotated portal whose exit is not along an axis gives no link.
        if (farN.dot(dir) < cos) {
            return null;
        }
        // Half a block out finds the block right against the plane. One and a half blocks covers a
        // plane that lies on a block boundary, where the half-block point already falls in the
        // next cell.
        for (double reach : new double[]{0.5, 1.5}) {
            BlockPos candidate = BlockPos.containing(plane.add(farN.scale(reach)));
            Vec3 candidateFace = Vec3.atCenterOf(candidate).subtract(farN.scale(0.5));
            double farGap = candidateFace.subtract(plane).dot(farN);
            if (farGap < -slack || farGap >= SHIP_COS) {
                continue;
            }
            if (frame == null || frame.holds(farLevel, candidate)) {
                // The far pipe's face is the one pointing back toward the portal, so it is the
                // opposite of the outward direction.
                return new Link(portal, farLevel, candidate, farOut.getOpposite());
            }
        }
        return null;
    }
    
    /**
     * The far-side pipe if it is loaded and can have flow toward the far side,
     * else null.
     */
    @Nullable
    static FluidTransportBehaviour farPipe(Link link) {
        if (!link.farLevel().isLoaded(link.farPos())) {
            return null;
        }
        FluidTransportBehaviour pipe =
            FluidPropagator.getPipe(link.farLevel(), link.farPos());
        if (pipe != null && pipe.canHaveFlowToward(
            link.farLevel().getBlockState(link.farPos()), link.farSide()
        )) {
            return pipe;
        }
        return null;
    }
    
    private static String key(Level level, BlockPos pos, Direction side) {
        // The key includes the dimension, the packed position and the face, so the same block face
        // in different dimensions gets a different key.
        return level.dimension().location() + "|" + pos.asLong() + "|" + side.ordinal();
    }
    
    private static boolean cross(Level level, BlockPos pos, Direction side, Link link) {
        Set<String> crossed = CROSSED.get();
        String near = key(level, pos, side);
        String far = key(link.farLevel(), link.farPos(), link.farSide());
        // A pair of faces is crossed at most once per outermost chain, checked from both ends.
        // This stops two portals facing each other from mirroring a change back and forth forever.
        if (crossed.contains(near) || crossed.contains(far)) {
            return false;
        }
        crossed.add(near);
        crossed.add(far);
        return true;
    }
    
    private static void enterChain() {
        CHAIN_DEPTH.get()[0]++;
    }
    
    private static void exitChain() {
        // The crossed set is cleared only when the outermost chain call leaves. Nested calls share
        // it, so faces crossed earlier in the same chain stay blocked.
        if (--CHAIN_DEPTH.get()[0] == 0) {
            CROSSED.get().clear();
        }
    }
    
    /**
     * After a pipe change, propagates the change to the pipes on the far side of
     * every portal that the visited pipes connect to.
     */
    public static void propagateAcross(
        LevelAccessor world,
        BlockPos changedPos,
        BlockState changedState,
        Set<BlockPos> visited
    ) {
        if (!(world instanceof ServerLevel level) || visited.isEmpty()) {
            return;
        }
        enterChain();
        try {
            // The visited set is copied before it is walked, since the propagation below may
            // change it while the loop runs.
            for (BlockPos pos : new ArrayList<>(visited)) {
                FluidTransportBehaviour pipe =
                    FluidPropagator.getPipe(level, pos);
                if (pipe == null) {
                    continue;
                }
                // The changed block's new state is used as given, because the level may not have
                // it stored yet.
                BlockState state = pos.equals(changedPos)
                    ? changedState
                    : level.getBlockState(pos);
                for (Direction side : FluidPropagator.getPipeConnections(state, pipe)) {
                    if (FluidPropagator.getPipe(level, pos.relative(side)) != null) {
                        continue;
                    }
                    Link link = link(level, pos, side);
                    if (link == null || !cross(level, pos, side, link)) {
                        continue;
                    }
                    if (link.farLevel().isLoaded(link.farPos()) &&
                        FluidPropagator.getPipe(link.farLevel(), link.farPos()) != null
                    ) {
                        if (DEBUG) {
                            LOGGER.info(
                                TAG + "pipe change at {} {} reaches {} {} {}",
                                level.dimension().location(), pos.toShortString(),
                                link.farLevel().dimension().location(),
                                link.farPos().toShortString(), link.farSide()
                            );
                        }
                        FluidPropagator.propagateChangedPipe(
                            link.farLevel(), link.farPos(), link.farLevel().getBlockState(link.farPos())
                        );
                    }
                }
            }
        } finally {
            exitChain();
        }
    }
    
    /**
     * Mirrors pump pressure arriving at a pipe face that opens onto a portal onto
     * the pipes on the far side.
     */
    public static void afterPumpPressure(
        FluidTransportBehaviour pipe,
        Direction side,
        boolean inbound,
        float pressure,
        int distance
    ) {
        if (!(pipe.getWorld() instanceof ServerLevel level) || pressure == 0) {
            return;
        }
        BlockPos pos = pipe.getPos();
        if (FluidPropagator.getPipe(level, pos.relative(side)) != null) {
            // Once a pressure is received it is passed on one pipe further, hence distance + 1 at
            // the call.
            return; // a real neighbouring pipe carries it
        }
        Link link = link(level, pos, side);
        if (link != null) {
            mirrorPressure(level, pos, side, link, inbound, pressure, distance + 1);
        }
    }
    
    private static void mirrorPressure(
        ServerLevel level,
        BlockPos pos,
        Direction side,
        Link link,
        boolean pull,
        float pressure,
        int distance
    ) {
        // Pressure stops at the pump range, or when the far pipe is unloaded or cannot take flow
        // on that face.
        if (distance >= FluidPropagator.getPumpRange() || farPipe(link) == null) {
            return;
        }
        enterChain();
        try {
            if (!cross(level, pos, side, link)) {
                return;
            }
            if (DEBUG) {
                LOGGER.info(
                    TAG + "{} pressure {} from {} {} {} into {} {} {} (pipe {} of {})",
                    pull ? "pull" : "push", pressure,
                    level.dimension().location(), pos.toShortString(), side,
                    link.farLevel().dimension().location(), link.farPos().toShortString(),
                    link.farSide(), distance, FluidPropagator.getPumpRange()
                );
            }
            distributeFrom(link.farLevel(), link.farPos(), link.farSide(), pull, pressure, distance);
        } finally {
            exitChain();
        }
    }
    
    /**
     * Spreads pump pressure over the pipes reachable from {@code firstPipe} with a
     * breadth-first search up to the pump range, then splits it per distance among
     * the faces that lead to an endpoint.
     */
    private static void distributeFrom(
        ServerLevel level,
        BlockPos firstPipe,
        Direction entry,
        boolean pull,
        float pressure,
        int firstDistance
    ) {
        int range = FluidPropagator.getPumpRange();
        Map<BlockPos, Node> graph = new HashMap<>();
        Set<BlockFace> targets = new HashSet<>();
        Set<BlockPos> visited = new HashSet<>();
        List<BlockPos> frontier = new ArrayList<>();
        // The entry face is marked inbound opposite to the pull direction: fluid pulled back
        // through the portal leaves by it, and pushed fluid comes in through it.
        graph.computeIfAbsent(firstPipe, p -> new Node(firstDistance))
            .inbound.put(entry, !pull);
        frontier.add(firstPipe);
        while (!frontier.isEmpty()) {
            BlockPos pos = frontier.remove(0);
            if (!level.isLoaded(pos) || !visited.add(pos)) {
                continue;
            }
            FluidTransportBehaviour pipe =
                FluidPropagator.getPipe(level, pos);
            if (pipe == null) {
                continue;
            }
            Node node = graph.get(pos);
            for (Direction face : FluidPropagator.getPipeConnections(
                level.getBlockState(pos), pipe
            )) {
                // The entry face of the first pipe opens onto the portal and is not searched
                // again.
                if (pos.equals(firstPipe) && face == entry) {
                    continue;
                }
                BlockPos next = pos.relative(face);
                if (!level.isLoaded(next)) {
                    continue;
                }
                if (isEndpoint(level, pos, face, pull)) {
                    node.inbound.put(face, pull);
                    targets.add(new BlockFace(pos, face));
                    continue;
                }
                FluidTransportBehaviour nextPipe =
                    FluidPropagator.getPipe(level, next);
                if (nextPipe == null) {
                    continue;
                }
                // The search does not pass through pumps or go back to visited pipes. Pumps only
                // count as endpoints when aligned and working against the flow, as isEndpoint
                // decides.
                if (level.getBlockEntity(next) instanceof PumpBlockEntity ||
                    visited.contains(next)
                ) {
                    continue;
                }
                node.inbound.put(face, pull);
                // the range is spent: the face becomes a target
                if (node.distance + 1 >= range) {
                    targets.add(new BlockFace(pos, face));
                    continue;
                }
                graph.computeIfAbsent(next, p -> new Node(node.distance + 1))
                    .inbound.put(face.getOpposite(), !pull);
                frontier.add(next);
            }
        }
        // only faces on a path to an endpoint get pressure
        Map<Integer, Set<BlockFace>> reached = new HashMap<>();
        reachesEndpoint(graph, targets, reached, firstPipe, entry, pull);
        for (Set<BlockFace> faces : reached.values()) {
            // The set for each distance holds the entry face as well as the exit faces, so
            // dividing by size minus one shares the pressure over the exits only. Example: one
            // entry and two exits gives 3 faces, so each exit gets half. Max keeps the divisor at
            // least 1.
            float share = pressure / Math.max(1, faces.size() - 1);
            for (BlockFace face : faces) {
                FluidTransportBehaviour pipe =
                    FluidPropagator.getPipe(level, face.getPos());
                Node node = graph.get(face.getPos());
                Boolean inbound = node == null ? null : node.inbound.get(face.getFace());
                if (pipe == null || inbound == null) {
                    continue;
                }
                pipe.addPressure(face.getFace(), inbound, share);
                if (targets.contains(face)) {
                    // The entry face is never sent back out, since that would bounce the pressure
                    // back through the portal it came in by.
                    if (pipe.getPos().equals(firstPipe) && face.getFace() == entry) {
                        continue; // the face the pressure came in through
                    }
                    // Pressure that reaches a target face onto another portal is passed on through
                    // that portal. The distance carries on from this node, so the pump range still
                    // limits chains of portals.
                    afterPumpPressure(pipe, face.getFace(), inbound, share, node.distance);
                }
            }
        }
    }
    
    private static final class Node {
        final int distance;
        final Map<Direction, Boolean> inbound = new EnumMap<>(Direction.class);
        
        Node(int distance) {
            this.distance = distance;
        }
    }
    
    /**
     * Collects, per distance, the faces from {@code pos} onward that lead to a
     * target face, and returns whether any do.
     */
    private static boolean reachesEndpoint(
        Map<BlockPos, Node> graph,
        Set<BlockFace> targets,
        Map<Integer, Set<BlockFace>> reached,
        BlockPos pos,
        Direction entry,
        boolean pull
    ) {
        Node node = graph.get(pos);
        if (node == null) {
            return false;
        }
        boolean any = false;
        for (Map.Entry<Direction, Boolean> face : node.inbound.entrySet()) {
            Direction side = face.getKey();
            if (side == entry) {
                continue;
            }
            BlockFace here = new BlockFace(pos, side);
            // A face counts when it is a target, or when its flow direction matches and the pipe
            // beyond it leads on to a target. In that case the face is recorded at this node's
            // distance.
            if (targets.contains(here)) {
                reached.computeIfAbsent(node.distance, d -> new HashSet<>()).add(here);
                any = true;
            } else if (face.getValue() == pull && reachesEndpoint(
                graph, targets, reached, pos.relative(side), side.getOpposite(), pull
            )) {
                reached.computeIfAbsent(node.distance, d -> new HashSet<>()).add(here);
                any = true;
            }
        }
        // The entry face of a node on a useful path is recorded too, so it takes part in the
        // per-distance share.
        if (any) {
            reached.computeIfAbsent(node.distance, d -> new HashSet<>()).add(new BlockFace(pos, entry));
        }
        return any;
    }
    
    
    
    private static boolean isEndpoint(ServerLevel level, BlockPos pos, Direction face, boolean pull) {
        BlockPos next = pos.relative(face);
        BlockState nextState = level.getBlockState(next);
        // an aligned pump is an endpoint when it works against this direction
        if (PumpBlock.isPump(nextState) &&
            nextState.getValue(PumpBlock.FACING).getAxis() == face.getAxis()
        ) {
            if (level.getBlockEntity(next) instanceof PumpBlockEntity pump) {
                boolean front = nextState.getValue(PumpBlock.FACING) == face.getOpposite();
                // An aligned pump ends the path only when its pull on the side facing this pipe is
                // the opposite of the flow being spread.
                return pump.isPullingOnSide(front) != pull;
            }
        }
        FluidTransportBehaviour nextPipe =
            FluidPropagator.getPipe(level, next);
        if (nextPipe != null && nextPipe.canHaveFlowToward(nextState, face.getOpposite())) {
            return false; // a connected pipe is not an endpoint
        }
        // blocks with a fluid handler on that side
        BlockEntity blockEntity = level.getBlockEntity(next);
        if (blockEntity != null &&
            level.getCapability(Capabilities.FluidHandler.BLOCK, next, face.getOpposite()) != null
        ) {
            return true;
        }
        // a portal face is an endpoint
        if (isPortalFace(level, pos, face)) {
            return true;
        }
        return FluidPropagator.isOpenEnd(level, pos, face);
    }
    
    /**
     * A flow source at a pipe face that opens onto a portal, backed by the pipe on
     * the far side.
     */
    public static final class PortalSource extends FlowSource {
        private final BlockPos pos;
        private final Direction side;
        private final ICapabilityProvider<IFluidHandler> handler =
            ICapabilityProvider.of(new Passage(this));
        
        @Nullable
        private ServerLevel level;
        @Nullable
        private Link link;
        private boolean linkChecked;
        private long linkCheckedAt;
        
        public PortalSource(BlockFace location) {
            super(location);
            pos = location.getPos();
            side = location.getFace();
        }
        
        @Override
        public void manageSource(Level world, BlockEntity networkBE) {
            if (world instanceof ServerLevel serverLevel) {
                // The level is only known once the network manages this source. Until then, link()
                // gives null and the source neither provides nor accepts fluid.
                level = serverLevel;
            }
        }
        
        @Nullable
        Link link() {
            ServerLevel current = level;
            if (current == null) {
                return null;
            }
            // the link is re-checked periodically, and when the game time goes back
            long now = current.getGameTime();
            // The link is cached and only looked up again after 20 ticks. If the game time runs
            // backwards, the cache is refreshed at once instead of staying stale.
            if (!linkChecked || now - linkCheckedAt >= LINK_REFRESH_TICKS
                || now < linkCheckedAt
            ) {
                Link found = IPCreatePortalPipes.link(current, pos, side);
                if (DEBUG && (found == null) != (link == null)) {
                    LOGGER.info(
                        TAG + "{} {} {}: {}",
                        current.dimension().location(), pos.toShortString(), side,
                        found == null ? "no portal" : "linked to "
                            + found.farLevel().dimension().location()
                            + " " + found.farPos().toShortString()
                            + " " + found.farSide()
                    );
                }
                link = found;
                linkChecked = true;
                linkCheckedAt = now;
            }
            return link;
        }
        
        /**
         * Offers what the far pipe provides outward on its far side.
         */
        @Override
        public FluidStack provideFluid(Predicate<FluidStack> extractionPredicate) {
            Link current = link();
            FluidTransportBehaviour far =
                current == null ? null : farPipe(current);
            if (far == null) {
                return FluidStack.EMPTY;
            }
            FluidStack outward = far.getProvidedOutwardFluid(current.farSide());
            // The far side's outward fluid is offered only as a whole; if the predicate rejects
            // it, nothing is offered.
            return extractionPredicate.test(outward) ? outward : FluidStack.EMPTY;
        }
        
        @Override
        public boolean isEndpoint() {
            return true;
        }
        
        @Override
        @Nullable
        public ICapabilityProvider<IFluidHandler> provideHandler() {
            return handler;
        }
        
        @Nullable
        FluidNetwork farNetwork() {
            Link current = link();
            FluidTransportBehaviour far = current == null ? null : farPipe(current);
            PipeConnection connection =
                far == null ? null : far.getConnection(current.farSide());
            if (connection == null) {
                return null;
            }
            return ((IPPipeConnectionAccessor) connection).ip$network().orElse(null);
        }
    }
    
    /**
     * Fluid handler of a portal source: it holds nothing, cannot be drained, and
     * passes fills on to the targets of the far network.
     */
    private static final class Passage implements IFluidHandler {
        private final PortalSource source;
        
        Passage(PortalSource source) {
            this.source = source;
        }
        
        @Override
        public int getTanks() {
            return 1;
        }
        
        @Override
        public @NotNull FluidStack getFluidInTank(int tank) {
            return FluidStack.EMPTY;
        }
        
        @Override
        public int getTankCapacity(int tank) {
            return 1000;
        }
        
        @Override
        public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
            return true;
        }
        
        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            if (resource.isEmpty()) {
                return 0;
            }
            int[] depth = FILL_DEPTH.get();
            // Passages can lead into other passages. This per-thread counter stops a fill at a
            // depth of eight and reports nothing filled.
            if (depth[0] >= MAX_FILL_DEPTH) {
                return 0;
            }
            depth[0]++;
            try {
                return fillFar(resource, action);
            } finally {
                depth[0]--;
            }
        }
        
        /**
         * Splits the fill evenly over the far network's targets, dropping targets
         * that accept less than their share.
         */
        private int fillFar(FluidStack resource, IFluidHandler.FluidAction action) {
            FluidNetwork network = source.farNetwork();
            if (network == null) {
                return 0;
            }
            IPFluidNetworkAccessor far = (IPFluidNetworkAccessor) network;
            FluidStack networkFluid = far.ip$fluid();
            // A far network that already holds a fluid accepts only the same fluid with the same
            // components. An empty network accepts any fluid.
            if (!networkFluid.isEmpty() &&
                !FluidStack.isSameFluidSameComponents(networkFluid, resource)
            ) {
                return 0;
            }
            List<IFluidHandler> outputs = new ArrayList<>();
            for (Pair<BlockFace, FlowSource> target : far.ip$targets()) {
                ICapabilityProvider<IFluidHandler> provider = target.getSecond() == null
                    ? null : target.getSecond().provideHandler();
                IFluidHandler output = provider == null ? null : provider.getCapability();
                // The passage's own handler is skipped so a fill is never sent back into itself.
                // Duplicate handlers are added once, so one handler never gets two shares in the
                // same round.
                if (output != null && output != this && !outputs.contains(output)) {
                    outputs.add(output);
                }
            }
            // simulated fills are tracked per output so that repeated shares add up
            boolean simulate = action.simulate();
            Map<IFluidHandler, Integer> simulated = new IdentityHashMap<>();
            int remaining = resource.getAmount();
            // Rounds repeat until the fluid is placed or every output has been dropped. Example:
            // 10 mB over 3 outputs gives 4, 3 and 3, since the remainder of 1 goes to the first
            // output in the list.
            while (!outputs.isEmpty() && remaining > 0) {
                int share = remaining / outputs.size();
                int extra = remaining % outputs.size();
                for (int i = 0; i < outputs.size() && remaining > 0; ) {
                    IFluidHandler output = outputs.get(i);
                    int amount = share;
                    if (extra > 0) {
                        amount++;
                        extra--;
                    }
                    if (amount == 0) {
                        i++;
                        continue;
                    }
                    int already = simulate
                        ? simulated.getOrDefault(output, 0) : 0;
                    int accepted = output.fill(
                        resource.copyWithAmount(already + amount), action
                    ) - already;
                    // The accepted amount is clamped to the range 0 to amount, so an output that
                    // reports more than it was offered, or less than its earlier simulated total,
                    // cannot push the remainder off.
                    int filled = Math.max(0, Math.min(amount, accepted));
                    if (simulate) {
                        simulated.put(output, already + filled);
                    }
                    remaining -= filled;
                    if (filled < amount) {
                        // The index stays put after a removal because the next output moves into
                        // this slot. An output that took less than its share is dropped for the
                        // rest of this fill.
                        outputs.remove(i); // the output takes no more
                    } else {
                        i++;
                    }
                }
            }
            return resource.getAmount() - remaining;
        }
        
        @Override
        public @NotNull FluidStack drain(
            FluidStack resource,
            IFluidHandler.FluidAction action
        ) {
            return FluidStack.EMPTY;
        }
        
        @Override
        public @NotNull FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            return FluidStack.EMPTY;
        }
    }
}
