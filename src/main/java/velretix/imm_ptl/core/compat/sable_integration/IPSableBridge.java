package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.util.SableNBTUtils;

import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

/**
 * Bridge into Sable internals for moving ships (sub-levels) through portals.
 */
public final class IPSableBridge {
    private IPSableBridge() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Kinetic block-entity state keys (speeds, networks, ...) stripped from a ship before it
     * is reloaded, so its kinetic networks rebuild instead of keeping stale state.
     */
    private static final String[] KINETIC_KEYS = {"Speed", "Source", "Network", "NeedsSpeedUpdate"};

    // -----------------------------------------------------------------------
    // World-space AABB
    // -----------------------------------------------------------------------

    /**
     * Returns the sub-level's current world-space bounding box as an MC {@link AABB}.
     * Uses the {@code SubLevel} (client-compatible) interface.
     */
    public static AABB worldAabb(SubLevel sub) {
        BoundingBox3dc box = sub.boundingBox();
        return new AABB(box.minX(), box.minY(), box.minZ(),
                        box.maxX(), box.maxY(), box.maxZ());
    }

    /** Bounding box of the ship's actual assembled blocks, in plot space; null when empty. */
    public static AABB plotAabb(SubLevel sub) {
        // The empty box is compared by identity with the EMPTY constant, not by its coordinates.
        BoundingBox3ic b = sub.getPlot().getBoundingBox();
        return b == BoundingBox3i.EMPTY ? null : new AABB(
            b.minX(),
            b.minY(),
            b.minZ(),
            b.maxX() + 1,
            b.maxY() + 1,
            b.maxZ() + 1
        );
    }

    // -----------------------------------------------------------------------
    // Portal teleportation (server-side)
    // -----------------------------------------------------------------------

    /**
     * A moved ship's arrival body, with the {@link BlockPos} its plot blocks were shifted by.
     */
    public record Moved(ServerSubLevel sub, BlockPos shift) {}

    /**
     * Moves a {@link ServerSubLevel} from one dimension to another.
     *
     * <p>Mechanism: serialize to {@link SubLevelData}, rewrite the pose, remove the
     * source sub-level, reload in the destination {@link ServerLevel}'s container.
     *
     * @param sub      the sub-level to move
     * @param srcLevel source dimension
     * @param dstLevel destination dimension
     * @param destPos  destination world position for the sub-level pose
     * @param rot      rotation to apply relative to current orientation (or null for
     *                 no rotation change — position-only move)
     * @return the arrival body and the plot-space offset its blocks were shifted by, or null
     *         if the move failed
     */
    public static Moved moveThroughPortal(ServerSubLevel sub,
                                           ServerLevel srcLevel,
                                           ServerLevel dstLevel,
                                           Vec3 destPos,
                                           Quaterniond rot) {
        return moveThroughPortal(sub, srcLevel, dstLevel, destPos, rot, null);
    }

    /**
     * A ship's world-space linear and angular velocity, captured as it crosses a portal and
     * applied to the body that arrives on the far side.
     */
    public record Velocity(Vector3dc linear, Vector3dc angular) {}

    /**
     * {@link #moveThroughPortal(ServerSubLevel, ServerLevel, ServerLevel, Vec3, Quaterniond)}
     * that carries an explicit {@code velocity} onto the arrival body. Passing null leaves the
     * body at rest; passing the captured exit velocity preserves momentum.
     */
    public static Moved moveThroughPortal(ServerSubLevel sub,
                                           ServerLevel srcLevel,
                                           ServerLevel dstLevel,
                                           Vec3 destPos,
                                           Quaterniond rot,
                                           @Nullable Velocity velocity) {
        // With no explicit set, the ship is treated as travelling alone.
        return moveThroughPortal(sub, srcLevel, dstLevel, destPos, rot, velocity, Set.of(sub.getUniqueId()));
    }

