// Stand-in for Voxy's pipeline that draws through an Iris shader pack's Voxy data (binds that data to itself): the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.client.core;

import me.cortex.voxy.client.iris.IrisVoxyRenderPipelineData;

public class IrisVoxyRenderPipeline extends AbstractRenderPipeline {
    private final IrisVoxyRenderPipelineData data;

    public IrisVoxyRenderPipeline(IrisVoxyRenderPipelineData data) {
        this.data = data;
        data.thePipeline = this;
    }
}
