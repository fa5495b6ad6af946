/*
 * Uses a Mixin invoker and accessor to let code outside ChunkMap call its isChunkTracked check for
 * a player and chunk coordinates, and read its playerMap field.
 */
package velretix.imm_ptl.core.mixin.common.chunk_sync;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.PlayerMap;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface IPChunkMapAccessor {
    @Invoker("isChunkTracked")
    boolean ip_isChunkTracked(ServerPlayer player, int chunkX, int chunkZ);
    
    @Accessor("playerMap")
    PlayerMap ip_getPlayerMap();
}
