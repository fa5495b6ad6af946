/*
 * Carries a laser beam on through imm_ptl portals after each ray cast. Once castRay has filled in
 * its hit results, the tail hook asks IPLaserPortals to continue the beam from the laser's two
 * positions. When that returns a trace, the far side's block, entity and closest hits overwrite
 * the shadowed results. The trace is also kept on the instance for ip$portalTrace and, on the
 * client, passed to IPLaserPortalsClient.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.mojang.logging.LogUtils;

import dev.simulated_team.simulated.content.blocks.lasers.LaserBehaviour;
import dev.simulated_team.simulated.index.SimTags;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPLaserPortals;
import velretix.imm_ptl.core.compat.sable_integration.IPLaserPortalsClient;

/**
 * Continues a laser through imm_ptl portals.
 *
 * <p>Injected at the end of {@code castRay}: if the beam reaches a portal, the
 * hit results are replaced by those found on the far side.
 */
@Mixin(value = LaserBehaviour.class, remap = false)
public abstract class MixinLaserBehaviour_Portals implements IPLaserPortals.Holder {
    
    @Unique
    private static final Logger IP_LOGGER = LogUtils.getLogger();
    
    // Entities the continued beam can hit: anything not blacklisted and not a spectator.
    @Unique
    private static final Predicate<Entity> IP_HITS = entity ->
        !entity.getType().is(SimTags.Misc.LASER_BLACKLIST) && !entity.isSpectator();
    
    /**
     * Static, so it is shared by every laser: the failure warning is logged at most once in total,
     * not once per laser.
     */
    @Unique
    private static boolean ip_warned;
    
    @Shadow
    private BlockHitResult blockHitResult;
    @Shadow
    private EntityHitResult entityHitResult;
    
    @Shadow
    private HitResult closestHitResult;
    
    @Shadow
    private ClipContext.Block blockCollide;
    @Shadow
    private ClipContext.Fluid fluidCollide;
    
    @Shadow
    @Final
    private Supplier<Couple<Vec3>> laserPositions;
    
    /**
     * Result of the latest cast. It is null when the continuation was skipped, threw, or returned
     * null.
     */
    @Unique
    private IPLaserPortals.@Nullable Trace ip_trace;
    
    @Override
    public IPLaserPortals.@Nullable Trace ip$portalTrace() {
        return ip_trace;
    }
    
    @Inject(method = "castRay", at = @At("TAIL"), require = 0)
    private void ip_throughPortals(CallbackInfo ci) {
        LaserBehaviour self = (LaserBehaviour) (Object) this;
        Level level = self.blockEntity.getLevel();
        
        IPLaserPortals.Trace trace = null;
        // The beam is not continued when there is no level or the original cast produced no block
        // hit.
        if (level != null && blockHitResult != null) {
            try {
                Couple<Vec3> positions = laserPositions.get();
                trace = IPLaserPortals.continueThrough(
                    level,
                    positions.getFirst(), positions.getSecond(),
                    closestHitResult, blockCollide, fluidCollide, IP_HITS);
            }
            catch (Throwable e) {
                // Warn only once.
                if (!ip_warned) {
                    ip_warned = true;
                    IP_LOGGER.warn("[IPLaser] continuing a laser through a portal failed", e);
                }
            }
        }
        // Set on every cast, so a trace from an earlier cast never outlives a cast that found
        // none.
        ip_trace = trace;
        
        if (trace != null) {
            // Use the far side's hits as the laser's result.
            blockHitResult = trace.block();
            entityHitResult = trace.entity();
            closestHitResult = trace.closest();
        }
        
        // The client tracker is called for null traces as well, and never on the server.
        if (level != null && level.isClientSide()) {
            IPLaserPortalsClient.track(self, trace);
        }
    }
    
}
