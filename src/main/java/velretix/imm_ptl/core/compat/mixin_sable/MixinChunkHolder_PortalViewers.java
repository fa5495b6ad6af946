package velretix.imm_ptl.core.compat.mixin_sable;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelHeightAccessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import velretix.imm_ptl.core.network.PacketRedirection;

/**
 * A chunk's changes go to the players {@link MixinChunkMap_PortalViewers} finds, some of whom see it from another
 * dimension: they are sent as packets of the chunk's dimension.
 */
@Mixin(ChunkHolder.class)
public class MixinChunkHolder_PortalViewers {
    @Shadow
    @Final
    LevelHeightAccessor levelHeightAccessor;
    
    @WrapMethod(method = "broadcast")
    private void ip_broadcastAsChunkDimension(List<ServerPlayer> players, Packet<?> packet, Operation<Void> original) {
        // The chunk map's level, which is a ServerLevel.
        PacketRedirection.withForceRedirect((ServerLevel) levelHeightAccessor, () -> original.call(players, packet));
    }
}
