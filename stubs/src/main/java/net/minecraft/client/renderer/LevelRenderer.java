// Stand-in for Minecraft's LevelRenderer: the game is the host and is not rebuilt here; it holds the client level it
// renders; nothing is drawn.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;

public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    @Nullable
    private ClientLevel level;

    /**
     * The packed light of a block (block light in bits 4-7, sky light in bits 20-23). Levels here have no light engine:
     * every block is lit as under the open sky, with its own light for block light.
     */
    public static int getLightColor(net.minecraft.world.level.BlockAndTintGetter level, net.minecraft.core.BlockPos pos) {
        // Unlike the game, emissive-rendering blocks are not forced to full light (15 << 20 | 15
        // << 4).
        return 15 << 20 | level.getBlockState(pos).getLightEmission() << 4;
    }

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        if (level != null && sectionRenderDispatcher == null) {
            sectionRenderDispatcher = new net.minecraft.client.renderer.chunk.SectionRenderDispatcher(level, minecraft.renderBuffers().fixedBufferPack());
        } else if (level != null) {
            sectionRenderDispatcher.setLevel(level);
        }
    }

    @Override
    public void close() {
        level = null;
    }

    @Override
    public String toString() {
        return "LevelRenderer[" + (level == null ? "no level" : level.dimension().location()) + "]";
    }

    @Nullable
    private net.minecraft.client.renderer.chunk.SectionRenderDispatcher sectionRenderDispatcher;
    /** The block entities drawn whatever their section's visibility. */
    private final java.util.Set<net.minecraft.world.level.block.entity.BlockEntity> globalBlockEntities = new java.util.HashSet<>();

    /** Made when the renderer gets its first level; null before. */
    public @Nullable net.minecraft.client.renderer.chunk.SectionRenderDispatcher getSectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    public void updateGlobalBlockEntities(java.util.Collection<net.minecraft.world.level.block.entity.BlockEntity> removed,
                                          java.util.Collection<net.minecraft.world.level.block.entity.BlockEntity> added) {
        globalBlockEntities.removeAll(removed);
        globalBlockEntities.addAll(added);
    }
}
