package velretix.imm_ptl.core.compat.sable_integration;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Tuple;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleInteraction;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddlePick;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleSeatView;
import velretix.imm_ptl.core.portal.Portal;

/**
 * Block interaction with sable ships across portals, delegating to the straddle classes.
 * Keep the compile-time References in bridge methods behind the SABLE check
 * */
public final class IPShipBlockInteraction {
    /**
     * Checked once; the straddle classes are only reached behind this flag, so they load only when
     * sable is present.
     */
    private static final boolean SABLE = ModList.get().isLoaded("sable");
    
    private IPShipBlockInteraction() {
    }
    
    /// A ship-block interaction target: the level it hit and the hit result to use in
    /// that level's coordinates
    public record Target(ResourceKey<Level> dimension, BlockHitResult hit) {
    }
    
    /// Map an interaction `location` from plot space to world coordinates.
    public static Vec3 toWorld(Level level, Vec3 location) {
        // Positions outside plot space are already world coordinates and are returned unchanged,
        // also when sable is absent.
        if (!SABLE || !IPSableCompatHelper.isPlotSpacePosition(location.x, location.z)) {
            return location;
        }
        return IPStraddleInteraction.toWorld(level, location);
    }
    
    /// Called at the start of a pick, before the interaction runs
    public static void onPickStart() {
        if (SABLE) {
            IPStraddlePick.onPickStart();
        }
    }
    
    /// Refines a terrain hit into a ship target across a portal, else `null`
    @Nullable
    public static Target refineRemoteTarget(Level world, Vec3 from, Vec3 to, BlockHitResult terrain, float partialTicks) {
        if (!SABLE) {
            return null;
        }
        // Without sable there is no ship to refine into, so the terrain hit stays as it is and the
        // caller sees null.
        return IPStraddlePick.refineRemoteTarget(world, from, to, terrain, partialTicks);
    }
    
    /// A hit on a ship block within `limit` of `from` on a portal's far half, or `null` if none
    @Nullable
    public static Target pickFarHalf(Level level, Vec3 from, Vec3 to, double limit, float partialTicks) {
        if (!SABLE) {
            return null;
        }
        return IPStraddlePick.pickFarHalf(level, from, to, limit, partialTicks);
    }
    
    /// The portal a seated rider is currently crossing, or `null` when not seated/not crossing
    @Nullable
    public static Portal seatedViewPortal(float partialTicks) {
        if (!SABLE) {
            return null;
        }
        // Both seated-view accessors ask for the crossing separately, so with different
        // partialTicks they may describe different moments.
        IPStraddleSeatView.Crossing crossing = IPStraddleSeatView.crossing(partialTicks);
        return crossing == null ? null : crossing.portal();
    }
    
    /// The view origin of the seated rider's current crossing,
    /// or `null` when not seated/not crossing.
    @Nullable
    public static Vec3 seatedViewOrigin(float partialTicks) {
        if (!SABLE) {
            return null;
        }
        IPStraddleSeatView.Crossing crossing = IPStraddleSeatView.crossing(partialTicks);
        return crossing == null ? null : crossing.origin();
    }
    
    /// Whether the current pick target is on a portal's far half
    public static boolean isFarHalfTarget() {
        // Short-circuits so IPStraddlePick is never touched without sable.
        return SABLE && IPStraddlePick.isFarHalfTarget();
    }
    
    /// The points the block at `projPos` can be reached from; without sable, just its centre
    public static List<Tuple<ResourceKey<Level>, Vec3>> reachPoints(ServerLevel projLevel, BlockPos projPos) {
        if (!SABLE) {
            // Without sable a block is reachable only from its own centre in its own dimension,
            // e.g. (10, 64, 3) gives (10.5, 64.5, 3.5).
            return List.of(new Tuple<>(projLevel.dimension(), Vec3.atCenterOf(projPos)));
        }
        return IPStraddleInteraction.reachPoints(projLevel, projPos);
    }
    
    /// Adds the players seeing the chunk through portals to `viewers`.
    public static List<ServerPlayer> withPortalViewers(ServerLevel level, ChunkPos chunkPos, List<ServerPlayer> viewers) {
        if (!SABLE) {
            // The same list is returned, not a copy; callers must not assume they get a new list.
            return viewers;
        }
        return IPShipThroughPortalSync.withPortalViewers(level, chunkPos, viewers);
    }
}
