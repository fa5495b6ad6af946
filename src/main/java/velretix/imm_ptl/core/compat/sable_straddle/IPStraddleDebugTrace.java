/*
 * Logs a per-tick trace of ships around portal hand-offs when the system property is set. Ids
 * handed off through onHandedOff are traced alongside every ship that currently has a straddle
 * session. Each id is looked up in every server level, and each live ship found gets its position,
 * linear velocity, Create machinery and ropes logged. Hand-off entries are dropped once they reach
 * twenty ticks old. Create and Aeronautics types sit in a nested class that the code only reaches
 * once Create is known to be loaded.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.eriksonn.aeronautics.content.blocks.propeller.small.BasePropellerBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

import org.joml.Vector3d;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.sable_integration.IPShipRopeCompat;

/**
 * The debug trace behind {@code ip_aeronautics.debug.handoffTrace}: every tick, log the pose,
 * velocity, Create machinery and ropes of every straddling ship, and of every handed-off ship for
 * twenty ticks after its hand-off.
 */
final class IPStraddleDebugTrace {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads; only the property value "true", in any case, turns the trace
     * on.
     */
    static final boolean ENABLED = Boolean.getBoolean("ip_aeronautics.debug.handoffTrace");
    
    private static final long TICKS_AFTER_HANDOFF = 20;
    
    private static final boolean CREATE_LOADED = ModList.get().isLoaded("create");
    private static final boolean AERONAUTICS_LOADED = ModList.get().isLoaded("aeronautics");
    /**
     * Ship id mapped to the tick of its hand-off, which the log shows as an offset.
     */
    private static final Map<UUID, Long> HANDED_OFF = new HashMap<>();
    
    private IPStraddleDebugTrace() {
    }
    
    static void reset() {
        HANDED_OFF.clear();
    }
    
    static void onHandedOff(UUID ship, long tick) {
        if (ENABLED) {
            // Recording only while enabled matters because tick returns early otherwise and would
            // never prune this map.
            HANDED_OFF.put(ship, tick);
        }
    }
    
    static void tick(MinecraftServer server, long tick) {
        if (!ENABLED) {
            return;
        }
        // A copy, so adding session ships leaves the map untouched; the set logs a ship that is
        // both straddling and handed off only once.
        Set<UUID> traced = new HashSet<>(HANDED_OFF.keySet());
        IPStraddleSessions.forEach(session -> traced.add(session.key.ship()));
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                continue;
            }
            // A ship is only found in the level whose container holds it, so each id normally logs
            // once per tick.
            for (UUID id : traced) {
                if (!(container.getSubLevel(id) instanceof ServerSubLevel ship) || ship.isRemoved()) {
                    continue;
                }
                Long handedOff = HANDED_OFF.get(id);
                // A ship without a rigid body logs its velocity as "-".
                RigidBodyHandle body = RigidBodyHandle.of(ship);
                LOGGER.info(
                    "[IPStraddle] trace {} tick {}{} in {}: position {}, velocity {}{}",
                    id, tick,
                    handedOff == null ? "" : " (hand-off +" + (tick - handedOff) + ")",
                    level.dimension().location(),
                    ship.logicalPose().position(),
                    body == null ? "-" : body.getLinearVelocity(new Vector3d()),
                    machinery(ship) + IPShipRopeCompat.describeRopes(level, id));
            }
        }
        // Pruned after logging: a ship handed off at tick 100 is last logged at tick 120, as
        // "+20", then removed.
        HANDED_OFF.values().removeIf(handedOff -> tick - handedOff >= TICKS_AFTER_HANDOFF);
    }
    
    private static String machinery(ServerSubLevel ship) {
        if (!CREATE_LOADED) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (PlotChunkHolder chunk : ship.getPlot().getLoadedChunks()) {
            for (BlockEntity entity : chunk.getChunk().getBlockEntities().values()) {
                String line = Impl.describe(entity);
                if (line != null) {
                    // The first described entity opens the list with ", machinery " and later ones
                    // are joined by "; ".
                    out.append(out.isEmpty() ? ", machinery " : "; ").append(line);
                }
            }
        }
        return out.toString();
    }
    
    private static final class Impl {
        /**
         * Returns null for any non-kinetic block entity, which machinery then skips.
         */
        static String describe(BlockEntity blockEntity) {
            if (blockEntity instanceof KineticBlockEntity kinetic) {
                String line = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock()).getPath()
                    + " speed " + kinetic.getSpeed() + (kinetic.hasNetwork() ? "" : " (no network)");
                if (AERONAUTICS_LOADED && blockEntity instanceof BasePropellerBlockEntity propeller) {
                    line += String.format(" spin %.3f", propeller.rotationSpeed);
                }
                return line;
            }
            return null;
        }
    }
}
