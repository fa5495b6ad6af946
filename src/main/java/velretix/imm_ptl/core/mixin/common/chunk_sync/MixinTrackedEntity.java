/*
 * Lets an entity's tracker be torn down when its dimension goes away: every player watching the
 * entity is told it is gone, and then the tracker forgets those players.
 */
package velretix.imm_ptl.core.mixin.common.chunk_sync;

import java.util.Set;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.network.ServerPlayerConnection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import velretix.imm_ptl.core.ducks.IETrackedEntity;

@Mixin(ChunkMap.TrackedEntity.class)
public abstract class MixinTrackedEntity implements IETrackedEntity {
    @Shadow
    @Final
    private Set<ServerPlayerConnection> seenBy;
    
    @Shadow
    public abstract void broadcastRemoved();
    
    @Override
    public void ip_onDimensionRemove() {
        broadcastRemoved();
        // The order matters: the removal broadcast goes to the players in seenBy, so clearing the
        // set first would notify nobody.
        seenBy.clear();
    }
}