    /**
     * {@link #moveThroughPortal(ServerSubLevel, ServerLevel, ServerLevel, Vec3, Quaterniond, Velocity)}
     * with the set of ships travelling together, passed on when breaking the ship's attached ropes.
     */
    public static Moved moveThroughPortal(ServerSubLevel sub,
                                           ServerLevel srcLevel,
                                           ServerLevel dstLevel,
                                           Vec3 destPos,
                                           Quaterniond rot,
                                           @Nullable Velocity velocity,
                                           java.util.Set<java.util.UUID> transportedIds) {
        ServerSubLevelContainer srcContainer = SubLevelContainer.getContainer(srcLevel);
        ServerSubLevelContainer dstContainer = SubLevelContainer.getContainer(dstLevel);

        // Checking before anything is touched means a refused move has no side effects on ropes,
        // assemblies or riders.
        String blocked = whyNotMovable(sub, srcLevel, dstLevel);
        if (blocked != null) {
            LOGGER.warn("[IPShipPortal] ship {} cannot be moved to {}: {}; it stays where it is",
                sub.getUniqueId(), dstLevel.dimension().location(), blocked);
            return null;
        }

        // whyNotMovable already returns a reason when a container is missing, so this check is
        // reached only if that changes.
        if (srcContainer == null || dstContainer == null) {
            LOGGER.warn("[IPShipPortal] missing container src={} dst={}", srcContainer, dstContainer);
            return null;
        }

        // Break the ropes attached to the ship at the source before it leaves.
        IPShipRopeCompat.breakAttachedRopes(srcLevel, sub, transportedIds);

        // Disassemble the ship's Create assemblies; they are reassembled after the load.
        List<BlockPos> disassembled = IPShipCreateCompat.disassembleAssemblies(srcLevel, sub);
        // Snapshot the ship's glue so it can be replayed onto the loaded ship.
        List<AABB> glue = IPShipCreateCompat.captureGlue(srcLevel, sub);
        // Kinetic block positions and generators, collected before serializing.
        IPShipCreateCompat.KineticSnapshot kinetics = IPShipCreateCompat.collectKinetics(srcLevel, sub);
        // Capture the ship's riders so they can be replayed onto the loaded ship.
        IPShipRiderCarry.Captured carried = IPShipRiderCarry.capture(srcLevel, sub);
        // Capture the ship's balloons so they can be restored on the loaded ship.
        IPShipBalloonCompat.Captured balloons = IPShipBalloonCompat.capture(srcLevel, sub);

        // Step 1: serialize while the ship still lives in srcContainer.
        SubLevelData data = SubLevelSerializer.toData(sub, java.util.List.of());
        CompoundTag fullTag = data.fullTag();

        // Drop the saved kinetic state so the networks rebuild cold.
        stripKineticState(fullTag.getCompound("plot"), kinetics.kineticPositions());

        // Pristine copy for restoring the ship to the SOURCE if the destination load fails.
        CompoundTag preEditCopy = fullTag.copy();

        // Step 2: rewrite pose
        CompoundTag poseTag = fullTag.getCompound("pose");
        Pose3d pose = SableNBTUtils.readPose3d(poseTag);

        // Desired world pose: translate to destPos, rotate by rot
        Pose3d oldPose = new Pose3d(pose);
        // Move the position to destPos and apply the rotation
        pose.position().set(destPos.x, destPos.y, destPos.z);
        // A null rot keeps the saved orientation, so the move changes position only.
        if (rot != null) {
            // Compose: apply rot on top of current orientation
            pose.orientation().premul(rot);
        }
        // Map the ship's saved rope strands from the old pose to the new one.
        IPShipRopeCompat.mapSavedStrands(fullTag.getCompound("plot"), oldPose, pose, dstLevel);
        fullTag.put("pose", SableNBTUtils.writePose3d(pose));

        // Journal the ship before it is removed from the source, so it can be recovered if the
        // move does not complete.
        IPShipTeleportJournal.write(
            srcLevel.getServer(), data.uuid(),
            srcLevel.dimension().location(), dstLevel.dimension().location(),
            srcLevel.getMinBuildHeight(), data
        );

        // Step 3: remove from source
        srcContainer.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);

