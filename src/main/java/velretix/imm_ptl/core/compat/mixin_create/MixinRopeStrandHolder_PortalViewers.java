package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import foundry.veil.api.network.VeilPacketManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.sable_integration.IPRopePortalSync;

/**
 * send Create Simulated rope strands to the players watching them through a
 * portal too, and route the strand packets to each viewer's own level.
 */
@Mixin(
    targets = "dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior",
    remap = false
)
public abstract class MixinRopeStrandHolder_PortalViewers {
    /**
     * Shadowing the target's own method means the routed sink below is built from the list already
     * widened by the RETURN inject, so portal viewers get packets too.
     */
    @Shadow
    public abstract List<ServerPlayer> getStrandTrackingPlayers();
    
    // add the players that see this holder through a portal to the tracking list
    @Inject(method = "getStrandTrackingPlayers", at = @At("RETURN"), cancellable = true, require = 0)
    private void ip_addPortalViewers(CallbackInfoReturnable<List<ServerPlayer>> cir) {
        BlockEntityBehaviour self = (BlockEntityBehaviour) (Object) this;
        // On a client level there are no portal viewers to add, so the original list is kept
        // unchanged.
        if (!(self.getWorld() instanceof ServerLevel level)) {
            return;
        }
        
        // The original return value is passed in, so the players Create already tracks stay in the
        // result and portal viewers are added to them.
        cir.setReturnValue(
            IPRopePortalSync.withPortalViewers(level, self.getPos(), cir.getReturnValue())
        );
    }
    
    // replace the packet sink with one that routes each packet to its viewer
    @Inject(method = "getStrandPacketSink", at = @At("HEAD"), cancellable = true, require = 0)
    private void ip_routedPacketSink(CallbackInfoReturnable<VeilPacketManager.PacketSink> cir) {
        BlockEntityBehaviour self = (BlockEntityBehaviour) (Object) this;
        // Returning without setting a value lets the original sink run on a client level.
        if (!(self.getWorld() instanceof ServerLevel level)) {
            return;
        }
        
        // Every tracked player, including portal viewers, gets a sink from the integration in
        // place of the original single-level sink.
        cir.setReturnValue(IPRopePortalSync.sinkFor(getStrandTrackingPlayers(), level));
    }
    
    // look tracked players up on the whole server, not only in this level,
    // so that players in other levels stay tracked
    @Redirect(method = "tickStrandTrackingPlayers", at = @At(
        value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getPlayerByUUID(Ljava/util/UUID;)Lnet/minecraft/world/entity/player/Player;"
    ), require = 0)
    private Player ip_findPlayerServerWide(Level level, UUID playerId) {
        // A player who walked through a portal is in another level; looking them up only in this
        // level would drop them from tracking.
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.getServer().getPlayerList().getPlayer(playerId);
        }
        return level.getPlayerByUUID(playerId);
    }
    
    // the tick loop creates its own per-player sinks, so route those here as well
    @Redirect(method = "tickStrandTrackingPlayers", at = @At(
        value = "INVOKE", target = "Lfoundry/veil/api/network/VeilPacketManager;player(Lnet/minecraft/server/level/ServerPlayer;)Lfoundry/veil/api/network/VeilPacketManager$PacketSink;"
    ), require = 0)
    private VeilPacketManager.PacketSink ip_routedPlayerSink(ServerPlayer player) {
        BlockEntityBehaviour self = (BlockEntityBehaviour) (Object) this;
        if (!(self.getWorld() instanceof ServerLevel level)) {
            // Off the server there is no level to route by, so the plain per-player sink is kept.
            return VeilPacketManager.player(player);
        }
        return IPRopePortalSync.sinkFor(player, level);
    }
}
