// Stand-in for Voxy's render system of one level renderer (its viewport selector and pipeline; setupViewport, getViewport, renderOpaque and shutdown are mixin targets named by string): the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.client.core;

import me.cortex.voxy.client.core.rendering.ViewportSelector;

public class VoxyRenderSystem {
    private final ViewportSelector<?> viewportSelector;
    private final AbstractRenderPipeline pipeline;

    public VoxyRenderSystem(ViewportSelector<?> viewportSelector, AbstractRenderPipeline pipeline) {
        this.viewportSelector = viewportSelector;
        this.pipeline = pipeline;
    }
}
