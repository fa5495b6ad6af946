// Stand-in for Minecraft's SectionRenderDispatcher (compiles chunk sections for drawing): the game is the host and is
// not rebuilt here; it holds its level and its fixed buffer pack.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SectionBufferBuilderPack;

public class SectionRenderDispatcher {
    private ClientLevel level;
    private final SectionBufferBuilderPack fixedBuffers;

    public SectionRenderDispatcher(ClientLevel level, SectionBufferBuilderPack fixedBuffers) {
        this.level = level;
        this.fixedBuffers = fixedBuffers;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    /** A section of blocks and what it was last compiled into; nothing compiles here, so it stays uncompiled. */
    public class RenderSection {
        private CompiledSection compiled = CompiledSection.UNCOMPILED;
        /**
         * Always ZERO here; the game sets each section's own origin.
         */
        private net.minecraft.core.BlockPos origin = net.minecraft.core.BlockPos.ZERO;

        /** The section's lowest corner. */
        public net.minecraft.core.BlockPos getOrigin() {
            return origin;
        }

        public CompiledSection getCompiled() {
            return compiled;
        }
    }

    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();
    }
}
