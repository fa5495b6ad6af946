/*
 * Declares a nullable getter and setter pair for a stored Sodium ChunkRenderList, both prefixed
 * "ip_".
 */
package velretix.imm_ptl.core.compat.sodium_compatibility;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;

import org.jetbrains.annotations.Nullable;

public interface IESodiumRenderRegion {
    @Nullable
    ChunkRenderList ip_getLastRenderedList();

    void ip_setLastRenderedList(@Nullable ChunkRenderList list);
}