        // Step 4: load in destination.
        Loaded loaded;
        try {
            // The source floor is passed because the plot tag still holds section keys and
            // coordinates relative to the source level.
            loaded = reloadInDestination(srcLevel.getMinBuildHeight(), dstLevel, dstContainer, data);
        } catch (RuntimeException e) {
            // The ship is already gone from the source; fall back to restoring it there.
            LOGGER.warn("[IPShipPortal] destination load threw for ship {}; restoring to source: {}",
                data.uuid(), e.toString());
            loaded = null;
        }
        if (loaded != null) {
            // Every piece of captured state is replayed at source positions plus shift, because
            // the blocks were offset by exactly (dx, dy, dz) in tryLoad.
            IPShipCreateCompat.replayGlue(dstLevel, glue, loaded.shift());
            IPShipCreateCompat.reassemble(dstLevel, disassembled, loaded.shift());
            // Reactivate the kinetic generators at their shifted positions in dst.
            IPShipCreateCompat.reactivateGenerators(dstLevel, kinetics.generatorPositions(), loaded.shift());
            // Restore the captured balloons on the arrival body.
            IPShipBalloonCompat.restore(dstLevel, loaded.sub(), balloons, loaded.shift());
            // Carry the captured velocity onto the arrival body; null means the ship is brought
            // to rest instead.
            Vec3 riderVelocity = Vec3.ZERO;
            if (velocity == null) {
                stopOnArrival(loaded.sub());
            } else {
                setVelocity(loaded.sub(), velocity);
                // Riders get the linear velocity as a per-tick displacement.
                riderVelocity = new Vec3(
                        velocity.linear().x(), velocity.linear().y(), velocity.linear().z()).scale(0.05);
            }
            // Replay the riders onto the arrival body.
            IPShipRiderCarry.replay(srcLevel, dstLevel, loaded.sub(), loaded.shift(), carried, riderVelocity);
            IPShipTeleportJournal.delete(srcLevel.getServer(), data.uuid());
            return new Moved(loaded.sub(), loaded.shift());
        }

