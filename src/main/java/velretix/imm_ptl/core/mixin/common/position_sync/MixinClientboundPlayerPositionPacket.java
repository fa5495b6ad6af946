/*
 * Adds an optional dimension key to the player position packet, held in a unique field. On write,
 * a presence flag and then the key are appended after the vanilla fields. On read, the buffer
 * constructor consumes them in the same order once the vanilla fields are read.
 */
package velretix.imm_ptl.core.mixin.common.position_sync;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ducks.IEPlayerPositionLookS2CPacket;

/**
 * The player position packet carries the dimension the position is in, stamped by the server when it sends it, and
 * written after the packet's own fields.
 */
@Mixin(ClientboundPlayerPositionPacket.class)
public class MixinClientboundPlayerPositionPacket implements IEPlayerPositionLookS2CPacket {
    @Unique
    private @Nullable ResourceKey<Level> ip_playerDimension;
    
    /**
     * TAIL puts the extra data after the vanilla fields. The read hook also runs at the end, so
     * both hooks must stay at the end to keep the two orders aligned.
     */
    @Inject(method = "write", at = @At("TAIL"))
    private void ip_writeDimension(FriendlyByteBuf buf, CallbackInfo ci) {
        buf.writeBoolean(ip_playerDimension != null);
        if (ip_playerDimension != null) {
            buf.writeResourceKey(ip_playerDimension);
        }
    }
    
    /**
     * The flag is always read, so every buffer this constructor decodes must come from a writer
     * that appended it.
     */
    @Inject(method = "<init>(Lnet/minecraft/network/FriendlyByteBuf;)V", at = @At("RETURN"))
    private void ip_readDimension(FriendlyByteBuf buf, CallbackInfo ci) {
        if (buf.readBoolean()) {
            ip_playerDimension = buf.readResourceKey(Registries.DIMENSION);
        }
    }
    
    @Override
    public @Nullable ResourceKey<Level> ip_getPlayerDimension() {
        return ip_playerDimension;
    }
    
    @Override
    public void ip_setPlayerDimension(ResourceKey<Level> dimension) {
        ip_playerDimension = dimension;
    }
}
