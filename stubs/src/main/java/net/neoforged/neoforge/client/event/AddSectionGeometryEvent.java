// Stand-in for NeoForge's AddSectionGeometryEvent: the loader is the host and is not rebuilt here; only the members
// this mod calls. Posted on the game bus when a section is compiled; the renderers added are not kept (nothing is drawn).
package net.neoforged.neoforge.client.event;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class AddSectionGeometryEvent extends Event {
    private final BlockPos sectionOrigin;
    private final Level level;

    public AddSectionGeometryEvent(BlockPos sectionOrigin, Level level) {
        this.sectionOrigin = sectionOrigin;
        this.level = level;
    }

    /**
     * Drops the renderer, unlike NeoForge, which keeps it and calls it when the section's geometry
     * is built.
     */
    public void addRenderer(AdditionalSectionRenderer renderer) {
    }

    public BlockPos getSectionOrigin() {
        return sectionOrigin;
    }

    public Level getLevel() {
        return level;
    }

    @FunctionalInterface
    public interface AdditionalSectionRenderer {
        void render(SectionRenderingContext context);
    }

    public static final class SectionRenderingContext {
        private final Function<RenderType, VertexConsumer> getOrCreateLayer;
        private final BlockAndTintGetter region;
        private final PoseStack poseStack;

        public SectionRenderingContext(Function<RenderType, VertexConsumer> getOrCreateLayer, BlockAndTintGetter region, PoseStack poseStack) {
            this.getOrCreateLayer = getOrCreateLayer;
            this.region = region;
            this.poseStack = poseStack;
        }

        public VertexConsumer getOrCreateChunkBuffer(RenderType type) {
            return getOrCreateLayer.apply(type);
        }

        public BlockAndTintGetter getRegion() {
            return region;
        }

        public PoseStack getPoseStack() {
            return poseStack;
        }
    }
}
