package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Tracks the constraints (joints) between server ships and keeps Simulated swivel bearings
 * consistent when ships are moved.
 */
public final class IPShipJoints {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Checked once at class load; guards every reach into the Impl class so Simulated classes are
     * never loaded without the mod.
     */
    private static final boolean SIMULATED_LOADED = ModList.get().isLoaded("simulated");

    /** A tracked joint; live while both ships exist and the handle is valid. */
    private record Joint(ServerSubLevel a, ServerSubLevel b, PhysicsConstraintHandle handle) {
        boolean live() {
            // A joint dies as soon as either ship is removed or the constraint handle is
            // invalidated.
            return !a.isRemoved() && !b.isRemoved() && handle.isValid();
        }
    }

    private static final List<Joint> JOINTS = new ArrayList<>();

    private IPShipJoints() {
    }

    /** Forgets all tracked joints. */
    public static synchronized void reset() {
        JOINTS.clear();
    }

    /**
     * Records a constraint between two server ships. Constraints involving other bodies are ignored.
     */
    public static synchronized void track(
            @Nullable PhysicsPipelineBody bodyA, @Nullable PhysicsPipelineBody bodyB,
            PhysicsConstraintHandle handle) {
        // Dead joints are pruned on every track and query, so the list only grows with live
        // constraints.
        JOINTS.removeIf(joint -> !joint.live());
        // Only constraints where both bodies are server ships are kept; null or other bodies are
        // dropped silently.
        if (bodyA instanceof ServerSubLevel a && bodyB instanceof ServerSubLevel b) {
            JOINTS.add(new Joint(a, b, handle));
        }
    }

    /** IDs of the ships still joined to {@code ship}. */
    public static synchronized Set<UUID> partners(ServerSubLevel ship) {
        JOINTS.removeIf(joint -> !joint.live());
        Set<UUID> partners = new HashSet<>();
        for (Joint joint : JOINTS) {
            // Comparison is by identity, so a recreated ship object with the same ID is not
            // matched.
            if (joint.a() == ship) {
                partners.add(joint.b().getUniqueId());
            } else if (joint.b() == ship) {
                partners.add(joint.a().getUniqueId());
            }
        }
        return partners;
    }

    /**
     * Shifts the swivel bearings on the moved ships to follow their rotor ships. Does nothing without
     * Simulated or when all shifts are zero; failures are logged.
     */
    public static void shiftLoadedJoints(ServerLevel level, Map<UUID, BlockPos> shifts) {
        // An empty map also passes allMatch, so nothing runs when no shifts are given.
        if (SIMULATED_LOADED && !shifts.values().stream().allMatch(BlockPos.ZERO::equals)) {
            try {
                Impl.shiftLoadedJoints(level, shifts);
            } catch (Throwable e) {
                LOGGER.warn("[IPShipPortal] simulated: shifting the joints of moved ships failed: {}", e.toString());
            }
        }
    }

    /**
     * Schedules assembly of every unassembled swivel bearing in the loaded chunks of all ships.
     *
     * @return number of unassembled bearings scheduled for assembly
     */
    public static int assembleSwivelBearings(ServerLevel level) {
        return SIMULATED_LOADED ? Impl.assembleSwivelBearings(level) : 0;
    }

    /** Code touching Simulated classes, only reached when Simulated is loaded. */
    private static final class Impl {
        static void shiftLoadedJoints(ServerLevel level, Map<UUID, BlockPos> shifts) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return;
            }
            for (Map.Entry<UUID, BlockPos> moved : shifts.entrySet()) {
                // Moved IDs that are not loaded server ships in this level are skipped.
                if (!(container.getSubLevel(moved.getKey()) instanceof ServerSubLevel ship)) {
                    continue;
                }
                for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
                    // Iterates a copy because updating a bearing may change the chunk's
                    // block-entity map during the loop.
                    for (BlockEntity blockEntity : List.copyOf(holder.getChunk().getBlockEntities().values())) {
                        if (blockEntity instanceof SwivelBearingBlockEntity bearing) {
                            // Each bearing gets its own ship's shift plus the full map, so it can
                            // look up the shift of its rotor ship.
                            shiftBearing(bearing, moved.getValue(), shifts);
                        }
                    }
                }
            }
        }

        static int assembleSwivelBearings(ServerLevel level) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                return 0;
            }
            int count = 0;
            for (ServerSubLevel ship : container.getAllSubLevels()) {
                for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
                    for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
                        if (blockEntity instanceof SwivelBearingBlockEntity bearing && !bearing.isAssembled()) {
                            // Assembly is deferred to the bearing's next tick rather than done
                            // here.
                            bearing.assembleNextTick = true;
                            count++;
                        }
                    }
                }
            }
            return count;
        }

        private static void shiftBearing(SwivelBearingBlockEntity bearing, BlockPos ownShift, Map<UUID, BlockPos> shifts) {
            BlockPos plate = bearing.getPlatePos();
            UUID rotor = bearing.getSubLevelID();
            // A bearing without a plate position or rotor ID is left untouched.
            if (plate == null || rotor == null) {
                return;
            }
            // A rotor ship absent from the map counts as not moved.
            BlockPos rotorShift = shifts.getOrDefault(rotor, BlockPos.ZERO);
            if (rotorShift.equals(BlockPos.ZERO) && ownShift.equals(BlockPos.ZERO)) {
                return;
            }
            // Only the rotor's shift moves the plate position; e.g. plate (10,64,3) with rotor
            // shift (0,0,16) becomes (10,64,19). A move of the bearing's own ship still triggers
            // the re-link below.
            if (!rotorShift.equals(BlockPos.ZERO)) {
                bearing.setPlatePos(plate.offset(rotorShift));
            }
            // Re-link the plate with its parent sub-level after the move.
            bearing.associatePlateWithParent();
            bearing.notifyUpdate();
            LOGGER.info("[IPShipPortal] swivel bearing at {}: plate {} -> {} (rotor ship {} moved by {})",
                    bearing.getBlockPos().toShortString(), plate.toShortString(), bearing.getPlatePos().toShortString(),
                    rotor, rotorShift.toShortString());
        }

    }
}
