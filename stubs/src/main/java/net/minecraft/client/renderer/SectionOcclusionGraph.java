// Stand-in for Minecraft's SectionOcclusionGraph: the game is the host and is not rebuilt here; only the members this
// mod calls or names in a mixin. Nothing is culled.
package net.minecraft.client.renderer;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class SectionOcclusionGraph {
    private final AtomicReference<Object> currentGraph = new AtomicReference<>();

    /** Schedules a compiled section for the next visibility pass; there is none here. */
    public void onSectionCompiled(SectionRenderDispatcher.RenderSection section) {
    }
}