        // Destination load failed: put the pristine copy back into the source.
        if (restoreToSource(srcLevel, srcContainer, preEditCopy, data.uuid(),
            disassembled, glue, kinetics, carried, balloons)) {
            IPShipTeleportJournal.delete(srcLevel.getServer(), data.uuid());
        } else {
            // The ship now exists only in the journal; leave it there for recovery.
            LOGGER.warn("[IPShipPortal] destination load AND source restore failed for ship {}; "
                + "left in journal for recovery on next start", data.uuid());
        }
        return null;
    }

    /**
     * The reason {@code sub} cannot be moved from {@code srcLevel} to {@code dstLevel},
     * or null when the move can proceed.
     *
     * <p>Decided before anything is removed from the source, so a move that cannot be
     * completed leaves the ship where it is.
     */
    @Nullable
    public static String whyNotMovable(ServerSubLevel sub, ServerLevel srcLevel, ServerLevel dstLevel) {
        ServerSubLevelContainer srcContainer = SubLevelContainer.getContainer(srcLevel);
        ServerSubLevelContainer dstContainer = SubLevelContainer.getContainer(dstLevel);
        if (srcContainer == null || dstContainer == null) {
            return "no ship container in "
                + (srcContainer == null ? srcLevel : dstLevel).dimension().location();
        }

        // A ship spanning at least as many sections as the destination has cannot be placed there.
        BoundingBox3ic plot = sub.getPlot().getBoundingBox();
        if (plot != BoundingBox3i.EMPTY) {
            int minBuildHeight = srcLevel.getMinBuildHeight();
            // Sections are counted from the source floor, so this is the number of section
            // boundaries the plot crosses. For example, with a floor of -64, a plot from y=-64 to
            // y=40 gives ((104>>4) - (0>>4)) = 6, so the ship needs 7 sections. The move is
            // refused when that span is at least the destination's section count.
            int sectionSpan = ((plot.maxY() - minBuildHeight) >> 4) - ((plot.minY() - minBuildHeight) >> 4);
            if (sectionSpan >= dstLevel.getSectionsCount()) {
                return "it is too tall for " + dstLevel.dimension().location();
            }
        }

        // The destination container needs at least one free plot.
        int plotX = sub.getPlot().plotPos.x - srcContainer.getOrigin().x;
        // The container origin is a 2D vector, so its y component holds the plot's z axis.
        int plotZ = sub.getPlot().plotPos.z - srcContainer.getOrigin().y;
        if (findFreePlot(dstContainer, plotX, plotZ) == null) {
            return "the ship container of " + dstLevel.dimension().location() + " has no free plot";
        }
        return null;
    }

    // -----------------------------------------------------------------------
    // Arrival velocity (via RigidBodyHandle)
    // -----------------------------------------------------------------------

    /**
     * Injects into {@code sub} a world-space velocity that opposes the radial velocity component
     * along {@code outward} when that component is negative (moving toward the plane), then adds
     * {@code speed} along {@code outward}. Angular velocity is cancelled.
     */
    public static void pushBackOutOfPortal(ServerSubLevel sub, Vec3 outward, double speed) {
        try {
            RigidBodyHandle handle = RigidBodyHandle.of(sub);
            if (handle == null) {
                return;
            }
            final Vec3 n = outward.normalize();
            Vector3d lv = handle.getLinearVelocity(new Vector3d());
            // This is the component of velocity along the unit outward normal. A negative value
            // means the ship is moving back into the plane.
            double vRadial = lv.x * n.x + lv.y * n.y + lv.z * n.z;
            // cancel radial velocity toward plane, then add the desired exit speed
            double dv = Math.max(0.0, -vRadial) + speed;
            Vector3d av = handle.getAngularVelocity(new Vector3d());
            // The body's velocity can only be changed by a delta, so subtracting the current
            // angular velocity brings it to zero.
            handle.addLinearAndAngularVelocity(
                new Vector3d(n.x * dv, n.y * dv, n.z * dv),
                av.negate(new Vector3d())
            );
        } catch (Throwable t) {
            LOGGER.warn("[IPShipPortal] could not push ship {} back out of the portal: {}",
                sub.getUniqueId(), t.toString());
        }
    }

    /**
     * Brings a freshly-arrived ship to rest by injecting a velocity-delta that exactly
     * cancels its current linear and angular velocities.
     */
    private static void stopOnArrival(ServerSubLevel sub) {
        try {
            RigidBodyHandle handle = RigidBodyHandle.of(sub);
            if (handle == null) return;
            Vector3d lv = handle.getLinearVelocity(new Vector3d());
            Vector3d av = handle.getAngularVelocity(new Vector3d());
            handle.addLinearAndAngularVelocity(
                lv.negate(new Vector3d()),
                av.negate(new Vector3d())
            );
            LOGGER.debug("[IPShipPortal] ship brought to rest on arrival");
        } catch (Throwable t) {
            // Non-fatal: log and continue so the teleport is not aborted.
            LOGGER.warn("[IPShipPortal] could not damp arrival velocity: {}", t.toString());
        }
    }

    /**
     * Injects the captured {@code velocity} into {@code sub} as a delta so the ship's linear and
     * angular velocity become exactly the captured world-space vectors.
     */
    private static void setVelocity(ServerSubLevel sub, Velocity velocity) {
        try {
            RigidBodyHandle handle = RigidBodyHandle.of(sub);
            if (handle == null) {
                return;
            }
            Vector3d lv = handle.getLinearVelocity(new Vector3d());
            Vector3d av = handle.getAngularVelocity(new Vector3d());
            // The delta is target minus current, so after the add the velocity equals the captured
            // vectors exactly.
            handle.addLinearAndAngularVelocity(
                new Vector3d(velocity.linear()).sub(lv),
                new Vector3d(velocity.angular()).sub(av)
            );
        } catch (Throwable t) {
            LOGGER.warn("[IPShipPortal] could not carry the ship's velocity through the portal: {}", t.toString());
        }
    }

    /**
     * The ship's current world-space linear velocity scaled to a per-tick displacement, or zero
     * when the ship is removed or has no physics handle.
     */
    private static Vec3 arrivalVelocity(ServerSubLevel sub) {
        try {
            if (sub.isRemoved()) {
                return Vec3.ZERO;
            }
            RigidBodyHandle handle = RigidBodyHandle.of(sub);
            if (handle == null) {
                return Vec3.ZERO;
            }
            Vector3d lv = handle.getLinearVelocity(new Vector3d());
            // The rider's velocity is blocks travelled in one tick, the body's is blocks/sec.
            return new Vec3(lv.x, lv.y, lv.z).scale(0.05);
        } catch (Throwable t) {
            return Vec3.ZERO;
        }
    }

    /**
     * Reloads the ship from its pristine copy back into the SOURCE container, after a
     * destination load failed, and replays its captured state there.
     */
    private static boolean restoreToSource(
        ServerLevel srcLevel,
        ServerSubLevelContainer srcContainer,
        CompoundTag preEditCopy,
        java.util.UUID shipId,
        java.util.List<BlockPos> disassembled,
        java.util.List<AABB> glue,
        IPShipCreateCompat.KineticSnapshot kinetics,
        IPShipRiderCarry.Captured carried,
        IPShipBalloonCompat.Captured balloons
    ) {
        // This re-parses the pristine copy, so none of the destination edits leak into the
        // restore.
        SubLevelData data = SubLevelSerializer.fromData(preEditCopy);
        if (data == null) {
            return false;
        }

        Loaded loaded;
        try {
            // Source and destination are the same level here, so dSection is 0 and only a plot
            // change can produce a shift.
            loaded = reloadInDestination(srcLevel.getMinBuildHeight(), srcLevel, srcContainer, data);
        } catch (RuntimeException e) {
            LOGGER.warn("[IPShipPortal] source restore threw for ship {}: {}", shipId, e.toString());
            return false;
        }
        if (loaded == null) {
            return false;
        }

        IPShipCreateCompat.replayGlue(srcLevel, glue, loaded.shift());
        IPShipCreateCompat.reassemble(srcLevel, disassembled, loaded.shift());
        IPShipCreateCompat.reactivateGenerators(srcLevel, kinetics.generatorPositions(), loaded.shift());
        IPShipBalloonCompat.restore(srcLevel, loaded.sub(), balloons, loaded.shift());
        // Riders get the restored ship's current velocity.
        IPShipRiderCarry.replay(srcLevel, srcLevel, loaded.sub(), loaded.shift(),
            carried, arrivalVelocity(loaded.sub()));
        LOGGER.info("[IPShipPortal] destination load failed; ship {} restored to source (move cancelled)",
            shipId);
        return true;
    }

    /**
     * Loads serialized ship data into {@code dstContainer}, shifting its plot, section keys and
     * block coordinates to fit the destination.
     *
     * @return the loaded ship and the plot-space offset its blocks were shifted by, or {@code
     *     null} when it could not be loaded.
     */
    public static Loaded reloadInDestination(
        int srcMinBuildHeight,
        ServerLevel dstLevel,
        ServerSubLevelContainer dstContainer,
        SubLevelData data
    ) {
        Loaded loaded = tryLoad(srcMinBuildHeight, dstLevel, dstContainer, data);
        if (loaded != null) {
            logLoadedPhysics(dstLevel, loaded.sub());
        }
        return loaded;
    }

    /**
     * Post-arrival diagnostic: counts non-air plot blocks and reports mass/validity.
     */
    private static void logLoadedPhysics(ServerLevel dstLevel, ServerSubLevel loaded) {
        BoundingBox3ic pb = loaded.getPlot().getBoundingBox();
        if (pb == BoundingBox3i.EMPTY) {
            LOGGER.warn("[IPShipPortal] plot bounds empty after load for ship {}", loaded.getUniqueId());
            return;
        }
        int nonAir = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // This scans the whole plot box, so its cost grows with the box volume and not with the
        // block count. It is used only for logging.
        for (int x = pb.minX(); x <= pb.maxX(); x++)
            for (int y = pb.minY(); y <= pb.maxY(); y++)
                for (int z = pb.minZ(); z <= pb.maxZ(); z++)
                    if (!dstLevel.getBlockState(mp.set(x, y, z)).isAir()) nonAir++;
        LOGGER.info("[IPShipPortal] loaded ship {} ({} blocks, mass {}, massInvalid={})",
            loaded.getUniqueId(), nonAir,
            String.format("%.1f", loaded.getMassTracker().getMass()),
            loaded.getMassTracker().isInvalid());
    }

    /** A ship loaded into its destination, with the plot-space block offset it was shifted by. */
    public record Loaded(ServerSubLevel sub, BlockPos shift) {}

    private static Loaded tryLoad(
        int srcMinBuildHeight,
        ServerLevel dstLevel,
        ServerSubLevelContainer dstContainer,
        SubLevelData data
    ) {
        CompoundTag fullTag = data.fullTag();
        CompoundTag plotTag = fullTag.getCompound("plot");

        int oldPlotX = plotTag.getInt("plot_x");
        int oldPlotZ = plotTag.getInt("plot_z");

        // Section span of the ship's blocks; a ship spanning at least as many sections as the
        // destination has cannot be placed there.
        int[] sectionRange = usedSectionIndexRange(plotTag);
        int dstSectionCount = dstLevel.getSectionsCount();
        if (sectionRange != null && sectionRange[1] - sectionRange[0] >= dstSectionCount) {
            LOGGER.warn("[IPShipPortal] ship {} is too tall for {}; aborting move so it stays where it is",
                data.uuid(), dstLevel.dimension().location());
            return null;
        }

        // Find a free plot in dstContainer.
        int[] freePlot = findFreePlot(dstContainer, oldPlotX, oldPlotZ);
        if (freePlot == null) {
            LOGGER.warn("[IPShipPortal] destination container has no free plot; aborting move for {}", data.uuid());
            return null;
        }

        // Plot size is logged in chunks; + 4 = log2(chunk size 16) converts it to blocks.
        int shift = dstContainer.getLogPlotSize() + 4;
        // The plot grid offset is converted to blocks. For example, with a log plot size of 2 the
        // shift is 6, so moving one plot along x gives dx = 64 blocks.
        int dx = (freePlot[0] - oldPlotX) << shift;
        int dz = (freePlot[1] - oldPlotZ) << shift;

        // Shift the blocks by the difference between the two levels' floors, in whole sections,
        // so the section keys can be re-keyed onto the destination's sections. The block
        // coordinates and the pose's rotation point are shifted together so the ship keeps
        // its world position.
        int dstMinBuildHeight = dstLevel.getMinBuildHeight();
        // The difference between the two floors, in whole sections. For example, a source floor of
        // -64 and a destination floor of 0 give a dSection of -4. Because of the arithmetic right
        // shift, a floor difference that is not a multiple of 16 rounds toward negative infinity,
        // and the remainder is carried by dy below.
        int dSection = (srcMinBuildHeight - dstMinBuildHeight) >> 4;
        if (sectionRange != null) {
            // Clamp into the destination's section range.
            if (sectionRange[0] + dSection < 0) {
                dSection = -sectionRange[0];
            }
            if (sectionRange[1] + dSection >= dstSectionCount) {
                dSection = dstSectionCount - 1 - sectionRange[1];
            }
        }
        // dy is the floor difference plus the whole-section shift, so the blocks land in the same
        // place relative to the re-keyed sections. For example, with floors -64 and 0 and a
        // dSection of -4, dy is 64 + (-64) = 0. When the clamp changes dSection, dy moves the
        // blocks by that amount of sections times 16.
        int dy = (dstMinBuildHeight - srcMinBuildHeight) + (dSection << 4);

        // Apply re-plot + section re-key + block offset to the plot tag.
        if (dx != 0 || dz != 0) {
            plotTag.putInt("plot_x", freePlot[0]);
            plotTag.putInt("plot_z", freePlot[1]);
        }

        if (dSection != 0) {
            rekeySections(plotTag, dSection);
        }

        if (dx != 0 || dy != 0 || dz != 0) {
            offsetPlotCoordinates(plotTag, dx, dy, dz);
            // Shift the ship's saved rope anchors along with its blocks.
            IPShipRopeCompat.shiftSavedAnchors(plotTag, data.uuid(), new BlockPos(dx, dy, dz), dstLevel);
            Pose3d p = SableNBTUtils.readPose3d(fullTag.getCompound("pose"));
            // The rotation point lives in plot space, so it moves with the blocks. Without this,
            // the ship would jump in world space by (dx, dy, dz).
            p.rotationPoint().add(dx, dy, dz);
            fullTag.put("pose", SableNBTUtils.writePose3d(p));
        }

        // world_bounds was serialised for the old pose; recompute it from the new one.
        refreshWorldBounds(fullTag);

        // Re-parse the edited tag so the data that is loaded carries the shifts.
        SubLevelData edited = SubLevelSerializer.fromData(fullTag);
        if (edited == null) {
            LOGGER.warn("[IPShipPortal] edited ship data for {} failed to parse; aborting move",
                data.uuid());
            return null;
        }

        LOGGER.info("[IPShipPortal] loading ship {} into {}: plot ({},{}) -> ({},{}), "
            + "section shift {}, block shift ({}, {}, {})",
            data.uuid(), dstLevel.dimension().location(),
            oldPlotX, oldPlotZ, freePlot[0], freePlot[1], dSection, dx, dy, dz);

        ServerSubLevel loaded = SubLevelSerializer.fullyLoad(dstLevel, edited);
        // A null from fullyLoad is returned as a failed load. The caller then restores the ship to
        // the source.
        return loaded == null ? null : new Loaded(loaded, new BlockPos(dx, dy, dz));
    }

    /**
     * The {@code [min, max]} section indices the ship's blocks occupy, derived from the
     * section keys in the {@code "chunks"} tag, or null for an empty plot.
     */
    private static int @Nullable [] usedSectionIndexRange(CompoundTag plotTag) {
        CompoundTag chunks = plotTag.getCompound("chunks");
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for (String chunkKeyStr : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(chunkKeyStr);
            CompoundTag sections = chunkTag.getCompound("sections");
            for (String sKey : sections.getAllKeys()) {
                int idx;
                try {
                    // A key that is not a number carries no section index and does not affect the
                    // range.
                    idx = Integer.parseInt(sKey);
                } catch (NumberFormatException ex) {
                    continue;
                }
                min = Math.min(min, idx);
                max = Math.max(max, idx);
            }
        }

        // min stays at MAX_VALUE only when no numeric section key was found, so the plot is
        // treated as empty.
        return min == Integer.MAX_VALUE ? null : new int[]{min, max};
    }

    /**
     * Shifts every integer section key in {@code plotTag}'s "chunks" compound by
     * {@code dSection}; non-integer keys are kept as they are.
     */
    private static void rekeySections(CompoundTag plotTag, int dSection) {
        CompoundTag chunks = plotTag.getCompound("chunks");
        for (String chunkKeyStr : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(chunkKeyStr);
            CompoundTag sections = chunkTag.getCompound("sections");
            // The sections go into a new compound because renaming keys while iterating over the
            // same compound would collide with keys not yet visited. For example, shifting "1" to
            // "2" while "2" still exists would overwrite it.
            CompoundTag newSections = new CompoundTag();
            for (String sKey : sections.getAllKeys()) {
                String newKey;
                try {
                    newKey = String.valueOf(Integer.parseInt(sKey) + dSection);
                } catch (NumberFormatException e) {
                    newKey = sKey;
                }
                newSections.put(newKey, sections.get(sKey));
            }
            chunkTag.put("sections", newSections);
        }
    }

    /**
     * Recomputes {@code world_bounds} in {@code fullTag} around the current pose position.
     * If the tag is absent it is left unchanged.
     */
    private static void refreshWorldBounds(CompoundTag fullTag) {
        if (!fullTag.contains("world_bounds", Tag.TAG_COMPOUND)) return;
        BoundingBox3d wb = SableNBTUtils.readBoundingBox(fullTag.getCompound("world_bounds"));
        Pose3d p = SableNBTUtils.readPose3d(fullTag.getCompound("pose"));
        // Half the old box's diagonal plus a one-block margin.
        double plotRadius = 0.5 * Math.sqrt(
            (wb.maxX - wb.minX) * (wb.maxX - wb.minX) +
            (wb.maxY - wb.minY) * (wb.maxY - wb.minY) +
            (wb.maxZ - wb.minZ) * (wb.maxZ - wb.minZ)
        ) + 1.0;
        Vector3d c = p.position();
        BoundingBox3d fresh = new BoundingBox3d(
            c.x - plotRadius, c.y - plotRadius, c.z - plotRadius,
            c.x + plotRadius, c.y + plotRadius, c.z + plotRadius
        );
        fullTag.put("world_bounds", SableNBTUtils.writeBoundingBox(fresh));
    }

    /**
     * Clears the serialized kinetic state of the given block entities so their networks rebuild
     * cold. Entities are addressed by their packed source-space positions; the plot tag still
     * holds source-space coordinates here, so the keys match before any offsetting happens.
     */
    private static void stripKineticState(CompoundTag plotTag, java.util.Set<Long> kineticPositions) {
        if (kineticPositions.isEmpty()) {
            return;
        }
        int stripped = 0;
        CompoundTag chunks = plotTag.getCompound("chunks");
        for (String chunkKeyStr : chunks.getAllKeys()) {
            ListTag blockEntities = chunks.getCompound(chunkKeyStr).getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag beTag = blockEntities.getCompound(i);
                long key = BlockPos.asLong(beTag.getInt("x"), beTag.getInt("y"), beTag.getInt("z"));
                if (!kineticPositions.contains(key)) {
                    continue;
                }
                for (String kineticKey : KINETIC_KEYS) {
                    beTag.remove(kineticKey);
                }
                // Also strip nested compounds that carry their own kinetic state.
                for (String nestedKey : beTag.getAllKeys()) {
                    // This applies only to nested compounds that look like kinetic state, meaning
                    // Speed together with Source or Network, so unrelated nested data is kept.
                    if (beTag.get(nestedKey) instanceof CompoundTag nested
                        && nested.contains("Speed") && (nested.contains("Source") || nested.contains("Network"))) {
                        for (String kineticKey : KINETIC_KEYS) {
                            nested.remove(kineticKey);
                        }
                    }
                }
                stripped++;
            }
        }
        LOGGER.debug("[IPShipPortal] stripped kinetic state from {} block entit(ies) so networks rebuild cold",
            stripped);
    }

    /**
     * Shifts every plot-space block coordinate in {@code plotTag} by {@code (dx, dy, dz)}:
     * block-entity block positions, their {@code Controller} linkage, and the pending
     * block/fluid ticks. Section-level block data is not touched.
     */
    private static void offsetPlotCoordinates(CompoundTag plotTag, int dx, int dy, int dz) {
        CompoundTag chunks = plotTag.getCompound("chunks");
        for (String chunkKeyStr : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(chunkKeyStr);

            // Block entities: x:int / y:int / z:int plus the multiblock Controller linkage.
            offsetCoordinateList(chunkTag.getList("block_entities", Tag.TAG_COMPOUND), dx, dy, dz);

            // Pending block/fluid ticks: x:int / y:int / z:int.
            offsetCoordinateList(chunkTag.getList("block_ticks", Tag.TAG_COMPOUND), dx, dy, dz);
            offsetCoordinateList(chunkTag.getList("fluid_ticks", Tag.TAG_COMPOUND), dx, dy, dz);
        }
    }

    private static void offsetCoordinateList(ListTag list, int dx, int dy, int dz) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            if (e.contains("x", Tag.TAG_INT)) e.putInt("x", e.getInt("x") + dx);
            if (e.contains("y", Tag.TAG_INT)) e.putInt("y", e.getInt("y") + dy);
            if (e.contains("z", Tag.TAG_INT)) e.putInt("z", e.getInt("z") + dz);
            // The Controller position is shifted only when it is exactly three ints. Any other
            // length is left unchanged.
            if (e.contains("Controller", Tag.TAG_INT_ARRAY)) {
                int[] c = e.getIntArray("Controller");
                if (c.length == 3) e.putIntArray("Controller", new int[]{c[0] + dx, c[1] + dy, c[2] + dz});
            }
        }
    }

    /**
     * Returns a free {@code {plotX, plotZ}} slot in {@code container} using Sable's own
     * {@link BitSet} occupancy. Prefers the hinted slot, otherwise the first free slot in the grid.
     *
     * <p>Returns {@code null} when every plot slot in the container is occupied.
     */
    private static int[] findFreePlot(ServerSubLevelContainer container, int hintX, int hintZ) {
        BitSet occupancy = container.getOccupancy();
        // The grid is sideLength by sideLength plots, scanned row by row in z and then in x.
        int sideLength = 1 << container.getLogSideLength();
        // Check hint first.
        if (isPlotFree(container, occupancy, sideLength, hintX, hintZ)) {
            return new int[]{hintX, hintZ};
        }
        // Scan grid.
        for (int pz = 0; pz < sideLength; pz++) {
            for (int px = 0; px < sideLength; px++) {
                if (isPlotFree(container, occupancy, sideLength, px, pz)) {
                    return new int[]{px, pz};
                }
            }
        }
        // All plots occupied.
        return null;
    }

    /**
     * Returns {@code true} iff {@code (px, pz)} is within bounds and the corresponding bit in
     * {@code occupancy} is clear.
     */
    private static boolean isPlotFree(ServerSubLevelContainer container, BitSet occupancy,
                                       int sideLength, int px, int pz) {
        // Out-of-range coordinates count as not free. This covers a hint taken from a source
        // container with a larger grid or a different origin.
        if (px < 0 || pz < 0 || px >= sideLength || pz >= sideLength) {
            return false;
        }
        return !occupancy.get(container.getIndex(px, pz));
    }
}
