/*
 * Wraps the Create-mod operations needed around moving a ship's plot, each one behind a check that
 * Create is loaded and a catch that logs and returns an empty or false result. Before the move,
 * disassembleAssemblies takes bearing and actuator contraptions apart and returns the positions of
 * running bearings. captureGlue records and removes super glue near the plot, and collectKinetics
 * lists kinetic and generator positions as packed longs. Afterwards, reassemble, replayGlue and
 * reactivateGenerators take those results and offset each stored position or box by the given
 * shift. sitDown and isOnTrain are standalone checks for riders.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.bearing.ClockworkBearingBlockEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.contraptions.piston.LinearActuatorBlockEntity;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Create compatibility for ships moved through portals: contraptions, super glue,
 * kinetic generators, seats and trains.
 * */
public final class IPShipCreateCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once at class load; when false, every public method returns its empty or false value
     * before reaching Impl.
     */
    private static final boolean CREATE_LOADED = ModList.get().isLoaded("create");
    
    private IPShipCreateCompat() {
    }
    
    /**
     * Disassemble the contraptions of the bearings and linear actuators on this ship's plot.
     *
     * @return positions of the running bearings to reassemble after the move
     */
    public static List<BlockPos> disassembleAssemblies(ServerLevel level, ServerSubLevel subLevel) {
        if (!CREATE_LOADED) {
            return List.of();
        }
        try {
            // Throwable is caught so linkage errors from Create classes end in an empty list, and
            // then reassemble has nothing to do.
            return Impl.disassembleAssemblies(level, subLevel);
        } catch (Throwable throwable) {
            LOGGER.warn("[IPShipPortal] create: disassemble failed: {}", throwable.toString());
            return List.of();
        }
    }
    
    /// Record the bounding boxes of the super glue around this ship's plot
    /// and discard the glue entities.
    public static List<AABB> captureGlue(ServerLevel level, ServerSubLevel subLevel) {
        if (!CREATE_LOADED) {
            return List.of();
        }
        try {
            // The empty list returned on failure makes replayGlue return at once.
            return Impl.captureGlue(level, subLevel);
        } catch (Throwable throwable) {
            LOGGER.warn("[IPShipPortal] create: glue capture failed: {}", throwable.toString());
            return List.of();
        }
    }
    
    /// Respawn glue entities.
    public static void replayGlue(ServerLevel destLevel, List<AABB> glueBoxes, BlockPos shift) {
        // Empty input skips Impl entirely, so nothing is logged.
        if (!CREATE_LOADED || glueBoxes.isEmpty()) {
            return;
        }
        try {
            Impl.replayGlue(destLevel, glueBoxes, shift);
        } catch (Throwable throwable) {
            LOGGER.warn("[IPShipPortal] create: glue replay failed: {}", throwable.toString());
        }
    }
    
    /**
     * Re-run Create assembly for the bearings disassembled
     */
    public static void reassemble(ServerLevel level, List<BlockPos> bearingPositions, BlockPos shift) {
        // With no queued bearings there is nothing to reassemble, so Impl is not entered.
        if (!CREATE_LOADED || bearingPositions.isEmpty()) {
            return;
        }
        try {
            Impl.reassemble(level, bearingPositions, shift);
        } catch (Throwable throwable) {
            LOGGER.warn("[IPShipPortal] create: reassemble failed: {}", throwable.toString());
        }
    }
    
    /**
     * Collect the positions of the kinetic block entities on this ship's plot,
     * and which of them are generators.
     */
    public static KineticSnapshot collectKinetics(ServerLevel level, ServerSubLevel subLevel) {
        if (!CREATE_LOADED) {
            return KineticSnapshot.EMPTY;
        }
        try {
            // On failure the shared EMPTY snapshot is returned; its sets are immutable.
            return Impl.collectKinetics(level, subLevel);
        } catch (Throwable throwable) {
            LOGGER.warn("[IPShipPortal] create: kinetic collect failed: {}", throwable.toString());
            return KineticSnapshot.EMPTY;
        }
    }
    
    /**
     * Re-propagate rotation from the generators at their shifted positions
     */
    public static void reactivateGenerators(ServerLevel destLevel, Set<Long> generatorPositions, BlockPos shift) {
        // An empty generator set returns at once, without the debug log.
        if (!CREATE_LOADED || generatorPositions.isEmpty()) {
            return;
        }
        try {
            Impl.reactivateGenerators(destLevel, generatorPositions, shift);
        } catch (Throwable throwable) {
            LOGGER.warn("[IPShipPortal] create: generator reactivation failed: {}", throwable.toString());
        }
    }
    
    /**
     * Seat the rider on the Create seat at seatPos.
     * Returns true only when rider is current passenger.
     */
    public static boolean sitDown(ServerLevel level, BlockPos seatPos, Entity rider) {
        if (!CREATE_LOADED) {
            return false;
        }
        try {
            // Any throw during seating counts as not seated.
            return Impl.sitDown(level, seatPos, rider);
        } catch (Throwable throwable) {
            LOGGER.warn("[IPShipPortal] create: sitDown failed at {}: {}", seatPos, throwable.toString());
            return false;
        }
    }
    
    /**
     * True when the root vehicle of `entity` is a Create train carriage.
     */
    public static boolean isOnTrain(Entity entity) {
        if (!CREATE_LOADED) {
            return false;
        }
        try {
            return Impl.isOnTrain(entity);
        } catch (Throwable throwable) {
            LOGGER.warn("[IPShipPortal] create: train check failed for {}: {}", entity, throwable.toString());
            return false;
        }
    }
    
    /// Kinetic block entity positions, and the subset that are generators.
    public record KineticSnapshot(Set<Long> kineticPositions, Set<Long> generatorPositions) {
        /**
         * Shared result for when Create is absent or collection fails; both sets come from Set.of
         * and cannot be added to.
         */
        public static final KineticSnapshot EMPTY = new KineticSnapshot(Set.of(), Set.of());
    }
    
    // Impl-typed references never touch a bridge class unless create is loaded
    private static final class Impl {
        static boolean isOnTrain(Entity entity) {
            // An entity riding nothing is its own root vehicle, so it counts only if it is itself
            // a carriage; a rider on a seat inside a carriage counts through the chain.
            return entity.getRootVehicle() instanceof CarriageContraptionEntity;
        }
        
        /**
         * Gathers block entities only from the chunks the plot lists as loaded, fetching each
         * chunk from the level by the holder's position.
         */
        private static List<BlockEntity> blockEntitiesOf(ServerLevel level, ServerSubLevel subLevel) {
            List<BlockEntity> result = new ArrayList<>();
            for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
                LevelChunk chunk = level.getChunk(holder.getPos().x, holder.getPos().z);
                result.addAll(chunk.getBlockEntities().values());
            }
            return result;
        }
        
        static List<BlockPos> disassembleAssemblies(ServerLevel level, ServerSubLevel subLevel) {
            List<BlockPos> toReassemble = new ArrayList<>();
            for (BlockEntity blockEntity : blockEntitiesOf(level, subLevel)) {
                // Each block entity has its own catch, so one failing contraption does not stop
                // the rest from being disassembled.
                try {
                    if (blockEntity instanceof MechanicalBearingBlockEntity bearing) {
                        // a stopped bearing may still hold a contraption: it is disassembled
                        // too, but only running ones are reassembled
                        boolean wasRunning = bearing.isRunning();
                        // A stopped bearing with no contraption has nothing to take apart.
                        if (!wasRunning && bearing.getMovedContraption() == null) {
                            continue;
                        }
                        bearing.disassemble();
                        // Queued only if it was running and disassembly actually cleared the
                        // contraption; a bearing still holding one afterwards is not reassembled.
                        if (wasRunning && bearing.getMovedContraption() == null) {
                            toReassemble.add(blockEntity.getBlockPos());
                        }
                    } else if (blockEntity instanceof ClockworkBearingBlockEntity clockwork) {
                        // Clockwork bearings are handled only while running, and they are queued
                        // without checking that the contraption is gone.
                        if (clockwork.isRunning()) {
                            clockwork.disassemble();
                            toReassemble.add(blockEntity.getBlockPos());
                        }
                    } else if (blockEntity instanceof LinearActuatorBlockEntity actuator) {
                        // Linear actuators are disassembled when running but never queued, so
                        // reassemble does not restart them.
                        if (actuator.running) {
                            actuator.disassemble();
                        }
                    }
                } catch (RuntimeException exception) {
                    LOGGER.warn(
                        "[IPShipPortal] create: failed to disassemble {}: {}",
                        blockEntity.getBlockPos(), exception.toString()
                    );
                }
            }
            if (!toReassemble.isEmpty()) {
                LOGGER.debug("[IPShipPortal] create: disassembled {} running contraption(s) pre-move",
                    toReassemble.size());
            }
            return toReassemble;
        }
        
        static List<AABB> captureGlue(ServerLevel level, ServerSubLevel subLevel) {
            AABB plotBox = IPSableBridge.plotAabb(subLevel);
            // With no plot box there is no area to search, so nothing is captured or discarded.
            if (plotBox == null) {
                return List.of();
            }
            List<AABB> glueBoxes = new ArrayList<>();
            // wide enough to reach the glue of blocks straddling the plot edge
            for (SuperGlueEntity glue : level.getEntitiesOfClass(
                SuperGlueEntity.class, plotBox.inflate(2)
            )) {
                // Only the box is kept; it is all replayGlue needs to build a new glue entity.
                glueBoxes.add(glue.getBoundingBox());
                // After discarding, the stored box is the only record of this glue.
                glue.discard();
            }
            if (!glueBoxes.isEmpty()) {
                LOGGER.debug("[IPShipPortal] create: captured {} super glue box(es)", glueBoxes.size());
            }
            return glueBoxes;
        }
        
        static void replayGlue(ServerLevel destLevel, List<AABB> glueBoxes, BlockPos shift) {
            for (AABB box : glueBoxes) {
                // Worked example: a box from (5, 64, 5) to (6, 65, 6) with shift (1000, 0, 0) is
                // respawned from (1005, 64, 5) to (1006, 65, 6).
                AABB shifted = box.move(shift.getX(), shift.getY(), shift.getZ());
                destLevel.addFreshEntity(new SuperGlueEntity(destLevel, shifted));
            }
            LOGGER.debug("[IPShipPortal] create: replayed {} super glue box(es)", glueBoxes.size());
        }
        
        static KineticSnapshot collectKinetics(ServerLevel level, ServerSubLevel subLevel) {
            Set<Long> kineticPositions = new HashSet<>();
            Set<Long> generatorPositions = new HashSet<>();
            for (BlockEntity blockEntity : blockEntitiesOf(level, subLevel)) {
                if (blockEntity instanceof KineticBlockEntity) {
                    // Positions are packed with asLong so the sets hold plain longs;
                    // reactivateGenerators unpacks them with BlockPos.of.
                    long pos = blockEntity.getBlockPos().asLong();
                    kineticPositions.add(pos);
                    // Generators are a subset, so each generator position sits in both sets.
                    if (blockEntity instanceof GeneratingKineticBlockEntity) {
                        generatorPositions.add(pos);
                    }
                }
            }
            return new KineticSnapshot(kineticPositions, generatorPositions);
        }
        
        static void reactivateGenerators(
            ServerLevel destLevel, Set<Long> generatorPositions, BlockPos shift
        ) {
            int activated = 0;
            for (long longPos : generatorPositions) {
                BlockPos shiftedPos = BlockPos.of(longPos).offset(shift);
                // Positions whose shifted block entity is missing or is not a generator are
                // skipped and not counted.
                if (destLevel.getBlockEntity(shiftedPos)
                    instanceof GeneratingKineticBlockEntity generator) {
                    try {
                        generator.updateGeneratedRotation();
                    } catch (Throwable throwable) {
                        // fall back to flagging the source for reactivation
                        generator.reActivateSource = true;
                    }
                    // Counted whether the direct update ran or only the fallback flag was set.
                    activated++;
                }
            }
            LOGGER.debug("[IPShipPortal] create: re-propagated rotation from {} generator(s)", activated);
        }
        
        static boolean sitDown(ServerLevel level, BlockPos seatPos, Entity rider) {
            // The seat block must already be at seatPos in this level; if it is missing, the
            // method returns false with only a debug log.
            if (!(level.getBlockState(seatPos).getBlock() instanceof SeatBlock)) {
                LOGGER.debug("[IPShipPortal] no seat block at {} yet (plot may still be loading)", seatPos);
                return false;
            }
            // An occupied seat is left as it is, and the call reports failure.
            if (SeatBlock.isSeatOccupied(level, seatPos)) {
                return false;
            }
            SeatBlock.sitDown(level, seatPos, rider);
            // Success is judged by whether the rider now has a vehicle, so any outcome that leaves
            // it unmounted yields false.
            return rider.isPassenger();
        }
        
        static void reassemble(ServerLevel level, List<BlockPos> bearingPositions, BlockPos shift) {
            for (BlockPos pos : bearingPositions) {
                // Each stored source position gets the shift, and the block entity type is checked
                // again at the destination.
                BlockPos dest = pos.offset(shift);
                BlockEntity blockEntity = level.getBlockEntity(dest);
                try {
                    if (blockEntity instanceof MechanicalBearingBlockEntity bearing) {
                        bearing.assemble();
                    } else if (blockEntity instanceof ClockworkBearingBlockEntity clockwork) {
                        clockwork.assemble();
                    } else {
                        LOGGER.warn(
                            "[IPShipPortal] create: expected a bearing at {} post-move but found {}; leaving disassembled",
                            dest, blockEntity == null ? "no block entity" : blockEntity.getType()
                        );
                    }
                } catch (RuntimeException exception) {
                    LOGGER.warn(
                        "[IPShipPortal] create: failed to reassemble bearing at {}; blocks are preserved, restart it manually: {}",
                        dest, exception.toString()
                    );
                }
            }
        }
    }
}
