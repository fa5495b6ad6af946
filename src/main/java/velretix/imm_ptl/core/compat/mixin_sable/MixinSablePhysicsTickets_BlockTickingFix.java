package velretix.imm_ptl.core.compat.mixin_sable;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.SableConfig;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PhysicsChunkTicketManager.class, remap = false)
public class MixinSablePhysicsTickets_BlockTickingFix {
    @Unique
    private static final Logger ip_LOGGER = LogUtils.getLogger();
    /**
     * Logs the widened range once per run, at the first chunk kept by it.
     */
    @Unique
    private static boolean ip_logged = false;
    
    /**
     * Also counts a chunk as loaded enough when some player is within range of it, the range
     * being the larger of the simulation distance and Sable's sub-level tracking range
     * (converted to chunks, plus one), measured as the maximum of the axis distances.
     */
    @Inject(method = "isChunkLoadedEnough", at = @At("RETURN"), cancellable = true, require = 0)
    private static void ip_alsoCountSimulationDistance(
        ServerLevel level, int chunkX, int chunkZ, CallbackInfoReturnable<Boolean> cir
    ) {
        try {
            // A chunk Sable already counts as loaded is left as it is.
            if (cir.getReturnValueZ()) {
                return;
            }
            int range = level.getServer().getPlayerList().getSimulationDistance();
            try {
                double trackingRange = SableConfig.SUB_LEVEL_TRACKING_RANGE.getAsDouble();
                // Tracking range is in blocks; for example 100 blocks gives ceil(6.25) + 1 = 8
                // chunks.
                range = Math.max(range, (int) Math.ceil(trackingRange / 16.0) + 1);
            }
            catch (Throwable ignored) {
                //config unavailable: use the simulation distance alone
            }
            for (ServerPlayer player : level.players()) {
                var pos = player.chunkPosition();
                if (Math.max(Math.abs(pos.x - chunkX), Math.abs(pos.z - chunkZ)) <= range) {
                    if (!ip_logged) {
                        ip_logged = true;
                        ip_LOGGER.debug(
                            "[IPSableTicketFix] keeping ship chunks loaded out to {} chunks " +
                                "around players (ship visibility range)",
                            range
                        );
                    }
                    cir.setReturnValue(true);
                    return;
                }
            }
        }
        catch (Throwable t) {
            // never break ticket management over compat work
        }
    }
}
