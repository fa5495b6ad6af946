/*
 * Splits a batch of global block-entity additions and removals across the per-dimension level
 * renderers. `update` first uses `allOwnedBy` and `rendererOf` to test whether every entity
 * already maps to the given renderer, and if so passes the batch through unchanged. Otherwise it
 * groups additions by owning renderer and sends each renderer the full removal list plus only its
 * own additions. Identity-based collections keep each renderer exactly once.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import velretix.imm_ptl.core.ClientWorldLoader;

/**
 * Routes global block-entity updates to the client renderer of the dimension each block entity belongs to.
 */
public final class IPShipGlobalBlockEntities {
    private IPShipGlobalBlockEntities() {
    }

    public static void update(
        LevelRenderer sectionRenderer,
        Collection<BlockEntity> removed,
        Collection<BlockEntity> added
    ) {
        // Fast path: when nothing belongs to another dimension, one call suffices and no grouping
        // is built.
        if (allOwnedBy(sectionRenderer, removed) && allOwnedBy(sectionRenderer, added)) {
            sectionRenderer.updateGlobalBlockEntities(removed, added);
            return;
        }

        Map<LevelRenderer, List<BlockEntity>> addedByRenderer = new IdentityHashMap<>();
        for (BlockEntity blockEntity : added) {
            addedByRenderer.computeIfAbsent(rendererOf(blockEntity, sectionRenderer), renderer -> new ArrayList<>())
                .add(blockEntity);
        }

        // Removals go to every renderer, additions only to the owning one.
        Set<LevelRenderer> renderers = Collections.newSetFromMap(new IdentityHashMap<>());
        // The section renderer is included even if it is absent from the map, so it still receives
        // the removals.
        renderers.add(sectionRenderer);
        renderers.addAll(ClientWorldLoader.WORLD_RENDERER_MAP.values());
        renderers.addAll(addedByRenderer.keySet());

        for (LevelRenderer renderer : renderers) {
            // Renderers with no grouped additions get an empty list but still process every
            // removal.
            renderer.updateGlobalBlockEntities(removed, addedByRenderer.getOrDefault(renderer, List.of()));
        }
    }

    private static boolean allOwnedBy(LevelRenderer renderer, Collection<BlockEntity> blockEntities) {
        for (BlockEntity blockEntity : blockEntities) {
            if (rendererOf(blockEntity, renderer) != renderer) {
                return false;
            }
        }
        return true;
    }

    private static LevelRenderer rendererOf(BlockEntity blockEntity, LevelRenderer fallback) {
        Level level = blockEntity.getLevel();
        // A null level or an unmapped dimension resolves to the fallback renderer.
        LevelRenderer renderer = level == null ? null : ClientWorldLoader.WORLD_RENDERER_MAP.get(level.dimension());
        return renderer == null ? fallback : renderer;
    }
}
