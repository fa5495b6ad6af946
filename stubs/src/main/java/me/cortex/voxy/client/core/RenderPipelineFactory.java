// Stand-in for Voxy's pipeline factory (createIrisPipeline is a mixin target named by string): the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.client.core;

public class RenderPipelineFactory {
}
