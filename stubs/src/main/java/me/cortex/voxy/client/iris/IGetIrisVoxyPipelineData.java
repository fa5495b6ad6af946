// Stand-in for Voxy's interface its mixin adds to Iris pipelines that carry Voxy data: the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.client.iris;

public interface IGetIrisVoxyPipelineData {
    IrisVoxyRenderPipelineData voxy$getPipelineData();
}
