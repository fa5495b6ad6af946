// Stand-in for Minecraft's BlockEntityRenderDispatcher: the game is the host and is not rebuilt here; only the members
// this mod calls. It holds the renderers registered per block entity class.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    private final Map<Class<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** Host side: the renderer for a block entity class. */
    public <E extends BlockEntity> void register(Class<E> type, BlockEntityRenderer<E> renderer) {
        renderers.put(type, renderer);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> @Nullable BlockEntityRenderer<E> getRenderer(E blockEntity) {
        // Keyed by exact class here; the game keys by block entity type.
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getClass());
    }
}
