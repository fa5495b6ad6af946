/*
 * Swaps the ClientChunkCache that each ClientLevel constructor creates for ImmPtlClientChunkMap,
 * built from the same level and view distance.
 */
package velretix.imm_ptl.core.mixin.client.chunk_loading;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import velretix.imm_ptl.core.chunk_loading.ImmPtlClientChunkMap;

/** Every client level gets IP's chunk map as its chunk source. */
@Mixin(ClientLevel.class)
public class MixinClientLevel_ChunkMap {
    /**
     * The handler's parameters must match the ClientChunkCache constructor's arguments, or the
     * redirect fails to apply.
     */
    @Redirect(
        method = "<init>",
        at = @At(value = "NEW", target = "net/minecraft/client/multiplayer/ClientChunkCache")
    )
    private ClientChunkCache ip_newChunkMap(ClientLevel level, int viewDistance) {
        // This compiles only because ImmPtlClientChunkMap extends ClientChunkCache.
        return new ImmPtlClientChunkMap(level, viewDistance);
    }
}
