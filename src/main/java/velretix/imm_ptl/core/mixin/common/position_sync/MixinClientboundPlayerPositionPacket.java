package velretix.imm_ptl.core.mixin.common.position_sync;

import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import velretix.imm_ptl.core.ducks.IEPlayerPositionLookS2CPacket;

/** The player position packet carries the dimension the position is in, stamped by the server when it sends it. */
@Mixin(ClientboundPlayerPositionPacket.class)
public class MixinClientboundPlayerPositionPacket implements IEPlayerPositionLookS2CPacket {
    @Unique
    private @Nullable ResourceKey<Level> ip_playerDimension;
    
    @Override
    public @Nullable ResourceKey<Level> ip_getPlayerDimension() {
        return ip_playerDimension;
    }
    
    @Override
    public void ip_setPlayerDimension(ResourceKey<Level> dimension) {
        ip_playerDimension = dimension;
    }
}
