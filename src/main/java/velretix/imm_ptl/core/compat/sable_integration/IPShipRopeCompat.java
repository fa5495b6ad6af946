/*
 * Handles the ropes of the optional rope mod when ships cross portals. Before a crossing,
 * ropeGroup collects every ship reachable from the moving ship over ropes. breakAttachedRopes then
 * removes the ropes that would leave that group. After the move, mapSavedStrands and
 * shiftSavedAnchors rewrite the strand NBT inside a saved plot tag, and shiftLoadedAnchors
 * rewrites anchors held by ships that are already loaded. Every public method checks
 * SIMULATED_LOADED before reaching Impl. Six of the eight also catch any Throwable, log it and
 * return a neutral value; tie and describeRopes do not.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

// Aeronautics (Create Simulated) rope handling for ships moving through portals:
//  - ropes attached to a crossing ship are destroyed before the save, unless both of their
//    anchors are on ships of the travelling group.
//  - the saved rope points and anchors on a ship's plot are remapped to the ship's new pose and
//    block offset.
// All classes referencing the optional Aeronautics mod are kept in the Impl nested class,
// which is only reached when the mod is present.
public final class IPShipRopeCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Read once when the class is initialised, so every later check is a field read and all entry
     * points agree on the answer.
     */
    private static final boolean SIMULATED_LOADED = ModList.get().isLoaded("simulated");
    
    private IPShipRopeCompat() {
    }
    
    /**
     * Destroys the ropes attached to the given ship, except the ropes whose both anchors are on
     * ships of the travelling group.
     *
     * @return the number of broken ropes
     */
    public static int breakAttachedRopes(ServerLevel level, ServerSubLevel sub, Set<UUID> travelling) {
        // Zero means no rope was broken, which is the true result when the mod that owns ropes is
        // absent.
        if (!SIMULATED_LOADED) {
            return 0;
        }
        // Any Throwable, including linkage errors from a mismatched mod, is logged here and
        // reported as zero broken ropes, so the failure never reaches the caller.
        try {
            return Impl.breakAttachedRopes(level, sub, travelling);
        }
        catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] aeronautics: breaking ropes attached to ship {} failed: {}",
                sub.getUniqueId(), e.toString());
            return 0;
        }
    }
    
    /**
     * All ships reachable from the given ship via ropes (itself included).
     */
    public static Set<UUID> ropeGroup(ServerLevel level, ServerSubLevel ship) {
        if (!SIMULATED_LOADED) {
            // Without the mod no ropes can link ships, so the group is the ship alone; the same
            // singleton is returned on failure.
            return Set.of(ship.getUniqueId());
        }
        try {
            return Impl.ropeGroup(level, ship.getUniqueId());
        }
        catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] aeronautics: finding the ropes of ship {} failed: {}",
                ship.getUniqueId(), e.toString());
            return Set.of(ship.getUniqueId());
        }
    }
    
    /**
     * Remaps the points of the saved strands from {@code oldPose} to {@code newPose}.
     *
     * @return the number of remapped strands
     */
    public static int mapSavedStrands(
        CompoundTag plotTag, Pose3dc oldPose, Pose3dc newPose, ServerLevel level
    ) {
        if (!SIMULATED_LOADED) {
            return 0;
        }
        try {
            // Copies taken up front are captured by the lambda below and reused for every point of
            // every strand.
            Vector3d oldPos = new Vector3d(oldPose.position());
            Vector3d newPos = new Vector3d(newPose.position());
            // For unit quaternions the conjugate is the inverse, so delta first undoes the old
            // orientation and then applies the new one. Example: old is 90° about Y and new is
            // 180° about Y, giving a delta of 90° about Y.
            Quaterniond delta = new Quaterniond(newPose.orientation())
                .mul(new Quaterniond(oldPose.orientation()).conjugate());
            return Impl.editSavedStrands(plotTag, strand -> {
                // Each point p becomes newPos + delta·(p − oldPos), which rotates it about the old
                // ship position and carries it to the new one. Example: with no rotation, oldPos
                // (0,0,0), newPos (100,0,0) and point (2,1,0), the result is (102,1,0). The
                // vectors are edited in place, and editSavedStrands encodes the strand after this
                // returns.
                for (Vector3d global : strand.getPoints()) {
                    global.sub(oldPos);
                    delta.transform(global);
                    global.add(newPos);
                }
            });
        }
        catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] aeronautics: mapping the saved ropes failed: {}", e.toString());
            return 0;
        }
    }
    
    /**
     * Shifts the saved anchors on the given ship by the block offset of the move.
     */
    public static void shiftSavedAnchors(CompoundTag plotTag, UUID subUuid, BlockPos delta, ServerLevel level) {
        // A zero offset would leave every anchor unchanged, so the plot tag is not parsed at all.
        if (!SIMULATED_LOADED || delta.equals(BlockPos.ZERO)) {
            return;
        }
        try {
            // The single-entry map restricts shifting to anchors on subUuid; anchors on other
            // ships and world anchors find no delta in it and stay put.
            Impl.editSavedStrands(plotTag, strand -> Impl.shiftAnchors(
                level, strand, Map.of(subUuid, delta)
            ));
        }
        catch (Throwable e) {
            LOGGER.warn(
                "[IPShipPortal] aeronautics: shifting the saved ropes of ship {} failed: {}",
                subUuid, e.toString()
            );
        }
    }
    
    /**
     * Shifts the anchors of the inactive strands owned by the loaded ships by the block offsets
     * of the other moved ships.
     */
    public static void shiftLoadedAnchors(ServerLevel level, Map<UUID, BlockPos> deltaBySubLevel) {
        if (!SIMULATED_LOADED) {
            return;
        }
        try {
            Impl.shiftLoadedAnchors(level, deltaBySubLevel);
        }
        catch (Throwable e) {
            LOGGER.warn("[IPShipPortal] aeronautics: shifting the ropes of moved ships failed: {}", e.toString());
        }
    }
    
    /**
     * Ties a rope between two blocks holding rope strands. Returns an error message, or null on success.
     */
    @Nullable
    public static String tie(ServerLevel level, BlockPos fromPos, BlockPos toPos) {
        if (!SIMULATED_LOADED) {
            return "Create Simulated is not installed";
        }
        // Unlike most entry points, exceptions thrown inside Impl.tie are not caught here and
        // reach the caller.
        return Impl.tie(level, fromPos, toPos);
    }
    
    /**
     * A short description of the ropes attached to the subLevel, for diagnostics.
     * Empty if the mod is not installed or there are no such ropes.
     */
    public static String describeRopes(ServerLevel level, UUID subUuid) {
        if (!SIMULATED_LOADED) {
            return "";
        }
        ServerLevelRopeManager manager = ServerLevelRopeManager.getOrCreate(level);
        if (manager == null) {
            return "";
        }
        int total = 0;
        int active = 0;
        double maxDist = 0;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // subPos is null when the level has no container or the id is not a loaded server ship; in
        // that case no distances are measured and the farthest point reads 0.0.
        Vector3d subPos = container != null && container.getSubLevel(subUuid) instanceof ServerSubLevel s
            ? new Vector3d(s.logicalPose().position()) : null;
        for (ServerRopeStrand strand : manager.getAllStrands()) {
            if (!Impl.isAttachedTo(strand, subUuid)) {
                continue;
            }
            total++;
            if (strand.isActive()) {
                active++;
            }
            if (subPos != null) {
                // maxDist is the largest distance from the ship's logical position over the points
                // of all attached strands. Example: points at 3.0 and 7.5 blocks give "farthest
                // point 7.5".
                for (Vector3d point : strand.getPoints()) {
                    maxDist = Math.max(maxDist, point.distance(subPos));
                }
            }
        }
        // The leading comma lets the caller append this to another description, for example ",
        // ropes 2 (1 in physics, farthest point 7.5 from the ship)".
        return total == 0 ? "" : String.format(
            ", ropes %d (%d in physics, farthest point %.1f from the ship)", total, active, maxDist
        );
    }
    
    /**
     * Removes the player from the tracking players of the strands attached to the ship,
     * so that the ropes get sent to the player again after a full sync.
     */
    public static void resendRopesAfterFullSync(ServerLevel level, ServerSubLevel sub, ServerPlayer player) {
        if (!SIMULATED_LOADED) {
            return;
        }
        try {
            Impl.forgetViewer(level, sub.getUniqueId(), player.getUUID());
        }
        catch (Throwable e) {
            LOGGER.debug("[IPShipPortal] aeronautics: rope re-send after full sync failed: {}", e.toString());
        }
    }
    
    /**
     * Holds all code that calls the rope mod's API. The outer class reaches it only after checking
     * SIMULATED_LOADED.
     */
    private static final class Impl {
        /**
         * Removes the viewer from every strand that has at least one attachment on the ship. The
         * break stops at the first matching attachment because a single removal is enough.
         */
        static void forgetViewer(ServerLevel level, UUID subUuid, UUID viewer) {
            ServerLevelRopeManager manager = ServerLevelRopeManager.getOrCreate(level);
            if (manager == null) {
                return;
            }
            for (ServerRopeStrand strand : manager.getAllStrands()) {
                for (RopeAttachment attachment : strand.getAttachments()) {
                    if (subUuid.equals(attachment.subLevelID())) {
                        strand.getTrackingPlayers().remove(viewer);
                        break;
                    }
                }
            }
        }
        
        /**
         * Strands are first collected and then broken, so the manager's strand collection is not
         * changed while it is being iterated.
         */
        static int breakAttachedRopes(ServerLevel level, ServerSubLevel sub, Set<UUID> travelling) {
            UUID subUuid = sub.getUniqueId();
            ServerLevelRopeManager manager = ServerLevelRopeManager.getOrCreate(level);
            if (manager == null) {
                return 0;
            }
            List<ServerRopeStrand> toBreak = new ArrayList<>();
            int keptInGroup = 0;
            for (ServerRopeStrand strand : manager.getAllStrands()) {
                if (!isAttachedTo(strand, subUuid)) {
                    continue;
                }
                // A rope whose two ends are both on ships of the travelling group, such as a rope
                // tying two ships that cross together, is counted and left intact.
                if (allAnchorsOn(strand, travelling)) {
                    keptInGroup++;
                    continue;
                }
                toBreak.add(strand);
            }
            if (keptInGroup > 0) {
                LOGGER.info(
                    "[IPShipPortal] aeronautics: {} rope(s) of ship {} cross with it",
                    keptInGroup, subUuid
                );
            }
            int broken = 0;
            for (ServerRopeStrand strand : toBreak) {
                // Destroy through the owning block if possible, otherwise remove the strand directly.
                if (destroyThroughOwner(level, strand) || removeDirectly(level, manager, strand)) {
                    broken++;
                }
            }
            if (broken > 0) {
                LOGGER.info(
                    "[IPShipPortal] aeronautics: broke {} rope(s) attached to ship {} before it crossed"
                    + " (ropes cannot follow a ship through a portal)",
                    broken, subUuid
                );
            }
            return broken;
        }
        
        static boolean isAttachedTo(ServerRopeStrand strand, UUID subUuid) {
            for (RopeAttachment attachment : strand.getAttachments()) {
                if (subUuid.equals(attachment.subLevelID())) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * True if the strand has exactly two anchors and both are on ships of the group.
         */
        static boolean allAnchorsOn(ServerRopeStrand strand, Set<UUID> group) {
            // A world-anchored end (null sub-level id) or an end on a ship outside the group
            // returns false at once. A strand with one attachment gives onGroup 1 and also fails.
            int onGroup = 0;
            for (RopeAttachment attachment : strand.getAttachments()) {
                if (attachment.subLevelID() == null || !group.contains(attachment.subLevelID())) {
                    return false;
                }
                onGroup++;
            }
            return onGroup == 2;
        }
        
        /**
         * Breadth-first search over ships. group.add returns false for ids already seen, so each
         * ship is queued at most once. World anchors have null ids and never join the group. Each
         * dequeued ship scans all strands.
         */
        static Set<UUID> ropeGroup(ServerLevel level, UUID from) {
            Set<UUID> group = new HashSet<>();
            group.add(from);
            ServerLevelRopeManager manager = ServerLevelRopeManager.getOrCreate(level);
            // With no strands at all, the starting ship is the whole group and no search is
            // needed.
            if (manager == null || manager.getAllStrands().isEmpty()) {
                return group;
            }
            Deque<UUID> toExplore = new ArrayDeque<>();
            toExplore.add(from);
            while (!toExplore.isEmpty()) {
                UUID current = toExplore.poll();
                for (ServerRopeStrand strand : manager.getAllStrands()) {
                    if (!isAttachedTo(strand, current)) {
                        continue;
                    }
                    for (RopeAttachment attachment : strand.getAttachments()) {
                        if (attachment.subLevelID() != null && group.add(attachment.subLevelID())) {
                            toExplore.add(attachment.subLevelID());
                        }
                    }
                }
            }
            return group;
        }
        
        /**
         * Walks plotTag's "chunks" compound and, in each chunk, its "block_entities" list. Every
         * block-entity compound that holds a "Strand" tag is decoded, handed to editor and encoded
         * back under the same key, so plotTag itself ends up changed. A missing "chunks" tag gives
         * zero. getOrThrow aborts the whole pass on the first strand that fails to decode or
         * encode; strands rewritten before that point stay rewritten.
         */
        static int editSavedStrands(CompoundTag plotTag, Consumer<ServerRopeStrand> editor) {
            int edited = 0;
            CompoundTag chunks = plotTag.getCompound("chunks");
            for (String key : chunks.getAllKeys()) {
                ListTag blockEntities = chunks.getCompound(key).getList("block_entities", Tag.TAG_COMPOUND);
                for (int i = 0; i < blockEntities.size(); i++) {
                    CompoundTag blockEntity = blockEntities.getCompound(i);
                    if (!blockEntity.contains("Strand", Tag.TAG_COMPOUND)) {
                        continue;
                    }
                    ServerRopeStrand strand = ServerRopeStrand.CODEC
                        .parse(NbtOps.INSTANCE, blockEntity.getCompound("Strand"))
                        .getOrThrow();
                    editor.accept(strand);
                    blockEntity.put(
                        "Strand",
                        ServerRopeStrand.CODEC.encodeStart(NbtOps.INSTANCE, strand).getOrThrow()
                    );
                    edited++;
                }
            }
            return edited;
        }
        
        static void shiftAnchors(ServerLevel level, ServerRopeStrand strand, Map<UUID, BlockPos> deltaBySubLevel) {
            // Copied first, since addAttachment changes the strand's attachments.
            List<RopeAttachment> attachments = new ArrayList<>();
            strand.getAttachments().forEach(attachments::add);
            for (RopeAttachment attachment : attachments) {
                // A null sub-level id marks a world anchor, and world anchors are never shifted.
                BlockPos delta = attachment.subLevelID() == null
                    ? null : deltaBySubLevel.get(attachment.subLevelID());
                if (delta == null || delta.equals(BlockPos.ZERO)) {
                    continue;
                }
                // Re-registers the attachment at the same point with its block position moved by
                // delta. Example: an anchor at (10,64,5) with delta (16,0,-32) ends at
                // (26,64,-27).
                strand.addAttachment(
                    level,
                    attachment.point(),
                    new RopeAttachment(
                        attachment.point(), attachment.subLevelID(),
                        attachment.blockAttachment().offset(delta)
                    )
                );
            }
        }
        
        static void shiftLoadedAnchors(ServerLevel level, Map<UUID, BlockPos> deltaBySubLevel) {
            // An empty map also passes allMatch, so nothing is scanned when no ship moved by a
            // whole block.
            if (deltaBySubLevel.values().stream().allMatch(BlockPos.ZERO::equals)) {
                return;
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return;
            }
            for (UUID subUuid : deltaBySubLevel.keySet()) {
                // A ship that is not a loaded server ship in this level has no loaded block
                // entities to fix and is skipped.
                if (!(container.getSubLevel(subUuid) instanceof ServerSubLevel sub)) {
                    continue;
                }
                // The ship's own delta is left out; only anchors on the other ships are shifted.
                Map<UUID, BlockPos> otherDeltas = new HashMap<>(deltaBySubLevel);
                otherDeltas.remove(subUuid);
                // Only loaded plot chunks are scanned. Within them, only strands owned by a rope
                // holder block entity and not active in physics get their anchors shifted.
                for (PlotChunkHolder chunk : sub.getPlot().getLoadedChunks()) {
                    for (BlockEntity blockEntity : chunk.getChunk().getBlockEntities().values()) {
                        RopeStrandHolderBehavior holder = blockEntity instanceof SmartBlockEntity sbe
                            ? sbe.getBehaviour(RopeStrandHolderBehavior.TYPE) : null;
                        ServerRopeStrand strand = holder == null ? null : holder.getOwnedStrand();
                        if (strand != null && !strand.isActive()) {
                            shiftAnchors(level, strand, otherDeltas);
                        }
                    }
                }
            }
        }
        
        @Nullable
        static String tie(ServerLevel level, BlockPos fromPos, BlockPos toPos) {
            RopeStrandHolderBehavior fromHolder = holderAt(level, fromPos);
            RopeStrandHolderBehavior toHolder = holderAt(level, toPos);
            // Both positions must resolve to rope holders. The rope is created from the holder at
            // fromPos towards the holder at toPos, and a false result from createRope is reported
            // as a refusal.
            if (fromHolder != null && toHolder != null) {
                return fromHolder.createRope(toHolder, false) ? null : "Aeronautics refused the rope "
                    + "(already tied, or too long)";
            }
            // fromPos is checked first, so the message names fromPos whenever both positions fail.
            BlockPos miss = fromHolder == null ? fromPos : toPos;
            StringBuilder sb = new StringBuilder();
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                // For each ship, the message lists where the missed world position falls in that
                // ship's plot and which block state sits there, to show why no holder was found.
                for (ServerSubLevel sub : container.getAllSubLevels()) {
                    BlockPos plotPos = toPlot(sub, miss);
                    sb.append("; ship ").append(sub.getUniqueId())
                        .append(" plot ").append(plotPos.toShortString())
                        .append(": ").append(level.getBlockState(plotPos));
                }
            }
            return "no rope holder at " + miss.toShortString() + sb;
        }
        
        @Nullable
        private static RopeStrandHolderBehavior holderAt(ServerLevel level, BlockPos worldPos) {
            // A holder placed directly in the world wins. Otherwise the position is mapped into
            // each ship's plot in the container's order, and the first holder found is returned.
            RopeStrandHolderBehavior direct = behaviourAt(level, worldPos);
            if (direct != null) {
                return direct;
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return null;
            }
            for (ServerSubLevel sub : container.getAllSubLevels()) {
                RopeStrandHolderBehavior onShip = behaviourAt(level, toPlot(sub, worldPos));
                if (onShip != null) {
                    return onShip;
                }
            }
            return null;
        }
        
        /**
         * Inverts the ship pose: subtracts the ship position, applies the inverse orientation and
         * adds the plot rotation point. Using the block centre keeps rounding away from block
         * edges. Example: position (100,64,0), no rotation and rotation point (8,0,8) map block
         * (101,64,0) through its centre (101.5,64.5,0.5) to (9.5,0.5,8.5), which is block (9,0,8).
         */
        private static BlockPos toPlot(ServerSubLevel sub, BlockPos worldPos) {
            Vec3 center = Vec3.atCenterOf(worldPos);
            Pose3dc pose = sub.logicalPose();
            Vector3d plot = new Vector3d(center.x, center.y, center.z)
                .sub(pose.position());
            new Quaterniond(pose.orientation()).conjugate().transform(plot);
            plot.add(pose.rotationPoint());
            return BlockPos.containing(plot.x, plot.y, plot.z);
        }
        
        @Nullable
        private static RopeStrandHolderBehavior behaviourAt(ServerLevel level, BlockPos plotPos) {
            // Returns null for block entities that are not SmartBlockEntity and for ones without
            // the rope holder behaviour.
            return level.getBlockEntity(plotPos) instanceof SmartBlockEntity sbe
                ? sbe.getBehaviour(RopeStrandHolderBehavior.TYPE) : null;
        }
        
        /**
         * Succeeds only if the block entity at the START anchor holds this exact strand, compared
         * by reference. A holder owning some other strand falls through to removeDirectly.
         */
        private static boolean destroyThroughOwner(ServerLevel level, ServerRopeStrand strand) {
            RopeAttachment start = strand.getAttachment(RopeAttachmentPoint.START);
            if (start == null || !(level.getBlockEntity(start.blockAttachment()) instanceof SmartBlockEntity sbe)) {
                return false;
            }
            RopeStrandHolderBehavior holder = sbe.getBehaviour(RopeStrandHolderBehavior.TYPE);
            if (holder != null && holder.getOwnedStrand() == strand) {
                holder.destroyRope(null, null, true);
                return true;
            }
            return false;
        }
        
        private static boolean removeDirectly(ServerLevel level, ServerLevelRopeManager manager, ServerRopeStrand strand) {
            // Detach the rope from the holder at the end anchor as well.
            RopeAttachment end = strand.getAttachment(RopeAttachmentPoint.END);
            // The END holder is detached and its block entity marked updated before the strand is
            // removed, so no block keeps pointing at the strand.
            if (end != null && level.getBlockEntity(end.blockAttachment()) instanceof SmartBlockEntity sbe) {
                RopeStrandHolderBehavior holder = sbe.getBehaviour(RopeStrandHolderBehavior.TYPE);
                if (holder != null) {
                    holder.detachRope();
                    sbe.notifyUpdate();
                }
            }
            // Constraints are removed first. The strand is then taken out of the physics system
            // only while it is active, and finally dropped from the manager by UUID.
            strand.removeConstraints();
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null && strand.isActive()) {
                container.physicsSystem().removeObject(strand);
            }
            manager.removeStrand(strand.getUUID());
            LOGGER.warn(
                "[IPShipPortal] aeronautics: rope {} had no reachable owner block; removed it directly",
                strand.getUUID()
            );
            return true;
        }
    }
}
