package velretix.imm_ptl.core.compat.mixin_sable;

import java.util.List;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.compat.sable_integration.IPShipBlockInteraction;

/**
 * The players a chunk's changes go to: those that see it through portals merged with vanilla's, plus those that see
 * the ship whose plot holds it through a portal.
 */
@Mixin(ChunkMap.class)
public class MixinChunkMap_PortalViewers {
    @Shadow
    @Final
    ServerLevel level;
    
    /**
     * At HEAD with setReturnValue, vanilla's getPlayers body never runs. The merged list fully
     * replaces it, so it must contain vanilla's own players too.
     */
    @Inject(method = "getPlayers", at = @At("HEAD"), cancellable = true)
    private void ip_getPlayersWithPortalViewers(ChunkPos pos, boolean boundaryOnly, CallbackInfoReturnable<List<ServerPlayer>> cir) {
        // The level's chunk map is this one.
        List<ServerPlayer> players = IPSableCompatHelper.getPlayersMerged(level.getChunkSource().chunkMap, level, pos, boundaryOnly);
        // Viewers of the ship whose plot holds the chunk are added after the portal merge.
        cir.setReturnValue(IPShipBlockInteraction.withPortalViewers(level, pos, players));
    }
}
