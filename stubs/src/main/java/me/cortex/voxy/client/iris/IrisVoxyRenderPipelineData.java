// Stand-in for Voxy's Voxy data of an Iris pipeline (the Voxy pipeline bound to it, if any): the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.client.iris;

import me.cortex.voxy.client.core.IrisVoxyRenderPipeline;

public class IrisVoxyRenderPipelineData {
    public IrisVoxyRenderPipeline thePipeline;
}
