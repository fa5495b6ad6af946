package velretix.imm_ptl.core.ducks;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Duck interface for the player position packet: the dimension the position is in. */
public interface IEPlayerPositionLookS2CPacket {
    /**
     * May be null; a receiver must handle a packet with no dimension set.
     */
    @Nullable
    ResourceKey<Level> ip_getPlayerDimension();
    
    void ip_setPlayerDimension(ResourceKey<Level> dimension);
}
