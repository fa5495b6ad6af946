/*
 * Tests the Sodium chunk renderer handler that drops a region's cached batches when the region is
 * drawn with a different ChunkRenderList than last time. A Region subclass counts its
 * clearAllCachedBatches calls and keeps the last list through a real MixinSodiumRenderRegion
 * instance. The test calls the handler through reflection with a sequence of lists and checks the
 * count after each step.
 */
package velretix.imm_ptl.core.compat.mixin.sodium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.compat.sodium_compatibility.IESodiumRenderRegion;

class MixinSodiumDefaultChunkRendererTest {
    /** Sodium's region as MixinSodiumRenderRegion leaves it; counts how often its batches are dropped. */
    static class Region extends RenderRegion implements IESodiumRenderRegion {
        /**
         * The last rendered list is stored through the region mixin, so that mixin's getter and
         * setter are exercised together with the renderer's handler.
         */
        final MixinSodiumRenderRegion merged = new MixinSodiumRenderRegion();
        int cleared;

        @Override
        public void clearAllCachedBatches() {
            cleared++;
        }

        @Override
        public ChunkRenderList ip_getLastRenderedList() {
            return merged.ip_getLastRenderedList();
        }

        @Override
        public void ip_setLastRenderedList(ChunkRenderList list) {
            merged.ip_setLastRenderedList(list);
        }
    }

    @Test
    void regionDrawnWithAnotherListDropsItsCachedBatches() throws Exception {
        Method getRegion = MixinSodiumDefaultChunkRenderer.class.getDeclaredMethod("ip_invalidateBatchesOnListChange", ChunkRenderList.class);
        getRegion.setAccessible(true);
        MixinSodiumDefaultChunkRenderer renderer = new MixinSodiumDefaultChunkRenderer();
        Region region = new Region();
        ChunkRenderList main = new ChunkRenderList(region);
        ChunkRenderList portalPass = new ChunkRenderList(region);

        // The handler returns the region taken from the list it was given.
        assertSame(region, getRegion.invoke(renderer, main));
        getRegion.invoke(renderer, main);
        assertEquals(1, region.cleared, "first draw clears once, the same list again keeps the batches");
        getRegion.invoke(renderer, portalPass);
        getRegion.invoke(renderer, main);
        // The sequence main, main, portalPass, main clears on the first draw, on the switch to
        // portalPass and on the switch back: 3 in total.
        assertEquals(3, region.cleared);
    }
}
